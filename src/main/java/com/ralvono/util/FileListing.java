/*
 * Lists one directory level as TransferTask entries, folders first and then files, each group
 * sorted by trimmed, lower-cased name. Each entry stores the name in url, the full path in
 * localPath and a kind code in progress: 1 for a folder, 4 for a decodable image, 0 for anything
 * else. Non-folders also store their size in whole KiB in totalBytes. Names starting with a dot
 * are skipped. The result is null when root is missing, is not a directory, cannot be listed or is
 * empty, or when every entry was skipped.
 */
package com.ralvono.util;

import android.graphics.BitmapFactory;

import com.ralvono.database.model.TransferTask;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.regex.PatternSyntaxException;

public final class FileListing {

	public static ArrayList<TransferTask> listEntries(final String root)
			throws PatternSyntaxException {
		ArrayList<TransferTask> folderEntries = new ArrayList<TransferTask>();
		ArrayList<TransferTask> fileEntries = new ArrayList<TransferTask>();
		TransferTask item;
		File dir = new File(root);
		if (!dir.exists() || !dir.isDirectory()) {
			return null;
		}
		// dir.list() returns null when the directory cannot be read, which also yields null here.
		String[] files = dir.list();
		if (files == null || files.length == 0) {
			return null;
		}
		for (int i = 0; i < files.length; i++) {
			item = new TransferTask();
			String path = root + "/" + files[i];
			boolean isFolder = false;
			boolean checkFile = false;
			item.url = files[i];
			item.localPath = path;
			isFolder = new File(path).isDirectory();
			if (!isFolder) {
				checkFile = new File(path).isFile();
			}
			boolean isImg = false;
			if (isFolder) {
				item.progress = 1;
			} else {
				BitmapFactory.Options options = new BitmapFactory.Options();
				options.inJustDecodeBounds = true;
				// Only the header is decoded. outWidth and outHeight stay -1 when BitmapFactory
				// cannot read the file, so any format it can decode counts as an image.
				BitmapFactory.decodeFile(path, options);

				if (options.outWidth != -1 && options.outHeight != -1) {
					isImg = true;
				} else {
					isImg = false;
				}
				item.progress = (isImg) ? 4 : 0;
			}
			// Only 0 or 4 can reach this test, so every non-folder goes to fileEntries and every
			// folder goes to folderEntries.
			if ((item.progress == 0) || (item.progress == 2)
					|| (item.progress == 4) || (item.progress == 5)
					|| (item.progress == 3) || (item.progress == 6)) {
				long fileSize = new File(path).length();
				// Integer division rounds down: 2500 bytes gives 2, and any file under 1024 bytes
				// gives 0.
				item.totalBytes = (int) (fileSize / 1024);
				if (!item.url.substring(0, 1).equals(".")) {
					fileEntries.add(item);
				}
			} else if (!item.url.substring(0, 1).equals(".")) {
				folderEntries.add(item);
			}
		}
		if (fileEntries.size() > 0 || folderEntries.size() > 0) {
			// Collections sort dir
			Comparator<TransferTask> dirComparator = new Comparator<TransferTask>() {
				@Override
				public int compare(final TransferTask table1,
						final TransferTask table2) {
					// A null or blank name compares as the empty string, so it sorts before all
					// others.
					String s1 = "";
					String s2 = "";
					if (table1.url != null && table1.url.trim().length() > 0) {
						s1 = table1.url.trim();
					}
					s1 = s1.toLowerCase();
					if (table2.url != null && table2.url.trim().length() > 0) {
						s2 = table2.url.trim();
					}
					s2 = s2.toLowerCase();
					return s1.compareTo(s2);
				}
			};

			Collections.sort(folderEntries, dirComparator);

			Comparator<TransferTask> fileComparator = new Comparator<TransferTask>() {
				@Override
				public int compare(final TransferTask table1,
						final TransferTask table2) {
					String s1 = "";
					String s2 = "";
					if (table1.url != null && table1.url.trim().length() > 0) {
						s1 = table1.url.trim();
					}
					s1 = s1.toLowerCase();
					if (table2.url != null && table2.url.trim().length() > 0) {
						s2 = table2.url.trim();
					}
					s2 = s2.toLowerCase();
					return s1.compareTo(s2);
				}
			};

			Collections.sort(fileEntries, fileComparator);

			// Folders were collected in folderEntries, so they come before the files.
			folderEntries.addAll(fileEntries);

		} else {
			return null;
		}
		return folderEntries;
	}
}
