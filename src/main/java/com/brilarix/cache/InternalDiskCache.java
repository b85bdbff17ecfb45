package com.brilarix.cache;

import android.content.Context;

import java.io.File;

/**
 * The cache's place in the app's internal storage, used when no SD card can be written to.
 */
public class InternalDiskCache {

	/**
	 * The app's own cache folder; the system may trim it when space runs low.
	 */
	public File getCacheDir(Context context) {
		return context.getCacheDir();
	}
}
