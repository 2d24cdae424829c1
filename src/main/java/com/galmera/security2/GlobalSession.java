/*
 * Process-wide statics: a scan summary that starts null and one MediaPlayer created when the class
 * loads.
 */
package com.galmera.security2;

import android.media.MediaPlayer;

import com.galmera.security2.data.ScanSummeryInfo;

public class GlobalSession {
	public static ScanSummeryInfo summary = null;
	public static MediaPlayer mediaPlayer = new MediaPlayer();
}
