/*
 * Starts LockScreenService while the stored lock status is 2. The test waits for the service to
 * start LockScreen in a new task and then store status 1, then stores 3 and waits for the service
 * to stop itself. Each wait polls up to 500 times at 10 ms, about five seconds, because the
 * service does this work on its own timing rather than in response to a call from the test.
 */
package com.galmera.security2.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import android.app.Application;
import android.content.Intent;

import com.galmera.security2.LockScreen;
import com.galmera.util.preference.DefaultPreferenceUtil;

/** The service brings the lock screen back while locked and stops once unlocked. */
@RunWith(RobolectricTestRunner.class)
public class LockScreenServiceTest {

	@Test
	public void relaunchesTheLockScreenUntilUnlocked() throws Exception {
		Application ctx = RuntimeEnvironment.getApplication();
		// Status 2 is the state in which the service must relaunch the lock screen. The reads
		// below also default to 2, so a missing key keeps the loops waiting instead of passing
		// them.
		DefaultPreferenceUtil.setInt(ctx, "lock_screen_status", 2);
		LockScreenService service = Robolectric.buildService(LockScreenService.class).create().get();
		Intent relaunch = null;
		for (int i = 0; i < 500 && relaunch == null; i++) {
			Thread.sleep(10);
			relaunch = shadowOf(ctx).getNextStartedActivity();
		}
		assertEquals(LockScreen.class.getName(), relaunch.getComponent().getClassName());
		// An activity started from a Service context needs FLAG_ACTIVITY_NEW_TASK, because there
		// is no calling task for it to join.
		assertTrue((relaunch.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
		// the tick stores 1 after the relaunch: unlock only once it has
		for (int i = 0; i < 500 && DefaultPreferenceUtil.getInt(ctx, "lock_screen_status", 2) != 1; i++) {
			Thread.sleep(10);
		}
		assertEquals(1, DefaultPreferenceUtil.getInt(ctx, "lock_screen_status", 2));

		// Status 3 means unlocked. On its next tick the service is expected to call stopSelf.
		DefaultPreferenceUtil.setInt(ctx, "lock_screen_status", 3);
		for (int i = 0; i < 500 && !shadowOf(service).isStoppedBySelf(); i++) {
			Thread.sleep(10);
		}
		assertTrue(shadowOf(service).isStoppedBySelf());
	}
}
