/*
 * Main screen of the app. On launch it sets up ads, runs the old-version PIN check, initialises
 * the database and logger, and then either sends a first-run user to Scan or starts a background
 * live update, lock-screen tips and the notification. Each onResume rebuilds a grid menu whose
 * item position decides which screen or action opens. The strongbox entry is guarded by the PIN
 * that SetPassword stores under "set_strong_box". AsyncLiveUpdate shares the "live_update_date"
 * preference with Settings, so an update from either place postpones the next background check.
 */
package com.galmera.security2;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import com.galmera.logger.AndroidLogger;
import com.galmera.logger.LoggerFactory;
import com.galmera.rpc.security.model.VirusItem;
import com.galmera.rpc.security.security.SecurityTransport;
import com.galmera.security2.ad.AdMgr;
import com.galmera.security2.constant.SettingPreferenceValue;
import com.galmera.security2.db.APPCacheManager;
import com.galmera.security2.db.DBHelper;
import com.galmera.security2.strongbox.StrongboxMenu;
import com.galmera.security2.ui.adapter.GridViewAdapter;
import com.galmera.security2.util.GridMenuUtil;
import com.galmera.security2.util.SecurityUtil;
import com.galmera.util.AndroidUtil;
import com.galmera.util.DialogAction;
import com.galmera.util.DialogHelper;
import com.galmera.util.ToastUtil;
import com.galmera.util.preference.DefaultPreferenceUtil;

import java.util.List;
import java.util.Locale;

/**
 * Super Security Main
 */
public class SuperSecurity extends Activity {

    /**
     * Reassigned, with a fresh listener and adapter, on every resume.
     */
    private GridView _gridMenu;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.super_security);

        AdMgr.init(this);

        AdMgr.initAd(this);

        // Runs before DBHelper.init and before the AndroidLogger below is installed.
        SecurityUtil.checkPINforOldVersion(this);

        DBHelper.init(this);

        LoggerFactory.setLogger(new AndroidLogger());

        // On first run, the update, tips, notification and title are all skipped, and Scan opens
        // on top of this screen.
        if (SecurityUtil.isFirstRun(this)) {
            Intent i = new Intent(this, Scan.class);
            startActivity(i);
        } else {
            // Runs off the UI thread; its result is not used.
            new AsyncLiveUpdate().execute((Void) null);
            lockScreenUpdate();
            SecurityUtil.notification(this);
            String title = getString(R.string.app_name) + " " + getString(R.string.version);
            ((TextView) findViewById(R.id.title)).setText(title);
        }

        // Reached on both branches, including first run.
        popupTrialUninstallDialog();
    }

    @Override
    public void onResume() {
        super.onResume();
        initGridView();
    }

    /**
     * Prompts only when the package named below is installed: getPackageInfo throws
     * NameNotFoundException otherwise, and the method returns. OK starts the system uninstall
     * screen for that package.
     */
    private void popupTrialUninstallDialog() {
        try {
            getPackageManager().getPackageInfo("com.galmera.security", 0);
        } catch (PackageManager.NameNotFoundException e) {
            return;
        }

        DialogHelper.showButtonDialog(this, getString(R.string.trial_version_message), getString(R.string.app_name), R.string.ok, new DialogAction() {
            public void doAction() {
                Uri packageURI = Uri.parse("package:com.galmera.security");
                Intent uninstallIntent = new Intent(Intent.ACTION_DELETE, packageURI);
                startActivity(uninstallIntent);
            }
        }, -1);
    }

    private void lockScreenUpdate() {
        // Shown only while SecurityUtil.shouldShowPreviewTips allows it; the dialog receives
        // "preview_lock_screen" as its key. Its action enables recent components before starting
        // the lock screen.
        if (SecurityUtil.shouldShowPreviewTips(this)) {
            DialogAction action = new DialogAction() {
                public void doAction() {
                    SecurityUtil.enableRecentComponents(SuperSecurity.this);
                    SecurityUtil.startLockScreen(SuperSecurity.this);
                }
            };

            DialogHelper.showTipsWithNeverAskMeDialog(this, R.string.go_to_preview_lock_tips,
                    "preview_lock_screen", R.string.tips, R.string.got_it, action,
                    R.string.never_show_up);
        }
    }

    private void initGridView() {
        _gridMenu = (GridView) findViewById(R.id.grid_menu);
        _gridMenu.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                // Positions are hard-coded and must follow the order of GridMenuUtil's icon and
                // name arrays; if the arrays are reordered alone, taps open the wrong screen. Any
                // position past 8 does nothing.
                switch (position) {
                    case 0:
                        missingDevice();
                        break;
                    case 1:
                        taskManager();
                        break;
                    case 2:
                        scan();
                        break;
                    case 3:
                        appManager();
                        break;
                    case 4:
                        securityBox();
                        break;
                    case 5:
                        settings();
                        break;
                    case 6:
                        feedback();
                        break;
                    case 7:
                        help();
                        break;
                    case 8:
                        about();
                        break;
                    default:
                        break;
                }
            }
        });

        // Both arrays come from GridMenuUtil, which fixes the order the switch above depends on.
        GridViewAdapter adapter = new GridViewAdapter(this, GridMenuUtil.getMainMenuIconResArray(this),
                GridMenuUtil.getMainMenuNameResArray(this));
        _gridMenu.setAdapter(adapter);
    }

    private void missingDevice() {
        Intent i = new Intent(this, MissingDevice.class);
        startActivity(i);
    }

    private void taskManager() {
        Intent i = new Intent(this, TaskManager.class);
        startActivity(i);
    }

    private void scan() {
        Intent i = new Intent(this, Scan.class);
        startActivity(i);
    }

    private void appManager() {
        Intent i = new Intent(this, AppList.class);
        startActivity(i);
    }

    private void securityBox() {
        // With no stored PIN the strongbox opens directly; otherwise the typed text must equal the
        // stored PIN exactly.
        final String password = DefaultPreferenceUtil.getString(this, "set_strong_box", "");

        if ("".equals(password)) {
            openStrongBox();
        } else {
            LayoutInflater factory = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View view = factory.inflate(R.layout.password_edit_text, null);

            final EditText et = (EditText) view.findViewById(R.id.password);

            new AlertDialog.Builder(this).setTitle(R.string.password).setView(
                            view).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                 public void onClick(DialogInterface dialog, int whichButton) {
                     String inputPassword = et.getText().toString();
                     // A wrong entry shows a toast and the dialog closes; the user must tap the
                     // grid item again.
                     if (password.equals(inputPassword)) {
                         openStrongBox();
                     } else {
                         ToastUtil.alertShort(SuperSecurity.this, R.string.current_password_incorrect);
                     }
                }
            }).setNegativeButton(R.string.cancel, null).show();
        }
    }

    private void openStrongBox() {
        Intent i = new Intent(this, StrongboxMenu.class);
        startActivity(i);
    }

    private void settings() {
        Intent i = new Intent(this, Settings.class);
        startActivity(i);
    }

    /**
     * Prefills a feedback mail: blank lines for the user's text sit above a starred block with the
     * OS release, device model and version string.
     */
    private void feedback() {
        String feedbackInfo = getString(R.string.feedback_info);
        String osVersion = Build.VERSION.RELEASE;
        String deviceModel = Build.MODEL;
        String swVersion = getString(R.string.version);

        AndroidUtil.sendMail(this,
                new String[] {
                    "feedback@example.com"
                },
                "[Super Security Standard] Feedback",
                "\n\n\n\n\n\n\n*************************\n"
                        + feedbackInfo
                        + "\nOS version: " + osVersion
                        + "\nDevice model: " + deviceModel
                        + "\nSW version: " + swVersion + "\n*************************\n\n");
    }

    private void help() {
        String filename = "file:///android_asset/help";
        Locale locale = getResources().getConfiguration().locale;
        filename = filename + "-" + locale.getLanguage() + ".html";
        com.galmera.security2.util.DialogHelper.showWebViewDialog(this, filename, R.string.help, R.string.ok);
    }

    private void about() {
        Intent i = new Intent(this, About.class);
        startActivity(i);
    }

    /**
     * Background update run from onCreate. It returns nothing, and it has no onPostExecute, so the
     * UI is not told the outcome.
     */
    class AsyncLiveUpdate extends AsyncTask<Void, Void, Integer> {

        /**
         * With nothing stored, the default 0 makes the check pass at once. Otherwise, with a last
         * update at T, the check passes only when now is later than T plus
         * CHECK_LIVEUPDATE_INTERVAL.
         */
        @Override
        protected Integer doInBackground(Void... params) {
            // refresh at most once a day
            if (DefaultPreferenceUtil.getLong(SuperSecurity.this, "live_update_date", 0L)
                    + SettingPreferenceValue.CHECK_LIVEUPDATE_INTERVAL < System.currentTimeMillis()) {
                LoggerFactory.logger.error(getClass(), "live update in backgroud");

                try {
                    List<VirusItem> virus = SecurityTransport.INSTANCE.getVirusItems();
                    if (virus != null) {
                        APPCacheManager.INSTANCE.updateVirusList(virus);
                    }

                    List<String> whitelists = SecurityTransport.INSTANCE.getWhiteList();
                    if (whitelists != null) {
                        APPCacheManager.INSTANCE.updateWhiteList(whitelists);
                    }

                    // Written only after both lists are fetched, so a SecurityException leaves the
                    // old date and the next launch tries again.
                    DefaultPreferenceUtil.setLong(SuperSecurity.this, "live_update_date",
                            System.currentTimeMillis());

                } catch (com.galmera.rpc.security.exception.SecurityException e) {
                    LoggerFactory.logger.error(getClass(), e);
                }
            }
            return null;
        }
    }
}
