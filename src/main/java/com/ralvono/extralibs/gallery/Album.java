package com.ralvono.extralibs.gallery;

import java.util.ArrayList;

/**
 * The images of one folder. date is the DATE_ADDED of its newest image; selectedCount counts the
 * images picked in this album only.
 */
public class Album {

	public String path;

	public String name;

	public String date;

	public int selectedCount;

	public ArrayList<GalleryImage> images = new ArrayList<GalleryImage>();
}
