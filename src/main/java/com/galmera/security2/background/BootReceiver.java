/*
 * On boot completion, locks the device again if it was locked when it shut down. The lock status
 * is read from default preferences. If it equals LOCK, the status is set to UNLOCK, the LockScreen
 * activity component is enabled and SecurityUtil.lockScreen is called. Any other status does
 * nothing, including the -1 default used when no status was stored.
 */
package com.galmera.security2.background;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.galmera.logger.LoggerFactory;
import com.galmera.security2.LockScreen;
import com.galmera.security2.constant.SettingPreferenceKey;
import com.galmera.security2.constant.SettingPreferenceValue;
import com.galmera.security2.db.DBHelper;
import com.galmera.security2.util.SecurityUtil;
import com.galmera.util.preference.DefaultPreferenceUtil;

public class BootReceiver extends BroadcastReceiver {
    /**
     * The incoming action is checked against this, so other broadcasts reaching the receiver are
     * ignored.
     */
    private static final String BOOT_ACTION = "android.intent.action.BOOT_COMPLETED";

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (BOOT_ACTION.equals(action)) {
            final int status = getLockStatus(context);
            LoggerFactory.logger.error(getClass(), "lock status = " + status);
            if (status == SettingPreferenceValue.LOCK) {

                // The database is initialised only on the locking path, since the other paths
                // touch no database.
                DBHelper.init(context);
                // The status is written as UNLOCK before lockScreen runs, so it no longer reads
                // LOCK when lockScreen is called.
                DefaultPreferenceUtil.setInt(context, SettingPreferenceKey.LOCK_STATUS, SettingPreferenceValue.UNLOCK);
                ComponentName componentName = new ComponentName(context, LockScreen.class);
                PackageManager packageManager = context.getPackageManager();
                // DONT_KILL_APP keeps this process alive while the component state changes, and
                // the lockScreen call that follows runs in that same process.
                packageManager.setComponentEnabledSetting(componentName,
                        PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
                SecurityUtil.lockScreen(context);
            }
        }
    }

    private int getLockStatus(Context context) {
        // -1 matches none of LOCK, KILL or UNLOCK, so a missing key leads to no action.
        return DefaultPreferenceUtil.getInt(context, SettingPreferenceKey.LOCK_STATUS, -1);
    }
}
