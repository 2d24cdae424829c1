/*
 * Helpers for building app-list entries: a byte count reduced to a value and unit, an epoch time
 * formatted as a day, the path of an installed package's APK, and an icon drawn into a bitmap.
 */
package com.galmera.security2.scanner.application;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;

import com.galmera.util.Pair;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

public class AppInfoUtil
{

	private static final long	BYTE_SIZE	= 1024;
	private static final String	FILE_SUFFIX	= ".apk";
	private static final String	APP_PATH	= "/data/app/";
	private static final String	APP_PRIVATE_PATH	= "/data/app-private/";

	public static Pair<Long, String> getSizeString(long size)
	{

		// Below 1024 the value stays in bytes; otherwise it is whole kilobytes rounded down, e.g.
		// 1536 gives (1, "KB").
		if (size < BYTE_SIZE)
		{
			return new Pair<Long, String>(size, "B");
		}

		return new Pair<Long, String>(size / BYTE_SIZE, "KB");
	}

	public static String getDateString(long time)
	{

		Date d = new Date(time);

		// Formats in the device's default time zone and locale.
		return (new SimpleDateFormat("yyyy-MM-dd")).format(d);
	}

	public static File getFileByPackageName(String packageName)
	{
		File file = new File(APP_PATH + packageName + FILE_SUFFIX);

		if (!file.exists())
		{
			file = new File(APP_PRIVATE_PATH + packageName + FILE_SUFFIX);
		}

		if (file.exists())
		{
			return file;
		}

		// Next it tries packageName-1.apk through packageName-9.apk, checking the public directory
		// before the private one for each number.
		int i = 1;
		while (i < 10)
		{
			file = new File(APP_PATH + packageName + "-" + i + FILE_SUFFIX);

			if (!file.exists())
			{
				file = new File(APP_PRIVATE_PATH + packageName + "-" + i + FILE_SUFFIX);
			}

			if (file.exists()) { return file; }
			i++;
		}
		// When nothing exists, the File returned is the last candidate tried, so callers must
		// check exists().
		return file;

	}

	public static Bitmap drawableToBitmap(Drawable drawable)
	{
		int width = drawable.getIntrinsicWidth();
		int height = drawable.getIntrinsicHeight();

		int opacity = drawable.getOpacity();
		// Any drawable that is not fully opaque gets the alpha-capable ARGB_8888 config; opaque
		// ones use the smaller RGB_565.
		Bitmap.Config config = opacity != PixelFormat.OPAQUE ? Bitmap.Config.ARGB_8888 : Bitmap.Config.RGB_565;

		Bitmap bitmap = null;

		try
		{
			bitmap = Bitmap.createBitmap(width, height, config);
			Canvas canvas = new Canvas(bitmap);
			drawable.setBounds(0, 0, width, height);
			drawable.draw(canvas);
		}
		catch (OutOfMemoryError e)
		{
			// Running out of memory yields null instead of passing the error on.
			bitmap = null;
		}

		return bitmap;
	}

}
