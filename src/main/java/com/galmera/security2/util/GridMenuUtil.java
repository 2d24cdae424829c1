/*
 * Supplies the icon and label resource arrays for the main menu grid. The two arrays are parallel:
 * index i of one matches index i of the other, so both have nine entries and must be edited
 * together.
 */
package com.galmera.security2.util;

import android.content.Context;

import com.galmera.security2.R;

public class GridMenuUtil {
	public static int[] getMainMenuIconResArray(Context ctx) {
		return new int[] { R.drawable.missing_device, R.drawable.task_manager,
				R.drawable.virus_scan, R.drawable.app_manager,
				R.drawable.strong_box, R.drawable.settings,
				R.drawable.feedback, R.drawable.help, R.drawable.about };

	}

	public static int[] getMainMenuNameResArray(Context ctx) {
		return new int[] { R.string.missing_device, R.string.task_manager,
				R.string.scan, R.string.software_manager, R.string.strongbox,
				R.string.settings, R.string.feed_back, R.string.help,
				R.string.about };
	}
}
