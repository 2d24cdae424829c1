/*
 * Settings screen for a lost device that can lock it on demand. On every resume it shows or hides
 * the preview tips, and the set_pin preference opens PINList. Lock now requires a non-empty stored
 * unlock PIN; on FROYO and later it hands off to AlertSDK8, and on earlier versions it shows a
 * notice and then, on a worker thread, enables the recent components and starts the lock screen.
 */
package com.galmera.security2;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.galmera.security2.db.DBHelper;
import com.galmera.security2.util.SecurityUtil;
import com.galmera.util.StringUtil;
import com.galmera.util.ToastUtil;
import com.galmera.util.preference.DefaultPreferenceUtil;

public class MissingDevice extends PreferenceActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.missing_device);
		addPreferencesFromResource(R.xml.missing_device);		
		DBHelper.init(this);
		initButtons();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Checked on each resume so returning from another screen shows current tip state.
		initTips();
	}

	private void initTips() {
		if (SecurityUtil.shouldShowPreviewTips(this)) {
			TextView tips = (TextView) findViewById(R.id.tips_preview);
			tips.setVisibility(View.VISIBLE);
		} else {
			findViewById(R.id.tips_preview).setVisibility(View.GONE);
		}
	}

	private void initButtons() {
		Button lockButton = (Button) findViewById(R.id.lock_now);
		lockButton.setOnClickListener(new View.OnClickListener() {

			public void onClick(View view) {
				String PIN = DefaultPreferenceUtil.getString(
						MissingDevice.this,	"set_unlock_pin", "");
				if (StringUtil.isNotEmpty(PIN)) {
					if (SecurityUtil.getSdkVersion() >= Build.VERSION_CODES.FROYO) {
						prepareForSDK8();
					} else {
						ToastUtil.alertSuperLong(MissingDevice.this, R.string.prepare_lock);
						Thread t = new Thread() {
							public void run() {
								SecurityUtil.enableRecentComponents(MissingDevice.this);
								SecurityUtil.startLockScreen(MissingDevice.this);								
							}
						};
						t.start();
					}

				} else {					
					// Without an unlock PIN the lock is refused, so the device is never locked
					// with no way to unlock it.
					ToastUtil.alertLong(MissingDevice.this,
							R.string.should_set_pin);
				}
			}
		});
	}	
	
	private void prepareForSDK8() {
		Intent i = new Intent(this, AlertSDK8.class);
		startActivity(i);
	}

	@Override
	public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen,
			Preference preference) {

		final String key = preference.getKey();
		// Only set_pin gets extra handling; every preference, set_pin included, still goes to the
		// default handling.
		if ("set_pin".equals(key)) {
			Intent i = new Intent(this, PINList.class);			
			startActivity(i);
		}
		return super.onPreferenceTreeClick(preferenceScreen, preference);
	}
}
