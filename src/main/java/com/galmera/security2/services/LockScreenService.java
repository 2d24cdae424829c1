package com.galmera.security2.services;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.galmera.logger.LoggerFactory;
import com.galmera.security2.LockScreen;
import com.galmera.security2.constant.SettingPreferenceKey;
import com.galmera.security2.constant.SettingPreferenceValue;
import com.galmera.util.preference.DefaultPreferenceUtil;

import java.util.Timer;
import java.util.TimerTask;

public class LockScreenService extends Service {
	private Timer _timer;
	
	@Override
	public void onCreate() {
		checkLockStatusTimer();
	}

	@Override
	public void onDestroy() {
		// A service made again starts its own timer in onCreate.
		_timer.cancel();
		super.onDestroy();
	}
	
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	
	private void checkLockStatusTimer(){
		_timer = new Timer();
		// Polls the preference every 500 ms, starting at once, on the Timer's own thread.
		_timer.schedule(new CheckStatusTask() , 0 , 500);
	}
	
	private int getLockStatus(){
		return DefaultPreferenceUtil.getInt(this, SettingPreferenceKey.LOCK_STATUS, SettingPreferenceValue.KILL);
	}
	
	private void lockScreen(){
		Intent i = new Intent(this, LockScreen.class);
		i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(i);
	}
	
	class CheckStatusTask extends TimerTask{

		@Override
		public void run() {
			int status = getLockStatus();
			LoggerFactory.logger.error(LockScreenService.class, "a1  status:" + status);
			// KILL is the default when unset. KILL or LOCK relaunches LockScreen on every tick and
			// stores LOCK. Only UNLOCK stops the service and this task. Any other value does
			// nothing.
			if(status == SettingPreferenceValue.KILL || status == SettingPreferenceValue.LOCK){
				LoggerFactory.logger.error(LockScreenService.class, "lock from background");
				lockScreen();
				DefaultPreferenceUtil.setInt(LockScreenService.this, SettingPreferenceKey.LOCK_STATUS, SettingPreferenceValue.LOCK);
			}
			else if(status == SettingPreferenceValue.UNLOCK){
				LoggerFactory.logger.error(LockScreenService.class, "stop");
				stopSelf();
				cancel();
			}
		}
	}
}
