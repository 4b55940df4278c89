package com.ralvono.extralibs.gallery;

/**
 * The picker's "mode" extra. VIEW previews a tapped image, SINGLE picks one and closes; in the
 * other modes images are picked through their check boxes, at most MAX_SELECTION in all.
 */
public final class PickMode {

	public static final int VIEW = 0;

	public static final int SINGLE = 1;

	public static final int MULTIPLE = 2;

	public static final int PHOTO = 3;

	public static final int MAX_SELECTION = 10;
}
