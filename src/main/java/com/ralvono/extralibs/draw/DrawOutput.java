package com.ralvono.extralibs.draw;

import java.io.File;

/**
 * Where the current drawing is saved. GunDrawActivity sets both fields when it opens; ImageSaver
 * writes the JPEG to file and the activity returns fileName with the result.
 */
public final class DrawOutput {

	public static String fileName;

	public static File file;
}
