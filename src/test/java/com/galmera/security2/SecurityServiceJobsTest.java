/*
 * Drives the app's server-facing jobs end to end through Robolectric. Each test starts
 * SecurityServiceStub with one listed virus and one white-listed package, points SecurityTransport
 * at it and empties the cached lists. It then works a screen and checks toasts, dialogs, the
 * database and preferences. Background work runs in two ways, and the helpers match each:
 * AsyncTask work queues on a PausedExecutorService until runAll, while plain worker threads are
 * found by comparing against a thread snapshot taken before the click and are joined in
 * finishWorkers. The server's refuse and stop calls turn later requests into error replies or
 * refused connections, which exercises the failure paths.
 */
package com.galmera.security2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import com.galmera.rpc.config.SuperSecurityConfig;
import com.galmera.rpc.feedback.FeedbackRpcRequest;
import com.galmera.rpc.security.exception.SecurityException;
import com.galmera.rpc.security.model.SuspectItem;
import com.galmera.rpc.security.model.VirusItem;
import com.galmera.rpc.security.security.SecurityTransport;
import com.galmera.rpc.stub.SecurityServiceStub;
import com.galmera.security2.data.SuperAppInfo;
import com.galmera.security2.db.APPCacheManager;
import com.galmera.security2.db.DBHelper;
import com.galmera.security2.db.SecurityDBHelper;
import com.galmera.util.DateUtil;
import com.galmera.util.preference.DefaultPreferenceUtil;

/**
 * The jobs that talk to the security service (the stand-in server on 127.0.0.1), each from its
 * screen: live update in Settings, the daily background update, the first scan's update, "report
 * as malware" and the feedback AppList sends when loading fails.
 */
@RunWith(RobolectricTestRunner.class)
public class SecurityServiceJobsTest {
	/**
	 * Fixed add time for the listed virus, so the date read back from the database can be compared
	 * for equality.
	 */
	private static final Date LISTED = new Date(1300000000000L);
	/**
	 * Replaced in every test by startServer; some tests stop it themselves so that later calls
	 * fail.
	 */
	private SecurityServiceStub _server;
	/**
	 * Apk files made by install, deleted after each test so none is left under /data/app for the
	 * next test.
	 */
	private final List<File> _apks = new ArrayList<File>();
	/**
	 * Shared singleton, so its lists carry over between tests unless startServer empties them.
	 */
	private final APPCacheManager _cache = APPCacheManager.INSTANCE;

	@Before
	public void startServer() throws Exception {
		// One virus entry and one white-listed package: what a successful update must leave in the
		// store.
		_server = new SecurityServiceStub(Arrays.asList(new VirusItem("com.example.b.bad", "Sends SMS", LISTED)),
				Arrays.asList("com.example.b.good"));
		// start yields the URL the server listens on; pointAt must run before any screen sends a
		// request.
		pointAt(_server.start());
		// a new user: the stored lists hold only what the test puts there
		DBHelper.init(RuntimeEnvironment.getApplication());
		_cache.updateVirusList(new ArrayList<VirusItem>());
		_cache.updateWhiteList(new ArrayList<String>());
	}

	@After
	public void stopServer() {
		_server.stop();
		for (File apk : _apks) {
			apk.delete();
		}
	}

	@Test
	public void settingsLiveUpdateReplacesTheStoredLists() throws Exception {
		Settings settings = Robolectric.buildActivity(Settings.class).setup().get();
		// The old entries are stored after the screen is up; the update must remove them, not just
		// add beside them.
		storeOldLists();
		// Snapshot taken before the click, so finishWorkers joins only the threads the click
		// starts.
		Set<Thread> before = threads();
		clickLiveUpdate(settings);
		finishWorkers(before);

		Dialog progress = ShadowDialog.getLatestDialog();
		// The latest dialog must be the progress dialog, already closed once the worker is done.
		assertTrue(progress instanceof ProgressDialog && !progress.isShowing());
		assertEquals(settings.getString(R.string.live_update_success), ShadowToast.getTextOfLatestToast());
		// Exactly one row: the old entry was removed rather than kept beside the new one.
		Cursor c = SecurityDBHelper.fetchVirusItemCursor();
		assertEquals(1, c.getCount());
		c.moveToFirst();
		VirusItem stored = SecurityDBHelper.buildVirusItem(c);
		c.close();
		assertEquals("com.example.b.bad", stored.getPackageName());
		assertEquals("Sends SMS", stored.getDesc());
		// The add time survives the round trip through the database unchanged.
		assertEquals(LISTED, stored.getAddTime());
		assertTrue(_cache.isVirus("com.example.b.bad") && !_cache.isVirus("com.example.b.old"));
		assertTrue(_cache.isTrustApp("com.example.b.good") && !_cache.isTrustApp("com.example.b.oldwhite"));
		// The stored update time is read back and formatted the same way the summary shows it, so
		// the check does not depend on the clock.
		long updated = DefaultPreferenceUtil.getLong(settings, "live_update_date", 0L);
		assertEquals(settings.getString(R.string.live_update_summary) + " (" + DateUtil.getDefaultFormat(updated, false) + ")",
				settings.getPreferenceManager().findPreference("live_update").getSummary().toString());
	}

	@Test
	public void failedLiveUpdateKeepsTheStoredLists() throws Exception {
		Settings settings = Robolectric.buildActivity(Settings.class).setup().get();
		storeOldLists();
		// From here every request gets an error reply with code 7 and message busy.
		_server.refuse(7, "busy");
		try {
			// A direct call first proves the refusal reaches the client as a SecurityException
			// carrying the server's code and message.
			SecurityTransport.INSTANCE.getVirusItems();
			fail();
		} catch (SecurityException e) {
			assertEquals(7, e.getCode());
			assertTrue(e.getMessage().contains("busy"));
		}
		String networkError = settings.getString(R.string.network_error);
		Set<Thread> before = threads();
		clickLiveUpdate(settings);
		finishWorkers(before);
		assertEquals(networkError, ShadowToast.getTextOfLatestToast());
		// A stopped server gives a connection failure instead of an error reply; the screen must
		// show the same toast.
		_server.stop();
		before = threads();
		clickLiveUpdate(settings);
		finishWorkers(before);
		// Two toasts: one per failed click, and none from the direct transport call above.
		assertEquals(2, ShadowToast.shownToastCount());
		assertEquals(networkError, ShadowToast.getTextOfLatestToast());

		// Both failures leave the old lists in place and no update time stored, since 0 is the
		// default read back.
		assertTrue(_cache.isVirus("com.example.b.old") && !_cache.isVirus("com.example.b.bad"));
		assertTrue(_cache.isTrustApp("com.example.b.oldwhite") && !_cache.isTrustApp("com.example.b.good"));
		assertEquals(0L, DefaultPreferenceUtil.getLong(settings, "live_update_date", 0L));
	}

	@Test
	public void cancelledLiveUpdateShowsNoToast() throws Exception {
		// Listens on a free loopback port and never answers, so the live update's request stays in
		// flight.
		ServerSocket silent = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
		pointAt("http://127.0.0.1:" + silent.getLocalPort() + "/rpc");
		Settings settings = Robolectric.buildActivity(Settings.class).setup().get();
		Set<Thread> before = threads();
		clickLiveUpdate(settings);
		// Blocks until the worker has connected, so the cancel below happens while the request is
		// open.
		Socket call = silent.accept();
		AlertDialog progress = (AlertDialog) ShadowDialog.getLatestDialog();
		// The progress dialog's negative button cancels the job.
		progress.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(progress.isShowing());
		// Closing the socket ends the worker's pending call so finishWorkers can join it; the
		// failure it then meets must show no toast, since the job was cancelled.
		call.close();
		silent.close();
		finishWorkers(before);
		assertNull(ShadowToast.getLatestToast());
	}

	@Test
	public void laterStartUpdatesOnceADay() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		// Not a first run, so start-up takes the daily update path rather than the first scan.
		DefaultPreferenceUtil.setBoolean(app, "is_first_run", false);
		// One day (86400000 ms) plus one minute ago, so the last update is just over a day old and
		// a new one is due.
		long dayAgo = System.currentTimeMillis() - 86400000L - 60000L;
		DefaultPreferenceUtil.setLong(app, "live_update_date", dayAgo);
		// Installed before the activity starts, so its AsyncTask work waits for runAll.
		PausedExecutorService bg = background();
		Robolectric.buildActivity(SuperSecurity.class).setup();
		bg.runAll();
		long updated = DefaultPreferenceUtil.getLong(app, "live_update_date", 0L);
		assertTrue(updated > dayAgo);
		assertTrue(_cache.isVirus("com.example.b.bad") && _cache.isTrustApp("com.example.b.good"));

		// Emptied again to see whether the second start updates; the stored date is now recent, so
		// it must not.
		_cache.updateVirusList(new ArrayList<VirusItem>());
		Robolectric.buildActivity(SuperSecurity.class).setup();
		bg.runAll();
		assertFalse(_cache.isVirus("com.example.b.bad"));
		assertEquals(updated, DefaultPreferenceUtil.getLong(app, "live_update_date", 0L));
	}

	@Test
	public void firstScanSeesTheUpdatedVirusList() throws Exception {
		install("com.example.b.bad", null);
		// The lists were emptied in startServer, so the package is found as malware only if the
		// first run's update fetched the server's list before scanning.
		Scan scan = firstScan();
		ExpandableListView list = scan.getExpandableListView();
		// Group 0 holds the malware found: just the one package.
		assertEquals(1, list.getExpandableListAdapter().getChildrenCount(0));
		assertEquals("com.example.b.bad", ((SuperAppInfo) list.getExpandableListAdapter().getChild(0, 0)).packageName);
		assertEquals(scan.getString(R.string.scan_summary_malware), ((TextView) scan.findViewById(R.id.status)).getText().toString());
	}

	@Test
	public void reportAsMalwareSendsTheSuspectItem() throws Exception {
		install("com.example.b.bad", null);
		TelephonyManager phone = (TelephonyManager) RuntimeEnvironment.getApplication().getSystemService(Context.TELEPHONY_SERVICE);
		// The device id set here is what the report must carry as its IMEI.
		shadowOf(phone).setDeviceId("356938035643809");
		Scan scan = firstScan();
		// Taken before the report, so the item's date must be no earlier than this.
		long start = System.currentTimeMillis();
		reportFirstMalware(scan, "It sends SMS");
		assertEquals(scan.getString(R.string.report_success), ShadowToast.getTextOfLatestToast());
		SuspectItem item = _server.getSuspectItems().get(0);
		assertEquals("com.example.b.bad", item.getPackageName());
		assertEquals("It sends SMS", item.getReason());
		assertEquals("en", item.getLanguage());
		assertEquals("356938035643809", item.getImei());
		assertTrue(item.getDate().getTime() >= start);

		// With the server down, the second report fails: the toast changes and the server still
		// holds only the first item.
		_server.stop();
		reportFirstMalware(scan, "Again");
		assertEquals(scan.getString(R.string.network_error), ShadowToast.getTextOfLatestToast());
		assertEquals(1, _server.getSuspectItems().size());
	}

	@Test
	public void appListLoadFailureSendsFeedback() throws Exception {
		// an icon without a size: drawing it for the list throws
		install("com.example.b.broken", new ColorDrawable(Color.GREEN));
		PausedExecutorService bg = background();
		AppList appList = Robolectric.buildActivity(AppList.class).setup().get();
		// runAll runs the list's loading task, where the icon fails; idle then shows the failure
		// dialog on the UI thread.
		bg.runAll();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(appList.getString(R.string.init_fail_title), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
		// The load failure is also sent to the server as feedback under the app name aam.
		FeedbackRpcRequest sent = _server.getFeedback().get(0);
		assertEquals("aam", sent.app);
		// The content starts with the exception's class name and ends with the OS version, device
		// model and app version, joined by ,,, separators.
		assertTrue(sent.content.startsWith(IllegalArgumentException.class.getName()));
		assertTrue(sent.content.endsWith(",,,OS version: " + Build.VERSION.RELEASE + ",,,Device model: " + Build.MODEL
				+ ",,,SW version: " + appList.getString(R.string.version)));

		// a send that fails is logged, not thrown
		_server.refuse(3, "full");
		FeedbackRpcRequest.postFeedback("aam", "a@mail.example", "b@mail.example", "text");
		_server.stop();
		FeedbackRpcRequest.postFeedback("aam", "a@mail.example", "b@mail.example", "text");
		// Under this tag, the first entry is the refused send and the second is the connection
		// failure, so the earlier successful send logged nothing here.
		List<ShadowLog.LogItem> logged = ShadowLog.getLogsForTag("FeedbackRpcRequest");
		assertTrue(logged.get(0).msg.contains("Return code:3"));
		assertTrue(logged.get(1).msg.contains("ConnectException"));
		// Only the first, successful send was recorded; the refused one was not kept.
		assertEquals(1, _server.getFeedback().size());
	}

	/**
	 * The property is set before the config is built and handed to the shared transport, which
	 * every job below sends through.
	 */
	private static void pointAt(String url) {
		System.setProperty(SuperSecurityConfig.SERVICE_URL_PROPERTY, url);
		SecurityTransport.INSTANCE.setConfig(new SuperSecurityConfig());
	}

	/**
	 * One old virus and one old white-listed package, neither on the server's lists, so kept lists
	 * can be told from replaced ones.
	 */
	private void storeOldLists() {
		_cache.updateVirusList(Arrays.asList(new VirusItem("com.example.b.old", "Old", new Date(1000L))));
		_cache.updateWhiteList(Arrays.asList("com.example.b.oldwhite"));
	}

	/** An installed app with its apk in /data/app, where the app looks for it. */
	private void install(String packageName, Drawable icon) throws IOException {
		File apk = new File("/data/app/" + packageName + ".apk");
		apk.getParentFile().mkdirs();
		apk.createNewFile();
		_apks.add(apk);
		PackageInfo info = new PackageInfo();
		info.packageName = packageName;
		info.applicationInfo = new ApplicationInfo();
		info.applicationInfo.packageName = packageName;
		ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
		// Only when an icon is given does resource id 1 of the package resolve to that drawable;
		// otherwise the icon id stays 0.
		if (icon != null) {
			info.applicationInfo.icon = 1;
			pm.addDrawableResolution(packageName, 1, icon);
		}
		pm.installPackage(info);
	}

	private static void clickLiveUpdate(Settings settings) {
		ListView list = settings.getListView();
		// Builds the first row of the preference list through its adapter and clicks it; the live
		// update tests act on that row.
		list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
	}

	/** Scan on a first run: it updates the lists, then scans; returns it with the results shown. */
	private static Scan firstScan() throws InterruptedException {
		// Installed before the activity starts, so the scan's AsyncTask waits for runAll below.
		PausedExecutorService bg = background();
		Set<Thread> before = threads();
		Scan scan = Robolectric.buildActivity(Scan.class).setup().get();
		// The update runs first on a worker thread; runAll then runs the queued scan, and idle
		// shows its results.
		finishWorkers(before);
		bg.runAll();
		shadowOf(Looper.getMainLooper()).idle();
		// The latest dialog is dismissed so the later steps work on the result list beneath it.
		ShadowDialog.getLatestDialog().dismiss();
		return scan;
	}

	/** Scan's child-row menu on the first malware row, "report as malware", the reason, submit. */
	private static void reportFirstMalware(Scan scan, String reason) throws InterruptedException {
		ExpandableListView list = scan.getExpandableListView();
		// Expanding group 0 and laying it out makes flat position 1 the group's first child, under
		// the group row at 0.
		list.expandGroup(0);
		shadowOf(Looper.getMainLooper()).idle();
		list.performItemClick(list.getChildAt(1), 1, 0);
		ListView menu = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
		// Finds the menu item by its text rather than by a fixed index.
		for (int i = 0; i < menu.getCount(); i++) {
			if (scan.getString(R.string.report_as_malware).equals(menu.getItemAtPosition(i).toString())) {
				shadowOf(menu).performItemClick(i);
			}
		}
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		((EditText) shadowOf(dialog).getView()).setText(reason);
		Set<Thread> before = threads();
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		finishWorkers(before);
	}

	/**
	 * Routes AsyncTask work to a paused executor, so nothing runs until runAll is called on it.
	 */
	private static PausedExecutorService background() {
		PausedExecutorService bg = new PausedExecutorService();
		ShadowPausedAsyncTask.overrideExecutor(bg);
		return bg;
	}

	/**
	 * A copy, so later lookups can be compared against the threads alive at this moment.
	 */
	private static Set<Thread> threads() {
		return new HashSet<Thread>(Thread.getAllStackTraces().keySet());
	}

	/** Lets the UI start its worker threads (ProgressableTask), waits for them, then runs what they posted. */
	private static void finishWorkers(Set<Thread> before) throws InterruptedException {
		shadowOf(Looper.getMainLooper()).idle();
		for (Thread t : Thread.getAllStackTraces().keySet()) {
			// Only threads that are new since the snapshot and carry the default name of a plain
			// new Thread() are joined, so threads alive before the click are left alone.
			if (!before.contains(t) && t.getName().startsWith("Thread-")) {
				// Waits at most 10 s per thread; a thread still running after that does not fail
				// the test here.
				t.join(10000);
			}
		}
		shadowOf(Looper.getMainLooper()).idle();
	}
}
