/*
 * Opens the app info, private media and security databases with one call.
 */
package com.galmera.security2.db;

import android.content.Context;

public abstract class DBHelper {
	
	public static void init(Context ctx) {
		ApplicationDBHelper.init(ctx);
		PrivateMediaDBHelper.init(ctx);
		SecurityDBHelper.init(ctx);
    }

}
