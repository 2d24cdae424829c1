/*
 * Lets the user set or change the single PIN stored under the "set_strong_box" preference, which
 * SuperSecurity checks before opening the strongbox. onCreate relabels the layout for passwords,
 * and initViews hides the current-PIN row when no PIN is stored yet. On OK, the three fields are
 * copied into the string fields and checkValue validates them. Only if it passes is the new PIN
 * saved, handed to a mail composer, and the screen closed.
 */
package com.galmera.security2;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.galmera.security2.db.DBHelper;
import com.galmera.util.AndroidUtil;
import com.galmera.util.StringUtil;
import com.galmera.util.ToastUtil;
import com.galmera.util.preference.DefaultPreferenceUtil;

/**
 * Set PIN
 * 
 */
public class SetPassword extends Activity {

    /**
     * Input fields looked up in initViews; checkValue moves focus to whichever one failed.
     */
    private EditText _currentPINField;
    private EditText _newPINField;
    private EditText _confirmPINField;

    /**
     * Snapshots of the field text, retaken on every OK click before checkValue reads them.
     */
    private String _currentPIN = "";
    private String _newPIN = "";
    private String _confirmPIN = "";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.set_pin);
        DBHelper.init(this);
        initType();
        initViews();
    }

    /**
     * Replaces the layout's PIN wording with password wording on the title and the three field
     * labels.
     */
    private void initType() {
        setTitle(R.string.set_password);

        TextView title = null;
        title = (TextView) findViewById(R.id.current_pin_title);
        title.setText(R.string.current_password);

        title = (TextView) findViewById(R.id.new_pin_title);
        title.setText(R.string.new_password);

        title = (TextView) findViewById(R.id.confirm_new_pin_title);
        title.setText(R.string.confirm_new_password);
    }

    private void initViews() {
        _currentPINField = (EditText) findViewById(R.id.current_pin);
        _newPINField = (EditText) findViewById(R.id.new_pin);
        _confirmPINField = (EditText) findViewById(R.id.confirm_new_pin);

        // An empty stored value means no PIN exists yet, so there is nothing to verify; checkValue
        // applies the same rule.
        String pin = DefaultPreferenceUtil.getString(this,
                "set_strong_box", "");
        if (StringUtil.isEmpty(pin)) {
            TextView currentPINTitle = (TextView) findViewById(R.id.current_pin_title);
            currentPINTitle.setVisibility(View.GONE);
            _currentPINField.setVisibility(View.GONE);
        }

        Button okButton = (Button) findViewById(R.id.ok_button);
        okButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                _currentPIN = _currentPINField.getText().toString();
                _newPIN = _newPINField.getText().toString();
                _confirmPIN = _confirmPINField.getText().toString();
                // A failed check leaves the screen open with a toast; on success the value is
                // stored before the mail composer starts and the activity finishes.
                if (checkValue()) {
                    updatePassword();
                    backupToEmail(_newPIN);
                    finish();
                }
            }
        });

        Button cancelButton = (Button) findViewById(R.id.cancel_button);
        cancelButton.setOnClickListener(new Button.OnClickListener() {
            public void onClick(View view) {
                finish();
            }
        });
    }

    /**
     * Passes AndroidUtil.sendMail a one-element recipient array holding an empty string, a subject
     * from resources, and the new PIN as the body.
     */
    private void backupToEmail(String password) {
        AndroidUtil.sendMail(this, new String[] {
            ""
        }, getString(R.string.email_back_up_password), password);
    }

    /**
     * Stops at the first failing rule with a long toast and focus on that field: the current PIN
     * must equal the stored one unless none is stored, the new PIN must be non-empty, and the
     * confirmation must equal it exactly. Example: stored "1234", current "1234", new "" fails on
     * the second rule.
     */
    private boolean checkValue() {
        String pin = DefaultPreferenceUtil.getString(this,
                "set_strong_box", "");
        if (!(StringUtil.isEmpty(pin) || pin.equals(_currentPIN))) {
            ToastUtil.alertLong(this, R.string.current_password_incorrect);
            _currentPINField.requestFocus();
            return false;
        }

        if (StringUtil.isEmpty(_newPIN)) {
            ToastUtil.alertLong(this, R.string.new_password_empty);
            _newPINField.requestFocus();
            return false;
        }

        if (!_confirmPIN.equals(_newPIN)) {
            ToastUtil.alertLong(this, R.string.password_do_not_match);
            _confirmPINField.requestFocus();
            return false;
        }
        return true;
    }

    /**
     * Overwrites the stored value with the new PIN exactly as typed, with no trimming.
     */
    private void updatePassword() {
        DefaultPreferenceUtil.setString(this, "set_strong_box", _newPIN);
        ToastUtil.alertShort(this, R.string.set_password_successful);
    }
}
