/*
 * Next step of the chain: starts Recent4 as a new task if SecurityUtil.isLocked is false, and
 * always finishes itself right away.
 */
package com.galmera.security2.recent;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.galmera.security2.util.SecurityUtil;

public class Recent3 extends Activity
{

	@Override
	public void onCreate(Bundle savedInstanceState)
	{

		super.onCreate(savedInstanceState);

		if (!SecurityUtil.isLocked(this))
		{
			Intent i = new Intent(Recent3.this, Recent4.class);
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
