/*
 * Shows an alert screen whose Next button displays a long toast, then enables recent components
 * and starts the lock screen, in that order, on a background thread.
 */
package com.galmera.security2;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.galmera.security2.util.SecurityUtil;
import com.galmera.util.ToastUtil;

public class AlertSDK8 extends Activity{
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		setContentView(R.layout.alert_sdk_8);
		initButtons();
	}
	
	private void initButtons(){
		Button btn = (Button)findViewById(R.id.next);
		btn.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View arg0) {
				ToastUtil.alertSuperLong(AlertSDK8.this,R.string.prepare_lock);
				// Running this on a separate thread lets the click return at once while the toast
				// is shown.
				Thread t = new Thread(){
					public void run(){
						SecurityUtil.enableRecentComponents(AlertSDK8.this);
						SecurityUtil.startLockScreen(AlertSDK8.this);
					}
				};
				t.start();
			}			
		});
	}
}
