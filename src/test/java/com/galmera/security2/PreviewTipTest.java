/*
 * Checks the tip dialog that SuperSecurity shows when it starts after the first run with a lock
 * PIN stored. The @Before step marks the run as a later one, stores the PIN and holds AsyncTask
 * work in a paused executor. start() builds SuperSecurity, checks the dialog's message and returns
 * it while it is showing. One test follows the positive button into the preview, and the other
 * presses the neutral button and checks that a second start shows no dialog.
 */
package com.galmera.security2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.galmera.security2.recent.Recent1;
import com.galmera.util.preference.DefaultPreferenceUtil;

/** SuperSecurity's tip, on a later start, to preview the lock screen once a PIN is stored. */
@RunWith(RobolectricTestRunner.class)
public class PreviewTipTest {
	private final Application _ctx = RuntimeEnvironment.getApplication();

	@Before
	public void laterStartWithAPIN() {
		// the daily virus list update of a later start is left waiting: it is not this test's
		ShadowPausedAsyncTask.overrideExecutor(new PausedExecutorService());
		// Both preferences must be written before SuperSecurity is built, because start() expects
		// the tip on that first build.
		DefaultPreferenceUtil.setBoolean(_ctx, "is_first_run", false);
		DefaultPreferenceUtil.setString(_ctx, "set_pin", "1111");
	}

	@Test
	public void okStartsThePreview() {
		AlertDialog tip = start();
		// Drops the intents started while SuperSecurity set up, so the next one read comes from
		// the click.
		shadowOf(_ctx).clearNextStartedActivities();
		tip.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Runs the work that the click posted to the main looper before the started intent is
		// read.
		shadowOf(Looper.getMainLooper()).idle();
		Intent preview = shadowOf(_ctx).getNextStartedActivity();
		// The preview starts at Recent1, with LockScreen's component enabled by then.
		assertEquals(Recent1.class.getName(), preview.getComponent().getClassName());
		assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
				_ctx.getPackageManager().getComponentEnabledSetting(new ComponentName(_ctx, LockScreen.class)));
	}

	@Test
	public void neverShowUpKeepsItAway() {
		start().getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// Forgets the first dialog, so any dialog from the second start would become the latest.
		ShadowAlertDialog.reset();
		Robolectric.buildActivity(SuperSecurity.class).setup();
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}

	private AlertDialog start() {
		Robolectric.buildActivity(SuperSecurity.class).setup();
		AlertDialog tip = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(_ctx.getString(R.string.go_to_preview_lock_tips), shadowOf(tip).getMessage().toString());
		assertTrue(tip.isShowing());
		return tip;
	}
}
