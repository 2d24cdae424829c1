/*
 * Passes on to Recent6 in a new task when SecurityUtil.isLocked returns false; either way this
 * activity finishes immediately.
 */
package com.galmera.security2.recent;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.galmera.security2.util.SecurityUtil;

public class Recent5 extends Activity
{

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		if (!SecurityUtil.isLocked(this))
		{
			Intent i = new Intent(Recent5.this, Recent6.class);
			i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(i);
			finish();
		}
		else
		{
			finish();
		}
	}
}
