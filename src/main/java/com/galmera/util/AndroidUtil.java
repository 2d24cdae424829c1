/*
 * Android helpers that start other apps through intents.
 */
package com.galmera.util;

import android.content.Context;
import android.content.Intent;

public class AndroidUtil {

	/**
	 * Opens a mail to the given addresses with the subject and body filled in, letting the user
	 * pick the mail app.
	 */
	public static void sendMail(Context ctx, String[] to, String subject, String body) {
		Intent intent = new Intent(Intent.ACTION_SEND);
		// The message/rfc822 type steers the chooser toward mail apps; the null chooser title
		// leaves the system's default title.
		intent.setType("message/rfc822");
		intent.putExtra(Intent.EXTRA_EMAIL, to);
		intent.putExtra(Intent.EXTRA_SUBJECT, subject);
		intent.putExtra(Intent.EXTRA_TEXT, body);
		ctx.startActivity(Intent.createChooser(intent, null));
	}
}
