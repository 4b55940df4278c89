package com.ralvono.extralibs.gallery;

/**
 * State shared by the gallery and directory screens: the pick mode, the album being shown, the
 * number of images picked across albums, and whether the picking is done.
 */
public final class GalleryState {

	public static int pickMode;

	public static Album currentAlbum;

	public static int selectedCount;

	public static boolean finished;
}
