/*
 * Continues to Recent7 when SecurityUtil.isLocked returns false, but only on Froyo or later; on
 * older SDK versions it calls SecurityUtil.lockScreen here instead, ending the chain early. The
 * activity finishes in every branch.
 */
package com.galmera.security2.recent;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;

import com.galmera.security2.util.SecurityUtil;

public class Recent6 extends Activity
{

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		if (!SecurityUtil.isLocked(this))
		{
			if (SecurityUtil.getSdkVersion() >= Build.VERSION_CODES.FROYO)
			{
				Intent i = new Intent(Recent6.this, Recent7.class);
				i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(i);
				finish();
			}
			else
			{
				SecurityUtil.lockScreen(this);
				finish();
			}
		}
		else
		{
			finish();
		}

	}
}
