/*
 * Drives the missing-device screens under Robolectric and checks their views, their toasts and the
 * default preferences "set_pin" and "set_unlock_pin". Each test builds MissingDevice, PINList or
 * SetPIN with setup() and hands it the intent that the previous screen started, read from that
 * screen's shadow. State passes between screens only through those preferences and those started
 * intents. A test that needs stored PINs therefore writes them before building the activity. In
 * the lock-now chain, awaitStarted polls each step because the next start may not have happened by
 * the time setup() returns.
 */
package com.galmera.security2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.preference.PreferenceScreen;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.galmera.util.preference.DefaultPreferenceUtil;

/** Missing device: its preferences, the PIN list and SetPIN, and Lock now. */
@RunWith(RobolectricTestRunner.class)
public class MissingDeviceTest {
	/**
	 * The test application, whose default preferences the tests write and read through
	 * DefaultPreferenceUtil.
	 */
	private final Context _ctx = RuntimeEnvironment.getApplication();

	@Test
	public void showsPreferencesLockNowAndThePreviewTip() {
		// With no PIN stored, the screen lists exactly three preferences in this order, shows Lock
		// now and hides the preview tip.
		MissingDevice md = Robolectric.buildActivity(MissingDevice.class).setup().get();
		PreferenceScreen prefs = md.getPreferenceScreen();
		assertEquals(3, prefs.getPreferenceCount());
		assertEquals("set_pin", prefs.getPreference(0).getKey());
		assertEquals("screen_message", prefs.getPreference(1).getKey());
		assertEquals("alert_when_locked", prefs.getPreference(2).getKey());
		assertEquals(View.VISIBLE, md.findViewById(R.id.lock_now).getVisibility());
		assertEquals(View.GONE, md.findViewById(R.id.tips_preview).getVisibility());

		// After each preference change a fresh MissingDevice is built, so the tip's visibility is
		// checked as it is set during setup.
		DefaultPreferenceUtil.setString(_ctx, "set_pin", "1111");
		md = Robolectric.buildActivity(MissingDevice.class).setup().get();
		assertEquals(View.VISIBLE, md.findViewById(R.id.tips_preview).getVisibility());
		// Once the preview has been clicked after an update, the tip stays hidden even though a
		// lock PIN is stored.
		DefaultPreferenceUtil.setBoolean(_ctx, "click_preview_after_update", true);
		md = Robolectric.buildActivity(MissingDevice.class).setup().get();
		assertEquals(View.GONE, md.findViewById(R.id.tips_preview).getVisibility());
	}

	@Test
	public void firstSetupStoresBothPINsAndMailsThem() {
		MissingDevice md = Robolectric.buildActivity(MissingDevice.class).setup().get();
		ListView list = md.getListView();
		// Row 0 is set_pin, and clicking it starts PINList; that intent is then used to build a
		// PINList.
		list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
		PINList pinList = Robolectric.buildActivity(PINList.class, shadowOf(md).getNextStartedActivity()).setup().get();
		// With no PINs stored, PINList finishes at once and forwards to SetPIN in TYPE_INIT mode,
		// the first-setup flow.
		assertTrue(pinList.isFinishing());
		Intent setup = shadowOf(pinList).getNextStartedActivity();
		assertEquals(SetPIN.TYPE_INIT, setup.getIntExtra(SetPIN.TYPE, -1));

		SetPIN setPIN = Robolectric.buildActivity(SetPIN.class, setup).setup().get();
		// First setup has no current PIN to check, so that field is hidden and the first step sets
		// the lock PIN.
		assertEquals(View.GONE, setPIN.findViewById(R.id.current_pin).getVisibility());
		assertEquals(setPIN.getString(R.string.lock_pin_title), text(setPIN, R.id.title));
		// The current-PIN field stays empty; after the matching pair, the same SetPIN moves to the
		// unlock-PIN step, with a new title and visible tips.
		enter(setPIN, "", "1111", "1111");
		assertEquals(setPIN.getString(R.string.unlock_pin_title), text(setPIN, R.id.title));
		assertEquals(View.VISIBLE, setPIN.findViewById(R.id.tips).getVisibility());
		enter(setPIN, "", "2222", "2222");

		// Both PINs are stored, a success toast shows and SetPIN finishes only after the second
		// step.
		assertEquals("1111", DefaultPreferenceUtil.getString(_ctx, "set_pin", ""));
		assertEquals("2222", DefaultPreferenceUtil.getString(_ctx, "set_unlock_pin", ""));
		assertEquals(setPIN.getString(R.string.set_pin_successful), ShadowToast.getTextOfLatestToast());
		// The mail is the Intent carried as EXTRA_INTENT of the started intent; with lock 1111 and
		// unlock 2222 its text must be exactly "Lock:1111\nUnlock: 2222".
		Intent mail = shadowOf(setPIN).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertEquals("Lock:1111\nUnlock: 2222", mail.getStringExtra(Intent.EXTRA_TEXT));
		assertTrue(setPIN.isFinishing());
	}

	@Test
	public void storedPINsAreChangedFromTheirRows() {
		// With both PINs stored, PINList stays open and lists two rows: 0 for the lock PIN and 1
		// for the unlock PIN.
		DefaultPreferenceUtil.setString(_ctx, "set_pin", "1111");
		DefaultPreferenceUtil.setString(_ctx, "set_unlock_pin", "2222");
		PINList pinList = Robolectric.buildActivity(PINList.class).setup().get();
		ListView list = pinList.getListView();
		assertEquals(2, list.getAdapter().getCount());
		View row = list.getAdapter().getView(1, null, list);
		assertEquals(pinList.getString(R.string.unlock_pin), ((TextView) row.findViewById(R.id.title)).getText().toString());
		// Each row starts SetPIN with its own type; started intents are consumed in order, so row
		// 1's intent is read before row 0 is clicked.
		list.performItemClick(row, 1, 1);
		Intent change = shadowOf(pinList).getNextStartedActivity();
		assertEquals(SetPIN.TYPE_UNLOCK_PIN, change.getIntExtra(SetPIN.TYPE, -1));
		list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
		assertEquals(SetPIN.TYPE_LOCK_PIN, shadowOf(pinList).getNextStartedActivity().getIntExtra(SetPIN.TYPE, -1));

		// Changing a stored PIN needs the current one, so its field is shown; the mail then
		// carries only the new PIN, and the lock PIN is left as it was.
		SetPIN setPIN = Robolectric.buildActivity(SetPIN.class, change).setup().get();
		assertEquals(View.VISIBLE, setPIN.findViewById(R.id.current_pin).getVisibility());
		enter(setPIN, "2222", "3333", "3333");
		assertEquals("3333", DefaultPreferenceUtil.getString(_ctx, "set_unlock_pin", ""));
		assertEquals("1111", DefaultPreferenceUtil.getString(_ctx, "set_pin", ""));
		Intent mail = shadowOf(setPIN).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("3333", mail.getStringExtra(Intent.EXTRA_TEXT));
		assertTrue(setPIN.isFinishing());
	}

	@Test
	public void setPINRefusesWrongCurrentEmptyAndMismatchedPINs() {
		DefaultPreferenceUtil.setString(_ctx, "set_pin", "1111");
		// All three refused entries run on one SetPIN, because each refusal only shows a toast and
		// leaves the activity open.
		SetPIN setPIN = Robolectric.buildActivity(SetPIN.class,
				new Intent(_ctx, SetPIN.class).putExtra(SetPIN.TYPE, SetPIN.TYPE_LOCK_PIN)).setup().get();
		// The checks are wrong current PIN, then empty new PIN, then new and confirm not matching.
		enter(setPIN, "9999", "3333", "3333");
		assertEquals(setPIN.getString(R.string.current_pin_incorrect), ShadowToast.getTextOfLatestToast());
		enter(setPIN, "1111", "", "");
		assertEquals(setPIN.getString(R.string.new_pin_empty), ShadowToast.getTextOfLatestToast());
		enter(setPIN, "1111", "3333", "4444");
		assertEquals(setPIN.getString(R.string.pin_do_not_match), ShadowToast.getTextOfLatestToast());
		// None of the refused attempts stored a PIN, started a mail or finished SetPIN.
		assertEquals("1111", DefaultPreferenceUtil.getString(_ctx, "set_pin", ""));
		assertNull(shadowOf(setPIN).getNextStartedActivity());
		assertFalse(setPIN.isFinishing());

		// Cancelling the first setup warns that it is unfinished and closes SetPIN.
		setPIN = Robolectric.buildActivity(SetPIN.class,
				new Intent(_ctx, SetPIN.class).putExtra(SetPIN.TYPE, SetPIN.TYPE_INIT)).setup().get();
		setPIN.findViewById(R.id.cancel_button).performClick();
		assertEquals(setPIN.getString(R.string.setting_not_finished), ShadowToast.getTextOfLatestToast());
		assertTrue(setPIN.isFinishing());
	}

	@Test
	public void lockNowNeedsAnUnlockPINThenRunsTheChainToTheLockScreen() throws Exception {
		MissingDevice md = Robolectric.buildActivity(MissingDevice.class).setup().get();
		// While no unlock PIN is stored, Lock now only shows a toast and starts nothing.
		md.findViewById(R.id.lock_now).performClick();
		assertEquals(md.getString(R.string.should_set_pin), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(md).getNextStartedActivity());

		// The same MissingDevice is clicked again, so the unlock PIN is read at click time and the
		// click now starts AlertSDK8.
		DefaultPreferenceUtil.setString(_ctx, "set_unlock_pin", "2222");
		md.findViewById(R.id.lock_now).performClick();
		Intent next = shadowOf(md).getNextStartedActivity();
		assertEquals(AlertSDK8.class.getName(), next.getComponent().getClassName());
		AlertSDK8 alert = Robolectric.buildActivity(AlertSDK8.class, next).setup().get();
		// Next on the alert shows the prepare toast and starts the chain Recent1 to Recent8.
		alert.findViewById(R.id.next).performClick();
		assertEquals(md.getString(R.string.prepare_lock), ShadowToast.getTextOfLatestToast());
		Activity step = alert;
		// Each step must have enabled the component it starts and must finish during its own
		// setup; the next step is built from the intent it started.
		for (int i = 1; i <= 8; i++) {
			next = awaitStarted(step);
			assertEquals("com.galmera.security2.recent.Recent" + i, next.getComponent().getClassName());
			assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
					_ctx.getPackageManager().getComponentEnabledSetting(next.getComponent()));
			step = Robolectric.buildActivity((Class<? extends Activity>) Class.forName(next.getComponent().getClassName()), next).setup().get();
			assertTrue(step.isFinishing());
		}
		// The last Recent step starts a home intent, which the package manager now resolves to
		// LockScreen.
		Intent home = shadowOf(step).getNextStartedActivity();
		assertTrue(home.hasCategory(Intent.CATEGORY_HOME));
		assertEquals(LockScreen.class.getName(), _ctx.getPackageManager().resolveActivity(home, 0).activityInfo.name);
	}

	/**
	 * Polls the activity's started intents every 10 ms up to 500 times, about 5 seconds, and fails
	 * if none arrives; getNextStartedActivity consumes the intent it returns.
	 */
	private static Intent awaitStarted(Activity activity) throws InterruptedException {
		for (int i = 0; i < 500; i++) {
			Intent next = shadowOf(activity).getNextStartedActivity();
			if (next != null) {
				return next;
			}
			Thread.sleep(10);
		}
		throw new AssertionError("nothing started");
	}

	/** Types the three PIN fields and presses OK (Next in the first setup step). */
	private static void enter(SetPIN setPIN, String current, String newPIN, String confirm) {
		((EditText) setPIN.findViewById(R.id.current_pin)).setText(current);
		((EditText) setPIN.findViewById(R.id.new_pin)).setText(newPIN);
		((EditText) setPIN.findViewById(R.id.confirm_new_pin)).setText(confirm);
		// On the first setup step this is the button labelled Next; the tests press it the same
		// way in every mode.
		setPIN.findViewById(R.id.ok_button).performClick();
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}
}
