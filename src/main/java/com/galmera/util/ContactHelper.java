/*
 * Looks up contact names by phone number through the contacts provider, from one shared instance
 * that holds no state.
 */
package com.galmera.util;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract.PhoneLookup;

public class ContactHelper {

	private static final ContactHelper INSTANCE = new ContactHelper();

	public static ContactHelper getContactInstance() {
		return INSTANCE;
	}

	/**
	 * The display name of the contact with this phone number, or null when there is none or no
	 * contacts provider answers.
	 */
	public String getNameByNumber(Context ctx, String number) {
		// Uri.encode keeps characters such as '+' and '#' from being read as uri syntax.
		Uri uri = Uri.withAppendedPath(PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number));
		Cursor cursor = ctx.getContentResolver().query(uri,
				new String[] { PhoneLookup.DISPLAY_NAME }, null, null, null);
		if (cursor == null) {
			return null;
		}
		try {
			if (cursor.moveToFirst()) {
				// Column 0 is DISPLAY_NAME, the only one requested; when several contacts match,
				// the first row wins.
				return cursor.getString(0);
			}
			return null;
		} finally {
			cursor.close();
		}
	}
}
