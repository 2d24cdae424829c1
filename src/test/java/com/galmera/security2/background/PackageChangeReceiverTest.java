/*
 * Exercises the package-added receiver through broadcasts from the InstalledApps rule. Each
 * broadcast may store the app in the database and post one notification, whose ticker text and
 * open intent show which outcome the scan gave. Packages that match more than one rule show the
 * order of the checks. The real-time monitoring preference and two skipped packages decide whether
 * anything is stored or shown.
 */
package com.galmera.security2.background;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import java.util.Arrays;
import java.util.Date;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PermissionInfo;

import com.galmera.rpc.security.model.VirusItem;
import com.galmera.security2.InstalledApps;
import com.galmera.security2.R;
import com.galmera.security2.constant.SettingPreferenceKey;
import com.galmera.security2.db.APPCacheManager;
import com.galmera.security2.db.ApplicationDBHelper;
import com.galmera.security2.db.DBHelper;
import com.galmera.util.preference.DefaultPreferenceUtil;

/** The package broadcasts' rules: the scan's three outcomes, monitoring off, and what is skipped. */
@RunWith(RobolectricTestRunner.class)
public class PackageChangeReceiverTest {
	@Rule
	public final InstalledApps _apps = new InstalledApps();
	private final Application _app = RuntimeEnvironment.getApplication();

	/** Broadcasts PACKAGE_ADDED and returns the notification it posted, or null. */
	private Notification added(String pkg) {
		InstalledApps.broadcast(Intent.ACTION_PACKAGE_ADDED, pkg);
		NotificationManager manager = (NotificationManager) _app.getSystemService(Context.NOTIFICATION_SERVICE);
		// Reads the notification under id 987123; cancelAll then clears it, so the next call
		// returns null when nothing new was posted.
		Notification posted = shadowOf(manager).getNotification(987123);
		manager.cancelAll();
		return posted;
	}

	private void assertNotice(String pkg, int text, String label, String action, String data) {
		Notification posted = added(pkg);
		// The ticker is the outcome's string with the app label filled in.
		assertEquals(_app.getString(text, label), posted.tickerText.toString());
		Intent open = shadowOf(posted.contentIntent).getSavedIntent();
		assertEquals(action, open.getAction());
		assertEquals(data, open.getDataString());
		// Whatever the outcome, the app is stored.
		assertNotNull(ApplicationDBHelper.fetchAppInfoByPackageName(pkg));
	}

	@Test
	public void trustedComesBeforeTheVirusListAndTheVirusListBeforePermissions() throws Exception {
		DBHelper.init(_app);
		// trusted is both trusted and on the virus list; virus is on the list and also asks for
		// READ_SMS.
		APPCacheManager.INSTANCE.addTrustApp("com.example.d.trusted");
		APPCacheManager.INSTANCE.updateVirusList(Arrays.asList(new VirusItem("com.example.d.trusted", "", new Date()),
				new VirusItem("com.example.d.virus", "", new Date())));
		PermissionInfo sms = new PermissionInfo();
		sms.name = Manifest.permission.READ_SMS;
		// Registers READ_SMS with the package manager so the permission can be looked up.
		shadowOf(_app.getPackageManager()).addPermissionInfo(sms);
		for (String name : new String[] { "trusted", "virus", "sms" }) {
			_apps.install("com.example.d." + name, name, 1, "2023-01-05", 0, Manifest.permission.READ_SMS);
		}
		// Trust wins over the virus list: a plain success notice with no action to open.
		assertNotice("com.example.d.trusted", R.string.scanned_successfully, "trusted", null, null);
		// The virus list wins over the risky permission: the notice opens uninstall for the
		// package.
		assertNotice("com.example.d.virus", R.string.malware_application, "virus", Intent.ACTION_DELETE,
				"package:com.example.d.virus");
		// Only the permission matches: the notice opens a view of the package URI.
		assertNotice("com.example.d.sms", R.string.high_risk_application, "sms", Intent.ACTION_VIEW,
				"package:com.example.d.sms");
	}

	@Test
	public void monitoringOffStoresWithoutNoticeAndAMissingPackageOrApkStoresNothing() throws Exception {
		_apps.install("com.example.d.quiet", "Quiet", 1, "2023-01-05", 0);
		_apps.install("com.example.d.noapk", "NoApk", 0, null, 0);
		DefaultPreferenceUtil.setBoolean(_app, SettingPreferenceKey.REAL_TIME_MONITORING, false);
		// With monitoring off, nothing is posted, but the app is still stored.
		assertNull(added("com.example.d.quiet"));
		assertNotNull(ApplicationDBHelper.fetchAppInfoByPackageName("com.example.d.quiet"));
		DefaultPreferenceUtil.setBoolean(_app, SettingPreferenceKey.REAL_TIME_MONITORING, true);
		// A package installed as noapk and one never installed: neither posts nor stores anything.
		for (String pkg : new String[] { "com.example.d.noapk", "com.example.d.notinstalled" }) {
			assertNull(added(pkg));
			assertNull(ApplicationDBHelper.fetchAppInfoByPackageName(pkg));
		}
	}
}
