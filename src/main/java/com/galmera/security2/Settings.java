/*
 * Preference screen that shows when virus definitions were last updated and lets the user run a
 * manual live update, refresh the notification, or open the trusted-app list. A live update runs
 * its worker inside a ProgressableTask. That worker reports back through _handler with
 * LIVE_UPDATE_SUCCESS or LIVE_UPDATE_FAILED. The handler then refreshes the summary or shows a
 * network error on the UI thread. _isTaskCanceled is cleared at each start and set by the
 * runnable's onCancel, and it makes the handler drop the result of a cancelled run.
 */
package com.galmera.security2;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;

import com.galmera.logger.LoggerFactory;
import com.galmera.rpc.security.model.VirusItem;
import com.galmera.rpc.security.security.SecurityTransport;
import com.galmera.security2.db.APPCacheManager;
import com.galmera.security2.db.DBHelper;
import com.galmera.security2.util.SecurityUtil;
import com.galmera.util.DateUtil;
import com.galmera.util.ProgressableRunnable;
import com.galmera.util.ProgressableTask;
import com.galmera.util.ToastUtil;
import com.galmera.util.preference.DefaultPreferenceUtil;

import java.util.List;

public class Settings extends PreferenceActivity {
    /**
     * Message codes sent from the worker thread to _handler.
     */
    private static final int LIVE_UPDATE_SUCCESS = 1;
    private static final int LIVE_UPDATE_FAILED = 2;

    /**
     * Kept so onDestroy can cancel a run still in progress; replaced on every manual update.
     */
    private ProgressableTask _liveUpdateTask = null;

    /**
     * Written by the runnable's onCancel and by liveUpdate, read by _handler on the UI thread.
     */
    private boolean _isTaskCanceled = false;

    protected Handler _handler = new Handler() {
        @Override
        public void handleMessage(Message message) {
            super.handleMessage(message);

            // After a cancel, a late result neither toasts nor rewrites the summary.
            if (_isTaskCanceled) {
                return;
            }

            switch (message.what) {
                case LIVE_UPDATE_SUCCESS:
                    liveUpdateSuccess();
                    break;
                case LIVE_UPDATE_FAILED:
                    liveUpdateFailed();
                    break;
                default:
                    break;
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.settings);
        addPreferencesFromResource(R.xml.settings);
        DBHelper.init(this);
        setLastUpdateTime();
    }

    @Override
    public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen,
            Preference preference) {

        // Each key is tested separately, and the click is always passed on to super afterwards so
        // the framework's default handling still runs.
        if ("live_update".equals(preference.getKey())) {
            liveUpdate();
        }

        if ("show_on_notification_bar".equals(preference.getKey())) {
            SecurityUtil.notification(this);
        }

        if ("trust_app_list".equals(preference.getKey())) {
            Intent i = new Intent(this, TrustAppList.class);
            startActivity(i);
        }

        return super.onPreferenceTreeClick(preferenceScreen, preference);
    }

    @Override
    protected void onDestroy() {
        // Only a task that exists and has not finished is cancelled.
        if (_liveUpdateTask != null && !_liveUpdateTask.isDone()) {
            _liveUpdateTask.cancel();
        }
        super.onDestroy();
    }

    private void sendMessage(int messageCode) {
        if (_handler != null) {
            _handler.sendEmptyMessage(messageCode);
        }
    }

    private void liveUpdateSuccess() {
        setLastUpdateTime();
        ToastUtil.alertShort(this, R.string.live_update_success);
    }

    private void liveUpdateFailed() {
        ToastUtil.alertShort(this, R.string.network_error);
    }

    /**
     * Clears the cancel flag before starting, so a previous cancel does not hide this run's
     * result.
     */
    private void liveUpdate() {
        _isTaskCanceled = false;

        ProgressableRunnable runnable = new ProgressableRunnable() {
            @Override
            public void run() {
                try {
                    // Runs on the task's worker; each cached list is replaced only when the
                    // transport returns non-null, so a null keeps the old data.
                    List<VirusItem> virus = SecurityTransport.INSTANCE.getVirusItems();
                    if (virus != null) {
                        APPCacheManager.INSTANCE.updateVirusList(virus);
                    }
                    // The timestamp is recorded as soon as the virus step completes, before the
                    // whitelist is fetched.
                    DefaultPreferenceUtil.setLong(Settings.this, "live_update_date",
                            System.currentTimeMillis());

                    List<String> whitelists = SecurityTransport.INSTANCE.getWhiteList();
                    if (whitelists != null) {
                        APPCacheManager.INSTANCE.updateWhiteList(whitelists);
                    }
                    sendMessage(LIVE_UPDATE_SUCCESS);
                } catch (com.galmera.rpc.security.exception.SecurityException e) {
                    sendMessage(LIVE_UPDATE_FAILED);
                    LoggerFactory.logger.error(Settings.class, e);
                }
            }

            @Override
            public void onCancel() {
                _isTaskCanceled = true;
            }
        };

        _liveUpdateTask = new ProgressableTask(this, runnable, R.string.app_name,
                R.string.live_updating, R.string.cancel);
        // The dialog uses the app name as its title, the live-updating text as its message, and
        // the cancel label.
        _liveUpdateTask.start();
    }

    /**
     * Builds the summary as "label (time)"; with no recorded update (stored 0) or a formatting
     * error, the parentheses stay empty, e.g. "label ()".
     */
    private void setLastUpdateTime() {
        Preference preference = getPreferenceManager().findPreference("live_update");

        long time = DefaultPreferenceUtil.getLong(this, "live_update_date", 0L);

        String clickToUpdate = getString(R.string.live_update_summary);
        String timeStr = "";
        if (time > 0) {
            try {
                // Any exception from formatting is swallowed and leaves the time string empty.
                timeStr = DateUtil.getDefaultFormat(time, false);
            } catch (Exception e) {
            }
        } else {
            timeStr = "";
        }

        preference.setSummary(clickToUpdate + " (" + timeStr + ")");
    }
}
