/*
 * Lazily creates one shared AppImageLoader with double-checked locking; the volatile field lets
 * the unlocked first check see a fully built instance.
 */
package com.ralvono.util;

import com.nostra13.universalimageloader.core.ImageLoader;

public final class AppImageLoader extends ImageLoader {

	private static volatile AppImageLoader instance;

	public static AppImageLoader getInstance() {
		if (instance == null) {
			synchronized (ImageLoader.class) {
				if (instance == null) {
					instance = new AppImageLoader();
				}
			}
		}

		return instance;
	}
}
