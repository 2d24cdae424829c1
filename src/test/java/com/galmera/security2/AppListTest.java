/*
 * Drives AppList through Robolectric with the three apps from setUp. It checks the one-time load,
 * the stored list, the filter, sorting, uninstall, reload, launch, the failure path and package
 * broadcasts. AsyncTask work goes to a paused executor, so each test chooses when the background
 * load runs (_bg.runAll) and when its results reach the screen (idle on the main looper). The load
 * helper does both and taps Go, which leaves the list shown in the stored sort order. In the setUp
 * data, Alpha is the largest and oldest, Beta the smallest and newest, and Gamma in the middle on
 * both.
 */
package com.galmera.security2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.galmera.rpc.config.SuperSecurityConfig;
import com.galmera.rpc.feedback.FeedbackRpcRequest;
import com.galmera.rpc.security.model.VirusItem;
import com.galmera.rpc.stub.SecurityServiceStub;
import com.galmera.security2.data.SuperAppInfo;
import com.galmera.security2.db.ApplicationDBHelper;
import com.galmera.security2.scanner.application.PreferenceMgr;

/** The software manager (AppList) with apps installed in Robolectric's package manager and apks in /data/app. */
@RunWith(RobolectricTestRunner.class)
public class AppListTest {
	/**
	 * Installs apps in the package manager and deletes their apk files after each test.
	 */
	@Rule
	public final InstalledApps _apps = new InstalledApps();
	/**
	 * Holds every AsyncTask's background work until runAll, so the progress screen can be checked
	 * before any app is read.
	 */
	private final PausedExecutorService _bg = new PausedExecutorService();
	private final ShadowPackageManager _pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());

	@Before
	public void setUp() throws Exception {
		// Must come before open(), because the activity starts its load task while it is being set
		// up.
		ShadowPausedAsyncTask.overrideExecutor(_bg);
		_apps.install("com.example.d.alpha", "Alpha", 3, "2020-01-05", 0);
		_apps.install("com.example.d.beta", "Beta", 1, "2022-01-05", 0);
		_apps.install("com.example.d.gamma", "Gamma", 2, "2021-01-05", 0);
	}

	/**
	 * Runs everything posted to the main looper, such as progress updates and onPostExecute.
	 */
	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the background load, then taps Go. */
	private void load(AppList list) {
		_bg.runAll();
		idle();
		// Tapped only after the background work and its main-thread results have run, so the
		// stored apps exist when the list is built.
		list.findViewById(R.id.go).performClick();
	}

	private static List<String> names(AppList list) {
		ListView view = (ListView) list.findViewById(R.id.app_list);
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < view.getAdapter().getCount(); i++) {
			// Builds each row from the adapter instead of reading laid-out children, so rows off
			// screen count too and the order is the adapter's.
			names.add(((TextView) view.getAdapter().getView(i, null, view).findViewById(R.id.app_name)).getText().toString());
		}
		return names;
	}

	private static AppList open() {
		return Robolectric.buildActivity(AppList.class).setup().get();
	}

	@Test
	public void firstOpenStoresTheAppsWithApksThenLaterOpensShowThemAtOnce() throws Exception {
		// NoApk gets no apk file (kb 0) and System carries FLAG_SYSTEM; neither may end up stored.
		_apps.install("com.example.d.noapk", "NoApk", 0, null, 0);
		_apps.install("com.example.d.system", "System", 2, "2021-01-05", ApplicationInfo.FLAG_SYSTEM);
		// Counts every package the package manager reports, including ones not installed here; the
		// bar's maximum must equal this count.
		int installed = RuntimeEnvironment.getApplication().getPackageManager().getInstalledApplications(0).size();
		AppList list = open();
		ProgressBar bar = (ProgressBar) list.findViewById(R.id.progress_bar);
		// Before runAll the task has done nothing, so the progress layout shows and the list is
		// hidden.
		assertEquals(View.VISIBLE, list.findViewById(R.id.progress_layout).getVisibility());
		assertEquals(View.GONE, list.findViewById(R.id.app_list).getVisibility());
		_bg.runAll();
		idle();
		// Every installed package advances the bar, including the ones that are not stored.
		assertEquals(installed, bar.getMax());
		assertEquals(installed, bar.getProgress());
		SuperAppInfo alpha = ApplicationDBHelper.fetchAppInfoByPackageName("com.example.d.alpha");
		assertEquals("Alpha", alpha.name);
		assertEquals("2020-01-05", alpha.date);
		// Size is in kilobytes as passed to install, and the date is the apk's last-changed day.
		assertEquals(3, alpha.size);
		assertNotNull(alpha.bitmap);
		assertNull(ApplicationDBHelper.fetchAppInfoByPackageName("com.example.d.noapk"));
		assertNull(ApplicationDBHelper.fetchAppInfoByPackageName("com.example.d.system"));
		list.findViewById(R.id.go).performClick();
		// Reverse name order, the sort index 1 applying while nothing is stored.
		assertEquals(Arrays.asList("Gamma", "Beta", "Alpha"), names(list));

		// A second open finds the stored apps, skips the progress screen and shows the list
		// without runAll or Go.
		AppList later = open();
		assertEquals(View.GONE, later.findViewById(R.id.progress_layout).getVisibility());
		assertEquals(Arrays.asList("Gamma", "Beta", "Alpha"), names(later));
	}

	@Test
	public void filterKeepsNamesContainingTheTextAndClearShowsAll() throws Exception {
		AppList list = open();
		load(list);
		EditText filter = (EditText) list.findViewById(R.id.name_filter);
		// Only Gamma contains "mm"; the list follows the text change once the main looper runs.
		filter.setText("mm");
		idle();
		assertEquals(Arrays.asList("Gamma"), names(list));
		list.findViewById(R.id.clear).performClick();
		idle();
		assertEquals("", filter.getText().toString());
		assertEquals(Arrays.asList("Gamma", "Beta", "Alpha"), names(list));
	}

	@Test
	public void sortOffersSixOrdersPreselectsTheStoredOneAndReorders() throws Exception {
		AppList list = open();
		load(list);
		// With the setUp sizes and days, indexes 0 and 1 sort by name up and down, 2 and 3 by size
		// up and down, and 4 and 5 by day up and down. For example, sizes Beta 1, Gamma 2 and
		// Alpha 3 give index 2 as Beta, Gamma, Alpha.
		List<List<String>> orders = Arrays.asList(
				Arrays.asList("Alpha", "Beta", "Gamma"), Arrays.asList("Gamma", "Beta", "Alpha"),
				Arrays.asList("Beta", "Gamma", "Alpha"), Arrays.asList("Alpha", "Gamma", "Beta"),
				Arrays.asList("Alpha", "Gamma", "Beta"), Arrays.asList("Beta", "Gamma", "Alpha"));
		int stored = 1;
		// Visits every index once and ends on 1. Each pass checks that the previous choice is the
		// one preselected now.
		for (int index : new int[] { 0, 2, 3, 4, 5, 1 }) {
			list.findViewById(R.id.sort).performClick();
			AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
			assertEquals(6, shadowOf(dialog).getItems().length);
			assertEquals(list.getString(R.string.sort_by_size_ascending), shadowOf(dialog).getItems()[2].toString());
			assertEquals(stored, dialog.getListView().getCheckedItemPosition());
			shadowOf(dialog).clickOnItem(index);
			assertEquals(orders.get(index), names(list));
			// The choice is stored through PreferenceMgr, which is where the next dialog's
			// preselection comes from.
			assertEquals(index, new PreferenceMgr(list).getSortIndex());
			stored = index;
		}
	}

	@Test
	public void uninstallOpensTheDeleteScreenForEachCheckedAppInTurn() throws Exception {
		AppList list = open();
		load(list);
		// With nothing checked, uninstall only shows a toast and starts nothing.
		list.findViewById(R.id.uninstall).performClick();
		assertEquals(list.getString(R.string.not_select), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(list).getNextStartedActivity());

		ListView view = (ListView) list.findViewById(R.id.app_list);
		// Rows 0 and 2 in the default order are Gamma and Alpha.
		view.performItemClick(null, 0, 0);
		view.performItemClick(null, 2, 0);
		list.findViewById(R.id.uninstall).performClick();
		HashSet<String> deleted = new HashSet<String>();
		// Each delete screen is read and answered as canceled before the next one is read; a set
		// is used because the order of the two apps is not checked.
		for (int i = 0; i < 2; i++) {
			Intent delete = shadowOf(list).getNextStartedActivityForResult().intent;
			assertEquals(Intent.ACTION_DELETE, delete.getAction());
			deleted.add(delete.getData().toString());
			shadowOf(list).receiveResult(delete, Activity.RESULT_CANCELED, null);
		}
		assertEquals(new HashSet<String>(Arrays.asList("package:com.example.d.gamma", "package:com.example.d.alpha")), deleted);
		// After both answers, no further delete screen is waiting.
		assertNull(shadowOf(list).getNextStartedActivityForResult());
	}

	@Test
	public void reloadConfirmsThenRunsTheOneTimeScreenAgain() throws Exception {
		AppList list = open();
		load(list);
		// Delta is installed after the first load, so only a reload can store it.
		_apps.install("com.example.d.delta", "Delta", 1, "2023-01-05", 0);
		list.findViewById(R.id.reload).performClick();
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(list.getString(R.string.confirm_reload), shadowOf(confirm).getMessage().toString());
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		ProgressBar bar = (ProgressBar) list.findViewById(R.id.progress_bar);
		assertEquals(View.VISIBLE, list.findViewById(R.id.progress_layout).getVisibility());
		assertEquals(0, bar.getProgress());
		// Runs only the background work; the progress messages it posted wait on the main looper
		// until they are run one by one below.
		_bg.runAll();
		// the start message, then the first app's: the bar counts again from 0
		shadowOf(Looper.getMainLooper()).runOneTask();
		shadowOf(Looper.getMainLooper()).runOneTask();
		assertEquals(1, bar.getProgress());
		idle();
		list.findViewById(R.id.go).performClick();
		// Delta now sits between Gamma and Beta in the reverse name order.
		assertEquals(Arrays.asList("Gamma", "Delta", "Beta", "Alpha"), names(list));
	}

	@Test
	public void launchStartsTheAppsLaunchIntentOnlyWhenItHasOne() throws Exception {
		ComponentName main = new ComponentName("com.example.d.alpha", "com.example.d.alpha.Main");
		// Gives Alpha a MAIN/LAUNCHER activity, which makes it the only app with a launch intent.
		_pm.addActivityIfNotPresent(main);
		IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
		launcher.addCategory(Intent.CATEGORY_LAUNCHER);
		_pm.addIntentFilterForActivity(main, launcher);
		AppList list = open();
		load(list);
		ListView view = (ListView) list.findViewById(R.id.app_list);
		idle();
		// Children 1 and 2 are Beta and Alpha in the default order; Beta has no launch intent, so
		// choosing Launch on it starts nothing.
		for (int row : new int[] { 1, 2 }) {
			view.getChildAt(row).performLongClick();
			AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
			assertEquals(list.getString(R.string.launch), menu.getListView().getAdapter().getItem(0).toString());
			shadowOf(menu).clickOnItem(0);
		}
		Intent started = shadowOf(list).getNextStartedActivity();
		assertEquals(main, started.getComponent());
		assertNull(shadowOf(list).getNextStartedActivity());
	}

	@Test
	public void loadingFailureShowsTheDialogAndPostsFeedback() throws Exception {
		SecurityServiceStub server = new SecurityServiceStub(new ArrayList<VirusItem>(), new ArrayList<String>());
		// Points the service property at the local server, whose getFeedback returns the feedback
		// requests it received.
		System.setProperty(SuperSecurityConfig.SERVICE_URL_PROPERTY, server.start());
		try {
			// an icon with no size of its own: drawing it into a bitmap throws
			_pm.setUnbadgedApplicationIcon("com.example.d.beta", new ColorDrawable());
			AppList list = open();
			// The failing icon makes the background load fail, which shows as the init_fail dialog
			// once the main looper runs.
			_bg.runAll();
			idle();
			AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
			assertEquals(list.getString(R.string.init_fail_title), shadowOf(dialog).getTitle().toString());
			// Confirming the dialog closes the screen, and exactly one feedback request carries
			// the failure, its text starting with the exception's class name.
			dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			idle();
			assertTrue(list.isFinishing());
			List<FeedbackRpcRequest> feedback = server.getFeedback();
			assertEquals(1, feedback.size());
			assertTrue(feedback.get(0).content, feedback.get(0).content.startsWith(IllegalArgumentException.class.getName()));
		} finally {
			// Cleared in finally, so neither the property nor the server outlives this test, even
			// when an assertion fails.
			System.clearProperty(SuperSecurityConfig.SERVICE_URL_PROPERTY);
			server.stop();
		}
	}

	@Test
	public void packageBroadcastsChangeTheStoredAppsAndAppListRebuildsOnResume() throws Exception {
		// The controller is kept so the same activity can be paused and resumed later.
		ActivityController<AppList> screen = Robolectric.buildActivity(AppList.class).setup();
		load(screen.get());
		_apps.install("com.example.d.delta", "Delta", 1, "2023-01-05", 0);
		Application app = RuntimeEnvironment.getApplication();
		// Delivered straight to the manifest receivers; the added app is scanned and notification
		// 987123 names it by label.
		InstalledApps.broadcast(Intent.ACTION_PACKAGE_ADDED, "com.example.d.delta");
		Notification notice = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
				.getNotification(987123);
		assertEquals(app.getString(R.string.scanned_successfully, "Delta"), notice.tickerText.toString());
		// Pausing then resuming makes AppList rebuild its list from the stored apps, which now
		// include Delta.
		screen.pause().resume();
		assertEquals(Arrays.asList("Gamma", "Delta", "Beta", "Alpha"), names(screen.get()));
		// Removing Beta drops it from the stored apps, which the next resume shows.
		InstalledApps.broadcast(Intent.ACTION_PACKAGE_REMOVED, "com.example.d.beta");
		screen.pause().resume();
		assertEquals(Arrays.asList("Gamma", "Delta", "Alpha"), names(screen.get()));
	}
}
