/*
 * Keeps the stored app table in step with package installs and removals, and can scan each newly
 * installed app and post a notification with the result. onReceive initialises DBHelper and
 * AppManager first, then reads the package name from the intent's data URI. A removal deletes the
 * stored row. An add or install builds a SuperAppInfo from the package manager and the package
 * file, scans it when real-time monitoring is on (true by default), and then stores it. Both paths
 * flag AppManager as changed, and the scan checks trust, then the virus list, then permission
 * risk, with the first match deciding the message.
 */
package com.galmera.security2.background;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;

import com.galmera.logger.LoggerFactory;
import com.galmera.security2.R;
import com.galmera.security2.constant.SettingPreferenceKey;
import com.galmera.security2.data.SuperAppInfo;
import com.galmera.security2.db.APPCacheManager;
import com.galmera.security2.db.ApplicationDBHelper;
import com.galmera.security2.db.DBHelper;
import com.galmera.security2.scanner.application.AppInfoUtil;
import com.galmera.security2.scanner.application.AppManager;
import com.galmera.security2.scanner.application.ApplicationScanner;
import com.galmera.security2.util.SecurityUtil;
import com.galmera.util.Pair;
import com.galmera.util.StringUtil;
import com.galmera.util.preference.DefaultPreferenceUtil;

import java.io.File;

public class PackageChangeReceiver extends BroadcastReceiver {

    /**
     * Compared with intent.getAction(); any other action only initialises the helpers and reads
     * the package name.
     */
    private static final String PACKAGE_ADDED_ACTION = "android.intent.action.PACKAGE_ADDED";
    private static final String PACKAGE_REMOVED_ACTION = "android.intent.action.PACKAGE_REMOVED";
    private static final String PACKAGE_INSTALL_ACTION = "android.intent.action.PACKAGE_INSTALL";

    @Override
    public void onReceive(Context context, Intent intent) {
        DBHelper.init(context);
        AppManager.init(context);
        String action = intent.getAction();
        Uri packageURI = intent.getData();
        // Package broadcasts carry a URI such as package:com.example.app, whose scheme-specific
        // part is the bare name com.example.app.
        String packageName = packageURI.getEncodedSchemeSpecificPart();
        LoggerFactory.logger.error(getClass(), "PackageChangeReceiver", packageName, action);
        if (PACKAGE_REMOVED_ACTION.equals(action)) {
            ApplicationDBHelper.deleteAppInfo(packageName);
            AppManager.setChange(true);
        } else if (PACKAGE_ADDED_ACTION.equals(action) || PACKAGE_INSTALL_ACTION.equals(action)) {
            final PackageManager packageManager = context.getPackageManager();
            final SuperAppInfo item = buildAppInfo(packageManager, packageName);
            // A null item means the package could not be resolved or its file is absent; nothing
            // is scanned or stored then.
            if (item != null) {
                boolean isRealTimeScan = DefaultPreferenceUtil.getBoolean(context,
                    SettingPreferenceKey.REAL_TIME_MONITORING, true);
                if (isRealTimeScan) {
                    // The scan runs before addAppInfo, so the stored item includes any permission
                    // data that getAppPermissions wrote into it.
                    scan(context, packageManager, packageName, item);
                }
                // The item is stored even when monitoring is off; only the scan and the
                // notification are skipped.
                ApplicationDBHelper.addAppInfo(item);
                AppManager.setChange(true);
            }
        }
    }

    private void scan(Context ctx, PackageManager packageManager, String packageName, SuperAppInfo item) {
        LoggerFactory.logger.error(getClass(), "Scanning");
        final String message;
        final Intent intent;
        // Trust is checked first, so a trusted package that is also on the virus list is reported
        // as scanned successfully.
        if (APPCacheManager.INSTANCE.isTrustApp(packageName)) {
            message = StringUtil.format(ctx.getString(R.string.scanned_successfully),
                    item.name);
            // A clean result gets an intent with no target, unlike the uninstall and details
            // intents of the other two cases.
            intent = new Intent();
        } else if (APPCacheManager.INSTANCE.isVirus(packageName)) {
            LoggerFactory.logger.error(getClass(), "Malware found!");
            message = StringUtil.format(ctx.getString(R.string.malware_application), item.name);
            intent = SecurityUtil.getUninstallAppIntent(packageName);
        } else {
            // Fills the item's permission data in place, and isHighRisk reads that data right
            // after.
            ApplicationScanner.getAppPermissions(packageManager, packageName, item);
            if (item.isHighRisk()) {
                LoggerFactory.logger.error(getClass(), "High risk app found!");
                message = StringUtil.format(ctx.getString(R.string.high_risk_application), item.name);
                intent = SecurityUtil.getAppViewDetailsIntent(packageName);
            } else {
                message = StringUtil.format(ctx.getString(R.string.scanned_successfully), item.name);
                intent = new Intent();
            }
        }
        showNotification(ctx, intent, message);
    }

    /**
     * Public and static so other code can post messages through it; the fixed id means each new
     * message replaces the previous one.
     */
    public static final void showNotification(Context ctx, Intent intent, String message) {
        final NotificationManager notificationManager = (NotificationManager) ctx
                .getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager != null) {
            final Notification notification = new Notification(R.drawable.icon,
                    message, System.currentTimeMillis());
            // AUTO_CANCEL clears the notification when it is tapped, and INSISTENT repeats its
            // alert until the user responds.
            notification.flags = Notification.FLAG_AUTO_CANCEL | Notification.FLAG_INSISTENT;
            // NEW_TASK is required to start an activity from a non-activity context such as a
            // broadcast receiver.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);

            // FLAG_CANCEL_CURRENT with request code 0 replaces any earlier pending intent, so a
            // tap uses the newest intent.
            PendingIntent contentIntent = PendingIntent.getActivity(ctx, 0, intent,
                    PendingIntent.FLAG_CANCEL_CURRENT);

            notification.setLatestEventInfo(ctx, ctx.getString(R.string.app_name), message,
                    contentIntent);
            notificationManager.notify(987123, notification);
        }
    }


    private SuperAppInfo buildAppInfo(PackageManager manager, String packageName) {
        ApplicationInfo applicationInfo;
        try {
            applicationInfo = manager.getApplicationInfo(packageName, 0);
        } catch (PackageManager.NameNotFoundException e) {
            LoggerFactory.logger.error(getClass(), "NameNotFoundException:", packageName);
            return null;
        }

        final SuperAppInfo item;
        // The package's file on disk supplies the size and modification time; if it does not
        // exist, null is returned even though the package resolved.
        File file = AppInfoUtil.getFileByPackageName(packageName);
        if (!file.exists()) {
            return null;
        } else {
            item = new SuperAppInfo();

            item.packageName = packageName;
            item.name = manager.getApplicationLabel(applicationInfo).toString();
            // Size keeps the pair's numeric key, and the text joins key and unit, so a pair (3,
            // "MB") gives size 3 and "3MB".
            Pair<Long, String> pair = AppInfoUtil.getSizeString(file.length());
            item.size = pair.key;
            item.sizewithUnit = pair.key + pair.value;

            item.lastModified = file.lastModified();
            item.date = AppInfoUtil.getDateString(item.lastModified);

            item.bitmap = AppInfoUtil.drawableToBitmap(manager.getApplicationIcon(applicationInfo));
        }
        return item;
    }
}
