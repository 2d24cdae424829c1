package com.galmera.security2.services;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.galmera.logger.LoggerFactory;
import com.galmera.security2.LockScreen;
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
		return DefaultPreferenceUtil.getInt(this, "lock_screen_status", 2);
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
			// Status 2 is the default when unset. Status 2 or 1 relaunches LockScreen on every
			// tick and stores 1. Only 3 stops the service and this task. Any other value does
			// nothing.
			if(status == 2 || status == 1){
				LoggerFactory.logger.error(LockScreenService.class, "lock from background");
				lockScreen();
				DefaultPreferenceUtil.setInt(LockScreenService.this, "lock_screen_status", 1);
			}
			else if(status == 3){
				LoggerFactory.logger.error(LockScreenService.class, "stop");
				stopSelf();
				cancel();
			}
		}
	}
}
