/*
 * Typed getters and setters over one SharedPreferences store, fetched from the context on every
 * call; getters return the given default when the key is absent.
 */
package com.galmera.util.preference;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * Reads and writes the default shared preferences, the same ones the preference screens write.
 * Each setter commits at once.
 */
public class DefaultPreferenceUtil {

	private static SharedPreferences getPreferences(Context ctx) {
		return PreferenceManager.getDefaultSharedPreferences(ctx);
	}

	public static String getString(Context ctx, String key, String defValue) {
		return getPreferences(ctx).getString(key, defValue);
	}

	public static void setString(Context ctx, String key, String value) {
		// commit() writes on the calling thread and returns a success flag, which is dropped here;
		// a key stored under another type is replaced.
		getPreferences(ctx).edit().putString(key, value).commit();
	}

	public static boolean getBoolean(Context ctx, String key, boolean defValue) {
		// A key stored under a different type makes the typed getter throw ClassCastException
		// instead of returning defValue.
		return getPreferences(ctx).getBoolean(key, defValue);
	}

	public static void setBoolean(Context ctx, String key, boolean value) {
		getPreferences(ctx).edit().putBoolean(key, value).commit();
	}

	public static int getInt(Context ctx, String key, int defValue) {
		return getPreferences(ctx).getInt(key, defValue);
	}

	public static void setInt(Context ctx, String key, int value) {
		getPreferences(ctx).edit().putInt(key, value).commit();
	}

	public static long getLong(Context ctx, String key, long defValue) {
		return getPreferences(ctx).getLong(key, defValue);
	}

	public static void setLong(Context ctx, String key, long value) {
		getPreferences(ctx).edit().putLong(key, value).commit();
	}
}
