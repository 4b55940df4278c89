package com.ralvono.extralibs.draw;

import android.content.ContentValues;
import android.content.Context;
import android.graphics.Bitmap;
import android.provider.MediaStore;
import android.provider.MediaStore.Images;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public final class ImageSaver {

	/**
	 * Registers DrawOutput.file in MediaStore, then writes the bitmap to it as JPEG. It returns
	 * false only when the write fails; a refused insert is printed and the write still happens.
	 */
	public static boolean saveBitmap(Context cx, Bitmap bitmap) {

		File f = DrawOutput.file;
		String fName = DrawOutput.fileName;
		long currentTime = System.currentTimeMillis();

		ContentValues image = new ContentValues();
		image.put(Images.Media.DISPLAY_NAME, fName);
		image.put(Images.Media.DATE_ADDED, currentTime / 1000);
		image.put(Images.Media.DATE_TAKEN, currentTime);
		image.put(Images.Media.DATE_MODIFIED, currentTime / 1000);
		image.put(Images.Media.MIME_TYPE, "image/jpeg");
		// DrawOutput.file must have a parent directory, or getParentFile returns null and this
		// throws.
		File parent = f.getParentFile();
		String path = parent.getPath().toLowerCase();
		String name = parent.getName().toLowerCase();
		// Gallery buckets group images by folder, so the id is the hash of the lower-cased parent
		// path.
		image.put(Images.ImageColumns.BUCKET_ID, path.hashCode());
		image.put(Images.ImageColumns.BUCKET_DISPLAY_NAME, name);
		image.put("_size", f.length());
		image.put("_data", f.getPath());
		// Android 10 and later refuse a _data path from the app, so the drawing stays unregistered.
		try {
			cx.getContentResolver().insert(
					MediaStore.Images.Media.EXTERNAL_CONTENT_URI, image);
		} catch (Exception e) {
			e.printStackTrace();
		}

		String fDir = DrawOutput.file.getPath();
		FileOutputStream out = null;
		try {
			out = new FileOutputStream(fDir);
			boolean written = bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out); // save the bitmap as a JPEG at quality 100
			out.flush();
			out.close();
			return written;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		} finally {
			if (out != null) {
				try {
					// The stream may already be closed in the try block, and closing a
					// FileOutputStream again does nothing.
					out.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}
}
