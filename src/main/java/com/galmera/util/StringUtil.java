/*
 * Static helpers for empty checks, formatting, and splitting a slash-separated path at its last
 * '/'.
 */
package com.galmera.util;

public class StringUtil {

	/**
	 * True for null and for "".
	 */
	public static boolean isEmpty(String str) {
		return str == null || str.length() == 0;
	}

	public static boolean isNotEmpty(String str) {
		return !isEmpty(str);
	}

	public static String format(String pattern, Object... args) {
		return String.format(pattern, args);
	}

	/**
	 * The folder part of a path: "/a/b/c.jpg" gives "/a/b".
	 */
	public static String getDirByPath(String path) {
		// A path with no '/' makes lastIndexOf return -1, so substring(0, -1) throws
		// StringIndexOutOfBoundsException; "/c.jpg" gives "".
		return path.substring(0, path.lastIndexOf('/'));
	}

	/**
	 * The file name part of a path: "/a/b/c.jpg" gives "c.jpg".
	 */
	public static String getDisplayNameByPath(String path) {
		// With no '/' the index is -1 + 1 = 0, so the whole string comes back.
		return path.substring(path.lastIndexOf('/') + 1);
	}
}
