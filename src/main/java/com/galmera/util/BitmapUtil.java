/*
 * Decodes pictures at reduced size, either scaled to a square or sampled down to fit the screen.
 */
package com.galmera.util;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.DisplayMetrics;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public class BitmapUtil {

	/**
	 * Decodes the stream and scales the picture to size x size pixels; null when it can't be
	 * decoded.
	 */
	public static Bitmap getCompressDrawableFromInputStream(InputStream in, int size) {
		Bitmap bitmap = BitmapFactory.decodeStream(in);
		if (bitmap == null) {
			return null;
		}
		Bitmap scaled = Bitmap.createScaledBitmap(bitmap, size, size, true);
		// createScaledBitmap can hand back the source itself when it is already size x size, and
		// that one must not be recycled.
		if (scaled != bitmap) {
			bitmap.recycle();
		}
		return scaled;
	}

	/**
	 * Decodes the picture sampled down by a power of two until it is no larger than the screen.
	 */
	public static Bitmap getCompressBitmapFromFile(String path) throws IOException {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		// With inJustDecodeBounds set, only outWidth and outHeight are filled and no pixels are
		// loaded.
		decodeFile(path, options);

		DisplayMetrics metrics = Resources.getSystem().getDisplayMetrics();
		int screenSize = Math.max(metrics.widthPixels, metrics.heightPixels);
		int picSize = Math.max(options.outWidth, options.outHeight);
		int sampleSize = 1;
		// Integer division: a 4000-pixel picture on a 1280-pixel screen gives 4000, then 2000,
		// then 1000, so sampleSize ends at 4.
		while (picSize / sampleSize > screenSize) {
			sampleSize *= 2;
		}

		options.inJustDecodeBounds = false;
		options.inSampleSize = sampleSize;
		return decodeFile(path, options);
	}

	private static Bitmap decodeFile(String path, BitmapFactory.Options options) throws IOException {
		// A fresh stream for each decode, because the bounds pass has already read through the
		// first one.
		InputStream in = new FileInputStream(path);
		try {
			return BitmapFactory.decodeStream(in, null, options);
		} finally {
			in.close();
		}
	}
}
