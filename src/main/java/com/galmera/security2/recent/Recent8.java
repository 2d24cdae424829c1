/*
 * Last step of the chain: calls SecurityUtil.lockScreen when SecurityUtil.isLocked returns false,
 * and finishes in both cases.
 */
package com.galmera.security2.recent;

import android.app.Activity;
import android.os.Bundle;

import com.galmera.security2.util.SecurityUtil;

public class Recent8 extends Activity
{

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		if (!SecurityUtil.isLocked(this))
		{
			SecurityUtil.lockScreen(this);
			finish();
		}
		else
		{
			finish();
		}

	}
}
