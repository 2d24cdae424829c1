/*
 * Full-screen lock shown while the device is locked. If the activity is not yet a preferred
 * activity of its package, SecurityUtil.lockScreen takes over and this instance closes at once;
 * otherwise it records the LOCK status, starts LockScreenService, shows the stored message and a
 * PIN field, and can loop an alert sound. A matching unlock PIN stops the sound, then a worker
 * thread stops GPS address sending, stores UNLOCK, disables the recent components and closes the
 * screen. Listed hardware keys are consumed so they cannot leave it.
 */
package com.galmera.security2;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.galmera.logger.LoggerFactory;
import com.galmera.security2.constant.SettingPreferenceKey;
import com.galmera.security2.constant.SettingPreferenceValue;
import com.galmera.security2.db.DBHelper;
import com.galmera.security2.services.LockScreenService;
import com.galmera.security2.util.GPSHelper;
import com.galmera.security2.util.SecurityUtil;
import com.galmera.util.ToastUtil;
import com.galmera.util.preference.DefaultPreferenceUtil;

import java.util.ArrayList;
import java.util.List;

public class LockScreen extends Activity {
	private MediaPlayer _player;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (!checkIfSetAsDefault()) {
			SecurityUtil.lockScreen(this);
			finish();
		} else {
			// Status is stored as LOCK before the service starts, then the layout is set before
			// initViews looks up its views.
			SecurityUtil.makeSetDefault(this);
			DefaultPreferenceUtil.setInt(this, SettingPreferenceKey.LOCK_STATUS, SettingPreferenceValue.LOCK);			
			startService(new Intent(this, LockScreenService.class));
			setContentView(R.layout.lock_screen);
			SecurityUtil.checkPINforOldVersion(this);
			DBHelper.init(this);
			initViews();
			alert();			
		}
	}

	/**
	 * Plays only when alert_when_locked is on (default off), looping until stopAlert.
	 */
	private void alert() {
		boolean isAlert = DefaultPreferenceUtil.getBoolean(this,
				"alert_when_locked", false);
		if (isAlert) {
			_player = MediaPlayer.create(LockScreen.this,
					R.raw.alert);
			try {
				_player.setLooping(true);
				_player.start();
			} catch (IllegalStateException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Called from both unlock and onDestroy; nulling the field after release turns the second call
	 * into a no-op.
	 */
	private void stopAlert() {
		try {
			// _player is null when alert_when_locked is off or the alert has already ended.
			if (_player != null) {
				_player.stop();
				_player.release();
				_player = null;
			}
		} catch (IllegalStateException e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onDestroy() {
		// The looping alert ends with this screen however it goes; a new one starts it again.
		stopAlert();
		super.onDestroy();
	}

	/**
	 * Above DONUT it reads this package's preferred activities and returns true only when one has
	 * this class's name; home-category filters are logged but do not affect the result. On DONUT
	 * and earlier it registers the package as preferred and returns true.
	 */
	private boolean checkIfSetAsDefault() {		
		if (SecurityUtil.getSdkVersion() > Build.VERSION_CODES.DONUT) { // For 2.0+
			PackageManager pm = getPackageManager();
			List<IntentFilter> intentFilterList = new ArrayList<IntentFilter>();
			List<ComponentName> prefActList = new ArrayList<ComponentName>();
			pm.getPreferredActivities(intentFilterList, prefActList,
					getPackageName());
			LoggerFactory.logger.error(getClass(), "===========>"
					+ prefActList.size());
			for (IntentFilter filter : intentFilterList) {
				if (filter.hasCategory(Intent.CATEGORY_HOME)) {
					LoggerFactory.logger.error(getClass(),
							"IntentFilter===========>Home");
				}
			}
			for (ComponentName name : prefActList) {
				LoggerFactory.logger.error(getClass(), name.getClassName() + ":"
						+ name.getPackageName());
				// Matching is by the literal class name, so renaming the class would make this
				// check always fail.
				if ("com.galmera.security2.LockScreen".equals(name
						.getClassName())) {
					LoggerFactory.logger.error(getClass(), name.getClassName()
							+ "Already set as default");
					return true;
				}
			}
			return false;
		} else {// For 1.6 and earlier
			PackageManager pm = this.getPackageManager();
			pm.addPackageToPreferred(getPackageName());
			return true;
		}
	}

	private void initViews() {
		TextView messageText = (TextView) findViewById(R.id.message);
		String message = DefaultPreferenceUtil.getString(this,
				"screen_message", "");
		messageText.setText(message);

		final EditText pinEdit = (EditText) findViewById(R.id.pin);
		Button loginButton = (Button) findViewById(R.id.login);
		loginButton.setOnClickListener(new View.OnClickListener() {

			public void onClick(View view) {
				String currentPIN = pinEdit.getText().toString();
				String PIN = DefaultPreferenceUtil.getString(LockScreen.this,
						"set_unlock_pin", "");
				// The typed text must equal the stored set_unlock_pin exactly; otherwise a toast
				// shows and the screen stays.
				if (currentPIN.equals(PIN)) {
					unlock();					
				} else {
					ToastUtil.alertShort(LockScreen.this, R.string.error_pin);
				}
			}
		});
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK
				|| keyCode == KeyEvent.KEYCODE_SEARCH
				|| keyCode == KeyEvent.KEYCODE_CALL
				|| keyCode == KeyEvent.KEYCODE_ENDCALL
				|| keyCode == KeyEvent.KEYCODE_POWER
				|| keyCode == KeyEvent.KEYCODE_MENU
				|| keyCode == KeyEvent.KEYCODE_VOLUME_UP
				|| keyCode == KeyEvent.KEYCODE_VOLUME_DOWN
				|| keyCode == KeyEvent.KEYCODE_CAMERA) {
			// Returning true consumes these keys, so for example Back cannot close the lock
			// screen; other keys get default handling.
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}

	private void unlock() {
		ToastUtil.alertSuperLong(this, R.string.prepare_unlock);
		// The alert stops on the calling thread before the slower work moves to the worker thread.
		stopAlert();
		Thread t = new Thread() {
			public void run() {
				GPSHelper.INSTANCE.stopSendBackAddress();
				DefaultPreferenceUtil.setInt(LockScreen.this,
						SettingPreferenceKey.LOCK_STATUS, SettingPreferenceValue.UNLOCK);
				SecurityUtil.disableRecentComponents(LockScreen.this);
				finish();
			}
		};
		t.start();
	}
}
