package com.ralvono.extralibs.gallery;

import java.io.Serializable;

/**
 * One device image in the picker. The selected ones go back to the chat screens as the
 * "listImageSelected" extra.
 */
public class GalleryImage implements Serializable {

	public String path;

	public String name;

	public boolean selected;
}
