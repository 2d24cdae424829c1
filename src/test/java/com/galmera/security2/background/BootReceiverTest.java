/*
 * Sends BOOT_COMPLETED to the app with lock_screen_status stored and checks what the receiver
 * leaves behind. With 3, nothing is started and LockScreen's enabled state stays default. With 1,
 * LockScreen is enabled and a home intent is started that resolves to it.
 */
package com.galmera.security2.background;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.galmera.security2.LockScreen;
import com.galmera.util.preference.DefaultPreferenceUtil;

/** After boot the phone is locked again only when it was locked. */
@RunWith(RobolectricTestRunner.class)
public class BootReceiverTest {

	@Test
	public void locksAgainAfterBootOnlyWhenLocked() {
		Application ctx = RuntimeEnvironment.getApplication();
		ComponentName lock = new ComponentName(ctx, LockScreen.class);
		DefaultPreferenceUtil.setInt(ctx, "lock_screen_status", 3);
		boot(ctx);
		assertNull(shadowOf(ctx).getNextStartedActivity());
		assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DEFAULT, ctx.getPackageManager().getComponentEnabledSetting(lock));

		DefaultPreferenceUtil.setInt(ctx, "lock_screen_status", 1);
		boot(ctx);
		assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, ctx.getPackageManager().getComponentEnabledSetting(lock));
		Intent home = shadowOf(ctx).getNextStartedActivity();
		assertTrue(home.hasCategory(Intent.CATEGORY_HOME));
		// Once enabled, LockScreen is what the home intent resolves to.
		assertEquals(LockScreen.class.getName(), ctx.getPackageManager().resolveActivity(home, 0).activityInfo.name);
	}

	private static void boot(Application ctx) {
		ctx.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		// The broadcast is delivered through the main looper, so idle runs the receiver before the
		// checks.
		shadowOf(Looper.getMainLooper()).idle();
	}
}
