/*
 * Opens SuperSecurity after its first run and checks what each of the nine grid cells does. It
 * also covers the Settings switches and notification icon, the offer to remove the trial package,
 * and the ad banner chosen by locale. startMain turns is_first_run off and sets today's live
 * update date before building the activity, so no Scan screen or service call comes first.
 * clickGrid taps a cell and returns the activity it started, or null. clickPreference taps a
 * Settings row by key. Both run the main looper afterwards, so posted work is done before
 * assertions.
 */
package com.galmera.security2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.InputStream;
import java.util.Scanner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Looper;
import android.preference.Preference;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.galmera.security2.ad.AdMgr;
import com.galmera.security2.strongbox.StrongboxMenu;
import com.galmera.security2.util.GridMenuUtil;
import com.galmera.util.preference.DefaultPreferenceUtil;

/**
 * The main menu's jobs after the first run: the grid, feedback, help, about, settings, the trial
 * edition check and the ads.
 */
@RunWith(RobolectricTestRunner.class)
public class MainMenuTest {
	private final Application _app = RuntimeEnvironment.getApplication();

	/** SuperSecurity after the first run, with today's live update done (no service call). */
	private SuperSecurity startMain() {
		DefaultPreferenceUtil.setBoolean(_app, "is_first_run", false);
		DefaultPreferenceUtil.setLong(_app, "live_update_date", System.currentTimeMillis());
		SuperSecurity main = Robolectric.buildActivity(SuperSecurity.class).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		return main;
	}

	private static Intent clickGrid(SuperSecurity main, int position) {
		GridView grid = (GridView) main.findViewById(R.id.grid_menu);
		// Passes the laid-out child as the item view, so a listener that reads the view gets a
		// real cell.
		grid.performItemClick(grid.getChildAt(position), position, position);
		shadowOf(Looper.getMainLooper()).idle();
		// Null when the click started no activity.
		return shadowOf(main).getNextStartedActivity();
	}

	private static void clickPreference(Settings settings, String key) {
		ListView list = settings.getListView();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			// Rows are Preference objects; a key that matches no row leaves the screen unchanged.
			if (key.equals(((Preference) list.getAdapter().getItem(i)).getKey())) {
				list.performItemClick(null, i, i);
			}
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void gridOpensEachScreen() {
		SuperSecurity main = startMain();
		// The title joins app_name and version with one space.
		assertEquals(main.getString(R.string.app_name) + " " + main.getString(R.string.version),
				((TextView) main.findViewById(R.id.title)).getText().toString());
		// Cells 0 to 5 start these screens in this order; cells 6 to 8 are checked in their own
		// tests.
		Class<?>[] screens = { MissingDevice.class, TaskManager.class, Scan.class, AppList.class,
				StrongboxMenu.class, Settings.class };
		for (int i = 0; i < screens.length; i++) {
			assertEquals(screens[i].getName(), clickGrid(main, i).getComponent().getClassName());
		}
	}

	@Test
	public void feedbackWritesAMail() {
		SuperSecurity main = startMain();
		// Cell 6 wraps an ACTION_SEND mail in a chooser, which is read back through EXTRA_INTENT.
		Intent chooser = clickGrid(main, 6);
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertArrayEquals(new String[] { "feedback@example.com" }, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
		assertTrue(mail.getStringExtra(Intent.EXTRA_SUBJECT).endsWith("] Feedback"));
		// The body must hold the feedback_info text followed by the OS version, device model and
		// app version, each on its own line.
		assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains(main.getString(R.string.feedback_info)
				+ "\nOS version: " + Build.VERSION.RELEASE + "\nDevice model: " + Build.MODEL
				+ "\nSW version: " + main.getString(R.string.version) + "\n"));
	}

	@Test
	public void helpShowsTheLanguagePageOrTheFallback() throws Exception {
		SuperSecurity main = startMain();
		// Cell 7 opens a dialog rather than an activity, so the returned intent is ignored.
		clickGrid(main, 7);
		AlertDialog help = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(main.getString(R.string.help), shadowOf(help).getTitle().toString());
		WebView web = (WebView) shadowOf(help).getView();
		assertEquals("file:///android_asset/help-en.html", shadowOf(web).getLastLoadedUrl());
		// A load error on the language page makes the client fall back to help.html.
		shadowOf(web).getWebViewClient().onReceivedError(web, WebViewClient.ERROR_FILE_NOT_FOUND, "",
				"file:///android_asset/help-en.html");
		assertEquals("file:///android_asset/help.html", shadowOf(web).getLastLoadedUrl());
		int[] names = GridMenuUtil.getMainMenuNameResArray(main);
		for (String page : new String[] { "help-en.html", "help.html" }) {
			try (InputStream in = main.getAssets().open(page)) {
				// The \A delimiter makes next() return the whole stream as one token.
				String text = new Scanner(in, "UTF-8").useDelimiter("\\A").next();
				// Both pages must mention the names of the first six grid cells.
				for (int i = 0; i < 6; i++) {
					assertTrue(page + " " + i, text.contains(main.getString(names[i])));
				}
			}
		}
	}

	@Test
	public void aboutListsProductsAndOpensTheMarket() {
		// Cell 8 opens About, which is then built here from that same intent.
		Intent open = clickGrid(startMain(), 8);
		assertEquals(About.class.getName(), open.getComponent().getClassName());
		About about = Robolectric.buildActivity(About.class, open).setup().get();
		assertEquals(about.getString(R.string.app_name) + " " + about.getString(R.string.version),
				about.getTitle().toString());
		ListView list = (ListView) about.findViewById(R.id.product_list_view);
		assertEquals(1, list.getAdapter().getCount());
		View row = list.getAdapter().getView(0, null, list);
		assertEquals(R.drawable.logo_spc,
				shadowOf(((ImageView) row.findViewById(R.id.product_logo)).getDrawable()).getCreatedFromResId());
		assertEquals(about.getString(R.string.spc_title), ((TextView) row.findViewById(R.id.product_title)).getText().toString());
		assertEquals(about.getString(R.string.spc_detail), ((TextView) row.findViewById(R.id.product_description)).getText().toString());
		// Tapping the product row opens a market search by the package name in spc_package.
		list.performItemClick(row, 0, 0);
		Intent market = shadowOf(about).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, market.getAction());
		assertEquals(Uri.parse("market://search?q=pname:" + about.getString(R.string.spc_package)), market.getData());
		about.findViewById(R.id.ok).performClick();
		assertTrue(about.isFinishing());
	}

	@Test
	public void settingsSwitchesAndNotificationIcon() {
		NotificationManager nm = (NotificationManager) _app.getSystemService(Context.NOTIFICATION_SERVICE);
		Settings settings = Robolectric.buildActivity(Settings.class).setup().get();
		shadowOf(Looper.getMainLooper()).idle();

		// The first click turns the switch on and posts notification 5612, whose tap opens
		// SuperSecurity; the second click cancels it.
		clickPreference(settings, "show_on_notification_bar");
		Notification icon = shadowOf(nm).getNotification(5612);
		assertEquals(SuperSecurity.class.getName(),
				shadowOf(icon.contentIntent).getSavedIntent().getComponent().getClassName());
		clickPreference(settings, "show_on_notification_bar");
		assertNull(shadowOf(nm).getNotification(5612));

		clickPreference(settings, "real_time_monitoring");
		clickPreference(settings, "scan_result_notice");
		// Read with true as the fallback, so false proves each click stored the switch as off.
		assertFalse(DefaultPreferenceUtil.getBoolean(_app, "real_time_monitoring", true));
		assertFalse(DefaultPreferenceUtil.getBoolean(_app, "scan_result_notice", true));

		// This row opens TrustAppList instead of toggling a value.
		clickPreference(settings, "trust_app_list");
		assertEquals(TrustAppList.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());

		// the stored choice is applied when the app starts
		DefaultPreferenceUtil.setBoolean(_app, "show_on_notification_bar", true);
		// Starting the app with the stored choice on posts the icon without visiting Settings.
		startMain();
		assertNotNull(shadowOf(nm).getNotification(5612));
	}

	@Test
	public void trialEditionIsOfferedForUninstall() {
		startMain();
		// Without the trial package, no dialog appears on start.
		assertNull(ShadowAlertDialog.getLatestAlertDialog());

		PackageInfo trial = new PackageInfo();
		trial.packageName = "com.galmera.security";
		// Once the trial package is installed, the next start shows trial_version_message, and
		// confirming starts ACTION_DELETE for that package.
		shadowOf(_app.getPackageManager()).installPackage(trial);
		SuperSecurity main = startMain();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(main.getString(R.string.trial_version_message), shadowOf(dialog).getMessage().toString());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Intent delete = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_DELETE, delete.getAction());
		assertEquals(Uri.parse("package:com.galmera.security"), delete.getData());
	}

	@Test
	public void adBannerFollowsTheLocaleCountry() {
		// Qualifiers set the locale for activities built afterwards; zh-rCN selects one AdView
		// class and en-rUS the other.
		RuntimeEnvironment.setQualifiers("zh-rCN");
		ViewGroup ad = (ViewGroup) startMain().findViewById(R.id.all_ad);
		// The banner is the only child added to all_ad.
		assertEquals(1, ad.getChildCount());
		assertTrue(ad.getChildAt(0) instanceof com.madhouse.android.ads.AdView);
		// a screen without all_ad gets no banner in either branch
		About about = Robolectric.buildActivity(About.class).setup().get();
		// Called once per locale, so both branches run against a screen that has no all_ad.
		AdMgr.initAd(about);

		RuntimeEnvironment.setQualifiers("en-rUS");
		ad = (ViewGroup) startMain().findViewById(R.id.all_ad);
		assertEquals(1, ad.getChildCount());
		assertTrue(ad.getChildAt(0) instanceof com.google.ads.AdView);
		AdMgr.initAd(about);
	}
}
