/*
 * Lets the user set a lock PIN and an unlock PIN, stored in default preferences under "set_pin"
 * and "set_unlock_pin". The key_type extra chooses the mode: TYPE_LOCK_PIN or TYPE_UNLOCK_PIN
 * edits one PIN in a single form, while TYPE_INIT runs two steps through the same three fields,
 * the lock PIN first and the unlock PIN second, and saves both only at the end. Each submit copies
 * the fields into _currentPIN, _newPIN and _confirmPIN, and checkValue compares them with the
 * value stored under _prefKey, so _prefKey must name the PIN being changed before checkValue runs.
 * After saving, the new PIN or PINs are passed to AndroidUtil.sendMail.
 */
package com.galmera.security2;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.galmera.security2.db.DBHelper;
import com.galmera.security2.util.SecurityUtil;
import com.galmera.util.AndroidUtil;
import com.galmera.util.StringUtil;
import com.galmera.util.ToastUtil;
import com.galmera.util.preference.DefaultPreferenceUtil;

public class SetPIN extends Activity {

	public static final String TYPE = "key_type";
	public static final int TYPE_INIT = 0;
	public static final int TYPE_LOCK_PIN = 1;
	public static final int TYPE_UNLOCK_PIN = 2;
	
	private EditText _currentPINField, _newPINField, _confirmPINField;
	private String _currentPIN = "", _newPIN = "", _confirmPIN = "";

	/**
	 * Used only in TYPE_INIT: 1 means the lock-PIN step, and any other value means the unlock-PIN
	 * step.
	 */
	private int _step = 1;
	
	/**
	 * Held only in memory until step 2 succeeds, so cancelling in step 2 saves neither PIN.
	 */
	private String _lockPIN = "";
	private String _unlockPIN = "";

	private String _prefKey;
	private int _type;
	
	private TextView _titleTextView,_currentView,_newView,_confirmNewView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.set_pin);
		DBHelper.init(this);
		initParams();
		initEdits();

		if (_type == TYPE_INIT)
			step();
		else
			initButtons();
	}

	private void initParams() {
		// A missing extra gives -1, which sets no key or title here and sends onCreate down the
		// initButtons path.
		_type = getIntent().getIntExtra(TYPE, -1);
		_titleTextView = (TextView) findViewById(R.id.title);
		_currentView = (TextView) findViewById(R.id.current_pin_title);
		_newView = (TextView) findViewById(R.id.new_pin_title);
		_confirmNewView = (TextView) findViewById(R.id.confirm_new_pin_title);
		
		if (_type == TYPE_LOCK_PIN) {
			_prefKey = "set_pin";
			_titleTextView.setText(R.string.lock_pin_title);
			setLockPINTitle();
		} else if (_type == TYPE_UNLOCK_PIN) {
			_prefKey = "set_unlock_pin";
			_titleTextView.setText(R.string.unlock_pin_title);
			setUnlockPINTitle();
		}
	}

	

	private void step() {
		if (_step == 1) {
			_titleTextView.setText(R.string.lock_pin_title);
			setLockPINTitle();
			Button okButton = (Button) findViewById(R.id.ok_button);
			okButton.setText(R.string.next);
			okButton.setOnClickListener(new View.OnClickListener() {
	
				@Override
				public void onClick(final View v) {
					// Set on every click because checkValue reads the stored PIN under this key.
					_prefKey = "set_pin";
					_currentPIN = _currentPINField.getText().toString();
					_newPIN = _newPINField.getText().toString();
					_confirmPIN = _confirmPINField.getText().toString();
	
					// On success the lock PIN is kept in memory, the fields are cleared, and
					// step() runs again to replace this listener with the unlock-PIN one.
					if (checkValue()) {
						_lockPIN = _newPIN;
						_step++;
						_currentPINField.setText("");
						_newPINField.setText("");
						_newPINField.requestFocus();
						_confirmPINField.setText("");
						step();
					}
				}
			});
		} else {

			if (SecurityUtil.shouldShowSettingPINTips(this)) {
				TextView tip = (TextView) findViewById(R.id.tips);
				tip.setVisibility(View.VISIBLE);
			}

			_titleTextView.setText(R.string.unlock_pin_title);
			setUnlockPINTitle();
			Button okButton = (Button) findViewById(R.id.ok_button);
			okButton.setText(R.string.ok);
			okButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(final View v) {
					_prefKey = "set_unlock_pin";
					_currentPIN = _currentPINField.getText().toString();
					_newPIN = _newPINField.getText().toString();
					_confirmPIN = _confirmPINField.getText().toString();

					// The unlock PIN is taken from this step and the lock PIN from step 1, and
					// then both are written together by updatePIN().
					if (checkValue()) {
						_unlockPIN = _newPIN;
						updatePIN();
						backupToEmail(_lockPIN, _unlockPIN);
						finish();
					}
				}
			});
		}

		// Registered again on each step with the same behavior: leaving warns that setup is
		// unfinished.
		Button cancelButton = (Button) findViewById(R.id.cancel_button);
		cancelButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(final View view) {
				ToastUtil.alertLong(SetPIN.this, R.string.setting_not_finished);
				finish();
			}
		});
	}

	private void initButtons() {
		Button okButton = (Button) findViewById(R.id.ok_button);
		okButton.setText(R.string.ok);

		okButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View view) {
				_currentPIN = _currentPINField.getText().toString();
				_newPIN = _newPINField.getText().toString();
				_confirmPIN = _confirmPINField.getText().toString();

				if (checkValue()) {
					updatePIN(_newPIN);
					backupToEmail(_newPIN);
					finish();
				}
			}
		});

		Button cancelButton = (Button) findViewById(R.id.cancel_button);
		cancelButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(final View view) {
				finish();
			}
		});
	}
	
	private void setLockPINTitle(){
		_currentView.setText(R.string.current_lock_pin);
		_newView.setText(R.string.new_lock_pin);
		_confirmNewView.setText(R.string.confirm_new_lock_pin);
	}
	
	private void setUnlockPINTitle(){
		_currentView.setText(R.string.current_unlock_pin);
		_newView.setText(R.string.new_unlock_pin);
		_confirmNewView.setText(R.string.confirm_new_unlock_pin);
	}

	private void initEdits() {
		_currentPINField = (EditText) findViewById(R.id.current_pin);
		_newPINField = (EditText) findViewById(R.id.new_pin);
		_confirmPINField = (EditText) findViewById(R.id.confirm_new_pin);

		// Whether a PIN is already stored decides if the current-PIN field is shown. In unlock
		// mode a stored lock PIN also counts, so with only a lock PIN saved the field stays
		// visible. The default here is TYPE_LOCK_PIN, unlike the -1 in initParams.
		String pin = DefaultPreferenceUtil.getString(this, _prefKey, "");
		
		if(getIntent().getIntExtra(TYPE, TYPE_LOCK_PIN) == TYPE_UNLOCK_PIN){
			String lockPIN = DefaultPreferenceUtil.getString(this, "set_pin","");
			if(!StringUtil.isEmpty(lockPIN)){
				pin = lockPIN;
			}
		}
		
		if (StringUtil.isEmpty(pin)) {
			TextView currentPINTitle = (TextView) findViewById(R.id.current_pin_title);
			currentPINTitle.setVisibility(View.GONE);
			_currentPINField.setVisibility(View.GONE);
		}
	}

	private void backupToEmail(String pin) {
		AndroidUtil.sendMail(this,new String[] { "" }, getString(R.string.email_back_up_pin), pin);
	}

	/**
	 * The mail body has the form "Lock:<lock>\nUnlock: <unlock>".
	 */
	private void backupToEmail(String lockPin, String unlockPin) {
		AndroidUtil.sendMail(this,new String[] { "" }, getString(R.string.email_back_up_pin),"Lock:"+ lockPin + "\nUnlock: " + unlockPin);
	}

	/**
	 * The current PIN is checked only when a PIN is stored under _prefKey. Checks run in order
	 * (current PIN, non-empty new PIN, confirmation), and focus moves to the first field that
	 * fails. For example, stored "1234", current "1234", new "5678", confirm "5679" fails as a
	 * mismatch.
	 */
	private boolean checkValue() {
		String pin = DefaultPreferenceUtil.getString(this, _prefKey, "");
		if (!StringUtil.isEmpty(pin)) {
			if (!pin.equals(_currentPIN)) {
				ToastUtil.alertLong(this, R.string.current_pin_incorrect);
				_currentPINField.requestFocus();
				return false;
			}
		}
		if (StringUtil.isEmpty(_newPIN)) {
			ToastUtil.alertLong(this, R.string.new_pin_empty);
			_newPINField.requestFocus();
			return false;
		} else if (!_confirmPIN.equals(_newPIN)) {
			ToastUtil.alertLong(this, R.string.pin_do_not_match);
			_confirmPINField.requestFocus();
			return false;
		}
		return true;
	}

	/**
	 * Used by the single-PIN modes; writes only under the key chosen in initParams.
	 */
	private void updatePIN(String pin) {
		DefaultPreferenceUtil.setString(this, _prefKey, pin);
		ToastUtil.alertShort(this,R.string.set_pin_successful);
	}
	
	/**
	 * Used by TYPE_INIT; writes both keys at once, whatever _prefKey holds.
	 */
	private void updatePIN(){
		DefaultPreferenceUtil.setString(this, "set_unlock_pin", _unlockPIN);
		DefaultPreferenceUtil.setString(this, "set_pin", _lockPIN);
		ToastUtil.alertShort(this,R.string.set_pin_successful);
	}

}
