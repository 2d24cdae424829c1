/*
 * Offers a single shared instance through INSTANCE; the private constructor keeps any other from
 * being made.
 */
package com.galmera.security2.util;

/**
 * Address reports of a locked phone. LockScreen stops them when the phone is unlocked.
 */
public class GPSHelper {
	public static GPSHelper INSTANCE = new GPSHelper();

	private GPSHelper() {
	}

	/**
	 * Nothing in this program starts address reports, so there is none to stop; LockScreen calls
	 * this on unlock.
	 */
	public void stopSendBackAddress() {
	}
}
