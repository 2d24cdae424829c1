/*
 * Exercises the virus scan through Scan and TrustAppList under Robolectric. setUp starts
 * SecurityServiceStub with one virus and one white-listed package and points the shared transport
 * at it. It also holds AsyncTask work on _background, reopens the database helpers, reloads
 * APPCacheManager's lists and registers the permission definitions. Tests install packages and
 * write settings, then call scan(), which opens Scan, waits until its button reads Cancel and runs
 * the queued background work. idle() then delivers the results, and rows(), look(), tapChild() and
 * pickMenuItem() read and drive the result list and its dialogs.
 */
package com.galmera.security2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PermissionInfo;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.Button;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.galmera.rpc.config.SuperSecurityConfig;
import com.galmera.rpc.security.model.VirusItem;
import com.galmera.rpc.security.security.SecurityTransport;
import com.galmera.rpc.stub.SecurityServiceStub;
import com.galmera.security2.data.ScanSummeryInfo;
import com.galmera.security2.data.SuperAppInfo;
import com.galmera.security2.db.APPCacheManager;
import com.galmera.security2.db.ApplicationDBHelper;
import com.galmera.security2.db.DBHelper;
import com.galmera.security2.db.SecurityDBHelper;
import com.galmera.security2.scanner.application.ApplicationScanner;
import com.galmera.security2.scanner.settings.SettingScanner;
import com.galmera.util.preference.DefaultPreferenceUtil;

/**
 * The virus scan (Scan, TrustAppList). The phone's parts come from the test: apps installed in the
 * package manager with their requested permissions and an apk in /data/app, the system's permission
 * definitions, the three system settings; the virus and white lists from the security service stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class ScanTest {
	/**
	 * These three permissions put an app in different groups in the scans below: SMS in high risk,
	 * GPS in medium risk and INTERNET in low risk.
	 */
	private static final String SMS = "android.permission.READ_SMS";
	private static final String GPS = "android.permission.ACCESS_FINE_LOCATION";
	private static final String NET = "android.permission.INTERNET";
	/** Each permission the system defines and the flag it sets (getter order of flags()), -1 for none. */
	private static final Object[][] PERMISSION_FLAGS = { { "android.permission.RECEIVE_BOOT_COMPLETED", 0 },
			{ "android.permission.BROADCAST_SMS", 1 }, { SMS, 1 }, { "android.permission.RECEIVE_SMS", 1 },
			{ "android.permission.RECEIVE_MMS", 1 }, { "android.permission.SEND_SMS", 1 }, { "android.permission.WRITE_SMS", 1 },
			{ "android.permission.CALL_PHONE", 2 }, { "android.permission.CALL_PRIVILEGED", 2 },
			{ "android.permission.PROCESS_OUTGOING_CALLS", 2 }, { "android.permission.READ_CONTACTS", 3 },
			{ "android.permission.WRITE_CONTACTS", 3 }, { GPS, 4 }, { "android.permission.ACCESS_NETWORK_STATE", 5 },
			{ "android.permission.ACCESS_WIFI_STATE", 5 }, { "android.permission.CHANGE_NETWORK_STATE", 5 },
			{ "android.permission.CHANGE_WIFI_STATE", 5 }, { NET, 5 }, { "android.permission.WRITE_EXTERNAL_STORAGE", 6 },
			{ "android.permission.BLUETOOTH", 7 }, { "android.permission.BLUETOOTH_ADMIN", 7 }, { "android.permission.CAMERA", -1 } };

	private SecurityServiceStub _server;
	/**
	 * Holds AsyncTask work until a test calls runAll, so a scan runs at a point the test chooses.
	 */
	private final PausedExecutorService _background = new PausedExecutorService();
	/**
	 * Apk files made in /data/app, deleted after each test.
	 */
	private final List<File> _apks = new ArrayList<File>();

	@Before
	public void setUp() throws Exception {
		_server = new SecurityServiceStub(Arrays.asList(new VirusItem("com.example.c.virus", "Sends SMS to paid numbers", new Date())),
				Arrays.asList("com.example.c.white"));
		// The service URL property is set before the new SuperSecurityConfig is built and handed
		// to the shared transport.
		System.setProperty(SuperSecurityConfig.SERVICE_URL_PROPERTY, _server.start());
		SecurityTransport.INSTANCE.setConfig(new SuperSecurityConfig());
		ShadowPausedAsyncTask.overrideExecutor(_background);
		// The database helpers keep their connection in static fields, which outlive a test's app.
		for (Class<?> helper : new Class<?>[] { ApplicationDBHelper.class, SecurityDBHelper.class,
				Class.forName("com.galmera.security2.db.PrivateMediaDBHelper") }) {
			// Each helper's static _db is closed and cleared so that DBHelper.init opens it
			// against this test's application.
			Field db = helper.getDeclaredField("_db");
			db.setAccessible(true);
			if (db.get(null) != null) {
				((SQLiteDatabase) db.get(null)).close();
			}
			db.set(null, null);
		}
		DBHelper.init(RuntimeEnvironment.getApplication());
		// Reloads the cached virus, trust and white lists from the newly opened databases, so no
		// entries carry over between tests.
		APPCacheManager.INSTANCE.requeryVirus();
		APPCacheManager.INSTANCE.requeryTrustApps();
		APPCacheManager.INSTANCE.requeryWhiteListApps();
		// Only permissions registered here count as defined; eachPermissionSetsItsFlag relies on
		// an unregistered one being passed over.
		for (Object[] permission : PERMISSION_FLAGS) {
			PermissionInfo info = new PermissionInfo();
			info.name = (String) permission[0];
			shadowOf(packageManager()).addPermissionInfo(info);
		}
	}

	@After
	public void tearDown() {
		_server.stop();
		for (File apk : _apks) {
			apk.delete();
		}
	}

	@Test
	public void firstScanGroupsTheAppsAndSettings() throws Exception {
		// Eight apps: one on the server's virus list, one white-listed, one system app, one
		// without an apk, and four ordinary ones.
		install("com.example.c.virus", false, true, SMS);
		install("com.example.c.sms", false, true, SMS);
		install("com.example.c.gps", false, true, GPS);
		install("com.example.c.net", false, true, NET);
		install("com.example.c.plain", false, true);
		install("com.example.c.white", false, true, SMS);
		install("com.example.c.system", true, true, SMS);
		install("com.example.c.noapk", false, false, SMS);
		// end_button_behavior 0, install_non_market_apps 1 and mock_location 1 make all three
		// settings risky, as eachRiskySettingHasItsCode maps them.
		putSettings("0", "1", "1");

		SuperSecurity main = Robolectric.buildActivity(SuperSecurity.class).setup().get();
		// On the first run SuperSecurity starts Scan, and scan() takes that intent.
		Scan scan = scan(shadowOf(main).getNextStartedActivity());
		ProgressBar progress = (ProgressBar) scan.findViewById(R.id.scan_progress_bar);
		TextView status = (TextView) scan.findViewById(R.id.status);
		assertEquals(View.VISIBLE, progress.getVisibility());
		// After two main-looper tasks the status reads scanning applications and progress stands
		// at 1.
		shadowOf(Looper.getMainLooper()).runOneTask();
		shadowOf(Looper.getMainLooper()).runOneTask();
		assertEquals(scan.getString(R.string.scanning_applications), status.getText().toString());
		assertEquals(1, progress.getProgress());
		// The maximum is one step per installed application plus three for the settings.
		assertEquals(packageManager().getInstalledApplications(0).size() + 3, progress.getMax());
		idle();

		assertEquals(scan.getString(R.string.scan_summary_malware), status.getText().toString());
		assertEquals(scan.getResources().getColor(R.color.dangerous), status.getCurrentTextColor());
		assertEquals(View.INVISIBLE, progress.getVisibility());
		assertEquals(scan.getString(R.string.start_scan), ((Button) scan.findViewById(R.id.start_scan)).getText().toString());
		// Only the malware and settings rows show a description. The white-listed, system and
		// apk-less apps and the plain app with no risky permission appear in no group.
		assertEquals("Malware (1)[virus: Sends SMS to paid numbers] High risk (1)[sms] Medium risk (1)[gps] Low risk (1)[net]"
				+ " Risky settings (3)" + setting(scan, 1) + setting(scan, 2) + setting(scan, 3), rows(scan));
		// For each group, the name colour and icon: malware is dangerous, high risk is suspicious,
		// medium and low use the safe colour with the low-risk icon, and settings are suspicious.
		int[][] looks = { { R.color.dangerous, R.drawable.dangerous }, { R.color.suspision, R.drawable.suspision },
				{ R.color.safe, R.drawable.low_risk }, { R.color.safe, R.drawable.low_risk }, { R.color.suspision, R.drawable.suspision } };
		for (int g = 0; g < looks.length; g++) {
			assertArrayEquals(new int[] { scan.getResources().getColor(looks[g][0]), looks[g][1] }, look(scan, g));
		}
		List<String> stored = new ArrayList<String>();
		// The stored app list keeps install order but holds five apps: plain is stored though not
		// shown, while the white-listed, system and apk-less apps are left out.
		for (SuperAppInfo app : ApplicationDBHelper.fetchAllAppInfo()) {
			stored.add(app.packageName);
		}
		assertEquals(Arrays.asList("com.example.c.virus", "com.example.c.sms", "com.example.c.gps", "com.example.c.net",
				"com.example.c.plain"), stored);
		// The first scan also shows the result notice dialog.
		assertEquals(scan.getString(R.string.scan_result_notice),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
	}

	@Test
	public void laterScanReadsTheStoredAppList() throws Exception {
		install("com.example.c.sms", false, true, SMS);
		// scan(null) builds Scan without an intent; on the first run the virus list update starts
		// the scan itself.
		scan(null);
		idle();
		AlertDialog firstNotice = ShadowAlertDialog.getLatestAlertDialog();
		// Not seen by a scan of the stored list: a new app, and the stored app's apk being gone.
		install("com.example.c.gps", false, true, GPS);
		// This deletes the sms app's apk, the first one made in this test.
		_apks.get(0).delete();
		// Turning the notice off means the later scan should show no new dialog.
		DefaultPreferenceUtil.setBoolean(RuntimeEnvironment.getApplication(), "scan_result_notice", false);

		Scan later = scan(null);
		idle();
		// The later scan shows only the stored sms app, although its apk is gone and gps is
		// installed. No setting was written, so none is counted.
		assertEquals("Malware (0) High risk (1)[sms] Medium risk (0) Low risk (0) Risky settings (0)", rows(later));
		TextView status = (TextView) later.findViewById(R.id.status);
		assertEquals(later.getString(R.string.scan_summary_high_risk), status.getText().toString());
		assertEquals(later.getResources().getColor(R.color.suspision), status.getCurrentTextColor());
		// The same dialog object is still the latest, so the later scan showed no notice.
		assertSame(firstNotice, ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void resultRowMenusAndSettingsPages() throws Exception {
		install("com.example.c.sms", false, true, SMS);
		install("com.example.c.gps", false, true, GPS);
		putSettings("0", "1", "1");
		Scan scan = scan(null);
		idle();

		// Group 1, row 0 is the sms app; its menu lists five actions, which are picked below by
		// index.
		tapChild(scan, 1, 0);
		ListView menu = ShadowAlertDialog.getLatestAlertDialog().getListView();
		List<String> labels = new ArrayList<String>();
		for (int i = 0; i < menu.getAdapter().getCount(); i++) {
			labels.add(menu.getAdapter().getItem(i).toString());
		}
		assertEquals(Arrays.asList("View details", "Uninstall", "Report as malware", "Trust this application", "View trust list"), labels);
		pickMenuItem(0);
		Intent detail = shadowOf(scan).getNextStartedActivity();
		// View details opens the platform's InstalledAppDetails with the app's package URI.
		assertEquals("com.android.settings.InstalledAppDetails", detail.getComponent().getClassName());
		assertEquals("package:com.example.c.sms", detail.getDataString());
		tapChild(scan, 1, 0);
		pickMenuItem(1);
		Intent uninstall = shadowOf(scan).getNextStartedActivity();
		assertEquals(Intent.ACTION_DELETE + " package:com.example.c.sms", uninstall.getAction() + " " + uninstall.getDataString());
		tapChild(scan, 1, 0);
		pickMenuItem(4);
		assertEquals(TrustAppList.class.getName(), shadowOf(scan).getNextStartedActivity().getComponent().getClassName());
		tapChild(scan, 1, 0);
		// Trusting the app shows a toast, and the app is left out of the next scan below.
		pickMenuItem(3);
		assertEquals(scan.getString(R.string.add_to_trust_desc), ShadowToast.getTextOfLatestToast());

		// Settings rows: row 0 starts nothing, row 1 opens application settings and row 2
		// development settings.
		tapChild(scan, 4, 0);
		assertNull(shadowOf(scan).getNextStartedActivity());
		tapChild(scan, 4, 1);
		assertEquals("com.android.settings.ApplicationSettings", shadowOf(scan).getNextStartedActivity().getComponent().getClassName());
		tapChild(scan, 4, 2);
		assertEquals("com.android.settings.DevelopmentSettings", shadowOf(scan).getNextStartedActivity().getComponent().getClassName());

		// The trusted app is left out of the next scan; middle risk alone reads as safe.
		Scan next = scan(null);
		idle();
		assertTrue(rows(next).startsWith("Malware (0) High risk (0) Medium risk (1)[gps] Low risk (0)"));
		// With no malware and no high-risk app, the medium group shows a black name and the safe
		// icon, and the status reads safe.
		assertArrayEquals(new int[] { Color.BLACK, R.drawable.safe }, look(next, 1));
		TextView status = (TextView) next.findViewById(R.id.status);
		assertEquals(next.getString(R.string.scan_end_safe), status.getText().toString());
		assertEquals(next.getResources().getColor(R.color.safe), status.getCurrentTextColor());
	}

	@Test
	public void trustListShowsAddedAppsAndDeletes() throws Exception {
		List<SuperAppInfo> apps = new ArrayList<SuperAppInfo>();
		// Three stored apps, of which only sms and gps are trusted, so the list shows those two in
		// that order.
		for (String name : new String[] { "security2", "sms", "gps" }) {
			SuperAppInfo app = new SuperAppInfo();
			app.packageName = (name.equals("security2") ? "com.galmera." : "com.example.c.") + name;
			app.name = name;
			// Each app gets a bitmap, which its row shows as the icon.
			app.bitmap = Bitmap.createBitmap(36, 36, Bitmap.Config.ARGB_8888);
			apps.add(app);
		}
		ApplicationDBHelper.resetAppInfo(apps);
		APPCacheManager.INSTANCE.addTrustApp("com.example.c.sms");
		APPCacheManager.INSTANCE.addTrustApp("com.example.c.gps");

		TrustAppList trust = Robolectric.buildActivity(TrustAppList.class).setup().get();
		idle();
		ListView list = trust.getListView();
		assertEquals(2, list.getChildCount());
		assertEquals("sms", ((TextView) list.getChildAt(0).findViewById(R.id.app_name)).getText().toString());
		assertEquals("gps", ((TextView) list.getChildAt(1).findViewById(R.id.app_name)).getText().toString());
		assertNotNull(((ImageView) list.getChildAt(0).findViewById(R.id.app_icon)).getDrawable());

		// Tapping a row opens a menu whose item 0 is Delete; deleting removes sms from the
		// adapter, the trust cache and the database.
		list.performItemClick(list.getChildAt(0), 0, 0);
		idle();
		assertEquals(trust.getString(R.string.delete), ShadowAlertDialog.getLatestAlertDialog().getListView().getAdapter().getItem(0).toString());
		pickMenuItem(0);
		assertEquals(1, list.getAdapter().getCount());
		assertEquals("gps", ((SuperAppInfo) list.getAdapter().getItem(0)).name);
		assertFalse(APPCacheManager.INSTANCE.isTrustApp("com.example.c.sms"));
		assertFalse(SecurityDBHelper.isTrustAppExist("com.example.c.sms"));
	}

	@Test
	public void cancelWhileScanningClosesTheScreen() throws Exception {
		DefaultPreferenceUtil.setBoolean(RuntimeEnvironment.getApplication(), "is_first_run", false);
		// Not a first run, so Scan waits for Start. The background work stays paused, so the scan
		// is still running when Cancel is tapped, and that tap closes Scan.
		Scan scan = Robolectric.buildActivity(Scan.class).setup().get();
		Button start = (Button) scan.findViewById(R.id.start_scan);
		start.performClick();
		assertEquals(scan.getString(R.string.cancel), start.getText().toString());
		start.performClick();
		assertTrue(scan.isFinishing());
	}

	@Test
	public void eachPermissionSetsItsFlag() throws Exception {
		// Each package requests one undefined permission plus one permission from the table;
		// exactly that permission's flag must be set, or none for CAMERA.
		for (int i = 0; i < PERMISSION_FLAGS.length; i++) {
			// A permission the system does not define is passed over.
			install("com.example.c.perm" + i, false, false, "com.example.c.permission.UNDEFINED", (String) PERMISSION_FLAGS[i][0]);
			SuperAppInfo app = new SuperAppInfo();
			ApplicationScanner.getAppPermissions(packageManager(), "com.example.c.perm" + i, app);
			// Flags in getter order: boot, SMS, call, contacts, GPS, network, SD card, Bluetooth.
			boolean[] expected = new boolean[8];
			if ((Integer) PERMISSION_FLAGS[i][1] >= 0) {
				expected[(Integer) PERMISSION_FLAGS[i][1]] = true;
			}
			assertArrayEquals((String) PERMISSION_FLAGS[i][0], expected, new boolean[] { app.isBootStartUp(), app.isAccessSMS(),
					app.isAccessCall(), app.isAccessContact(), app.isAccessGPS(), app.isAccessNetwork(), app.isAccessSDCard(),
					app.isAccessBlueTooth() });
		}
	}

	@Test
	public void eachRiskySettingHasItsCode() throws Exception {
		DefaultPreferenceUtil.setBoolean(RuntimeEnvironment.getApplication(), "is_first_run", false);
		Scan scan = Robolectric.buildActivity(Scan.class).setup().get();
		// The first three rows each make one setting risky, giving codes 1, 2 and 3; for example,
		// row 1 (1, 1, 0) must yield [2]. The last row makes none risky and yields an empty list.
		String[][] values = { { "0", "2", "2" }, { "1", "1", "0" }, { "1", "0", "1" }, { "2", "0", "0" } };
		for (int i = 0; i < values.length; i++) {
			putSettings(values[i]);
			assertEquals(i < 3 ? Arrays.asList(i + 1) : Arrays.asList(), SettingScanner.scanSettings(scan, new ScanSummeryInfo()));
		}
	}

	private static PackageManager packageManager() {
		return RuntimeEnvironment.getApplication().getPackageManager();
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Installs an app labelled with its last name part, and makes its apk in /data/app when asked. */
	private void install(String packageName, boolean system, boolean apk, String... permissions) throws Exception {
		PackageInfo info = new PackageInfo();
		info.packageName = packageName;
		info.requestedPermissions = permissions;
		info.applicationInfo = new ApplicationInfo();
		info.applicationInfo.packageName = packageName;
		// The label is the part after the last dot, so com.example.c.sms shows as sms in the
		// result rows.
		info.applicationInfo.nonLocalizedLabel = packageName.substring(packageName.lastIndexOf('.') + 1);
		// FLAG_SYSTEM marks the system app, which the first scan leaves out.
		info.applicationInfo.flags = system ? ApplicationInfo.FLAG_SYSTEM : 0;
		shadowOf(packageManager()).installPackage(info);
		if (apk) {
			File file = new File("/data/app/" + packageName + ".apk");
			file.getParentFile().mkdirs();
			file.createNewFile();
			_apks.add(file);
		}
	}

	/**
	 * Values are given in the order end_button_behavior, install_non_market_apps, mock_location,
	 * and exactly three are required.
	 */
	private static void putSettings(String... endButtonNonMarketMockLocation) {
		ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
		String[] names = { "end_button_behavior", "install_non_market_apps", "mock_location" };
		for (int i = 0; i < names.length; i++) {
			Settings.System.putString(resolver, names[i], endButtonNonMarketMockLocation[i]);
		}
	}

	/**
	 * Opens Scan (on the first run the virus list update starts the scan, later the Start button
	 * does) and runs the scan in the background; its messages then wait on the main looper.
	 */
	private Scan scan(Intent intent) throws Exception {
		final Scan scan = Robolectric.buildActivity(Scan.class, intent).setup().get();
		final Button start = (Button) scan.findViewById(R.id.start_scan);
		// Scan's own _isFirstRun field decides whether Start must be pressed.
		if (!scan._isFirstRun) {
			start.performClick();
		}
		// Polls until the button reads Cancel, idling the main looper between tries so the
		// first-run update can reach that point, up to 2000 tries of 10 ms.
		Callable<Boolean> started = () -> start.getText().toString().equals(scan.getString(R.string.cancel));
		for (int i = 0; i < 2000 && !started.call(); i++) {
			Thread.sleep(10);
			idle();
		}
		assertTrue(started.call());
		// Runs the paused background scan; its results wait on the main looper until the caller
		// idles it.
		_background.runAll();
		return scan;
	}

	/** The result list as shown: each group's name, then its rows as [title: description shown]. */
	private static String rows(Scan scan) {
		ExpandableListAdapter list = scan.getExpandableListAdapter();
		StringBuilder shown = new StringBuilder();
		for (int g = 0; g < list.getGroupCount(); g++) {
			// Group names are joined by spaces, and a row's description is added after a colon
			// only when visible, so rows without one show just the title.
			shown.append(g > 0 ? " " : "").append(((TextView) list.getGroupView(g, false, null, null).findViewById(R.id.name)).getText());
			for (int c = 0; c < list.getChildrenCount(g); c++) {
				View row = list.getChildView(g, c, false, null, null);
				TextView desc = (TextView) row.findViewById(R.id.desc);
				shown.append('[').append(((TextView) row.findViewById(R.id.title)).getText())
						.append(desc.getVisibility() == View.VISIBLE ? ": " + desc.getText() : "").append(']');
			}
		}
		return shown.toString();
	}

	private static String setting(Scan scan, int code) {
		int[][] texts = { { R.string.risk_settings_1, R.string.risk_settings_desc_1 },
				{ R.string.risk_settings_2, R.string.risk_settings_desc_2 }, { R.string.risk_settings_3, R.string.risk_settings_desc_3 } };
		// Codes 1 to 3 pick a title and description pair; code 1 gives risk_settings_1 and
		// risk_settings_desc_1.
		return "[" + scan.getString(texts[code - 1][0]) + ": " + scan.getString(texts[code - 1][1]) + "]";
	}

	/** A group row's name colour and status icon. */
	private static int[] look(Scan scan, int group) {
		View row = scan.getExpandableListAdapter().getGroupView(group, false, null, null);
		return new int[] { ((TextView) row.findViewById(R.id.name)).getCurrentTextColor(),
				shadowOf(((ImageView) row.findViewById(R.id.status_icon)).getDrawable()).getCreatedFromResId() };
	}

	/** Taps a row of the result list; a row's menu opens as the latest dialog. */
	private static void tapChild(Scan scan, int group, int child) {
		ExpandableListView list = scan.getExpandableListView();
		// The group is expanded and the child selected so its view is laid out; its flat position
		// minus the first visible position gives its index among the list's child views.
		list.expandGroup(group);
		list.setSelectedChild(group, child, true);
		idle();
		int flat = list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(group, child));
		list.performItemClick(list.getChildAt(flat - list.getFirstVisiblePosition()), flat, 0);
		idle();
	}

	private static void pickMenuItem(int index) {
		// Clicks an item of the latest dialog's list and idles so that its action runs.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog().getListView()).performItemClick(index);
		idle();
	}
}
