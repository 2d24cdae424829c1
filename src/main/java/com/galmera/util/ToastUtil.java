/*
 * Shows a string resource id as a Toast on the given context, for a short time, a long time, or as
 * two long toasts back to back.
 */
package com.galmera.util;

import android.content.Context;
import android.widget.Toast;

public class ToastUtil {

	public static void alertShort(Context ctx, int resId) {
		Toast.makeText(ctx, resId, Toast.LENGTH_SHORT).show();
	}

	public static void alertLong(Context ctx, int resId) {
		Toast.makeText(ctx, resId, Toast.LENGTH_LONG).show();
	}

	/**
	 * A toast has no duration longer than LENGTH_LONG, so two long toasts are queued one after the
	 * other.
	 */
	public static void alertSuperLong(Context ctx, int resId) {
		alertLong(ctx, resId);
		alertLong(ctx, resId);
	}
}
