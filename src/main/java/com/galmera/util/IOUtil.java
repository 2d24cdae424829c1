/*
 * File-system helpers.
 */
package com.galmera.util;

import java.io.File;

public class IOUtil {

	/**
	 * Makes the folders the file will be written in.
	 */
	public static void ensureDirExists(File file) {
		// A bare file name has no parent, so nothing is made.
		File dir = file.getParentFile();
		if (dir != null && !dir.exists()) {
			dir.mkdirs();
		}
	}
}
