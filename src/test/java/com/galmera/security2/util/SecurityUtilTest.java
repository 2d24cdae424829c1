/*
 * Robolectric tests that work through the application's default preferences via
 * DefaultPreferenceUtil. checkPINforOldVersion copies set_pin into set_unlock_pin. isLocked reads
 * lock_screen_status.
 */
package com.galmera.security2.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import android.content.Context;

import com.galmera.util.preference.DefaultPreferenceUtil;

/** The lock rules: the old version's PIN taken over once, and which status is locked. */
@RunWith(RobolectricTestRunner.class)
public class SecurityUtilTest {
	private final Context _ctx = RuntimeEnvironment.getApplication();

	@Test
	public void oldVersionsLockPINBecomesTheUnlockPINOnce() {
		DefaultPreferenceUtil.setString(_ctx, "set_pin", "1111");
		SecurityUtil.checkPINforOldVersion(_ctx);
		assertEquals("1111", DefaultPreferenceUtil.getString(_ctx, "set_unlock_pin", ""));
		// Changing set_pin to 3333 and calling again leaves 1111, so the copy happens only while
		// set_unlock_pin is empty.
		DefaultPreferenceUtil.setString(_ctx, "set_pin", "3333");
		SecurityUtil.checkPINforOldVersion(_ctx);
		assertEquals("1111", DefaultPreferenceUtil.getString(_ctx, "set_unlock_pin", ""));
	}

	@Test
	public void onlyStatusOneIsLocked() {
		// With no status stored, the app counts as unlocked.
		assertFalse(SecurityUtil.isLocked(_ctx));
		// Statuses 0 to 3 are tried and only 1 locks.
		for (int status = 0; status <= 3; status++) {
			DefaultPreferenceUtil.setInt(_ctx, "lock_screen_status", status);
			assertEquals(status == 1, SecurityUtil.isLocked(_ctx));
		}
	}
}
