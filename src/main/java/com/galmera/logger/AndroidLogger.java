/*
 * Adapts calls that take a class and any number of message parts into android.util.Log entries at
 * error or info level.
 */
package com.galmera.logger;

import android.util.Log;

/**
 * Writes to android.util.Log. The tag is the simple name of the class given, or its full name
 * for an anonymous class, which has no simple name. The messages are joined with spaces, and a
 * Throwable is written with its stack trace.
 */
public class AndroidLogger {

	public void error(Class<?> clazz, Object... messages) {
		Log.e(getTag(clazz), toMessage(messages));
	}

	public void info(Class<?> clazz, Object... messages) {
		Log.i(getTag(clazz), toMessage(messages));
	}

	/**
	 * An anonymous class such as pkg.Outer$1 has an empty simple name, so the full name
	 * pkg.Outer$1 becomes the tag instead.
	 */
	private static String getTag(Class<?> clazz) {
		String tag = clazz.getSimpleName();
		if (tag.length() == 0) {
			tag = clazz.getName();
		}
		return tag;
	}

	/**
	 * Parts are separated by single spaces with none at the start; ("Saved", 3, e) gives "Saved 3
	 * " plus e's stack trace, and no parts give an empty string.
	 */
	private static String toMessage(Object... messages) {
		StringBuilder builder = new StringBuilder();
		for (Object message : messages) {
			if (builder.length() > 0) {
				builder.append(' ');
			}
			if (message instanceof Throwable) {
				builder.append(Log.getStackTraceString((Throwable) message));
			} else {
				builder.append(message);
			}
		}
		return builder.toString();
	}
}
