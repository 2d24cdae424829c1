/*
 * Checks LockScreen as the home activity. When it is the preferred home, it locks, shows the
 * stored message, loops an alert sound, starts LockScreenService, consumes hardware keys and
 * unlocks only with the stored PIN. When another app is the preferred home, it opens home and
 * closes. Preferences are written before the activity is built, and a MediaPlayer create listener
 * collects every player so the alert can be inspected.
 */
package com.galmera.security2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.media.MediaPlayer;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.TextView;

import com.galmera.security2.recent.Recent8;
import com.galmera.security2.services.LockScreenService;
import com.galmera.security2.util.SecurityUtil;
import com.galmera.util.preference.DefaultPreferenceUtil;

/** The lock screen as the phone's home: locked, the alert, the keys, a wrong and the right PIN. */
@RunWith(RobolectricTestRunner.class)
public class LockScreenTest {
	private final Application _ctx = RuntimeEnvironment.getApplication();

	@Test
	public void locksAsPreferredHomeAndUnlocksWithTheUnlockPIN() throws Exception {
		PackageManager pm = _ctx.getPackageManager();
		// Enables the recent components first, so the unlock can be seen disabling Recent8 again.
		SecurityUtil.enableRecentComponents(_ctx);
		ComponentName lock = new ComponentName(_ctx, LockScreen.class);
		// Makes LockScreen the preferred home, the case in which it locks instead of closing.
		pm.addPreferredActivity(homeFilter(), IntentFilter.MATCH_CATEGORY_EMPTY, new ComponentName[] { lock }, lock);
		DefaultPreferenceUtil.setString(_ctx, "screen_message", "Please call 555 0100");
		DefaultPreferenceUtil.setBoolean(_ctx, "alert_when_locked", true);
		DefaultPreferenceUtil.setString(_ctx, "set_unlock_pin", "2222");
		// Registers the alert resource with a duration of 100 and no preparation delay, so the
		// player can be prepared and started.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://" + _ctx.getPackageName() + "/" + R.raw.alert),
				new ShadowMediaPlayer.MediaInfo(100, 0));
		final List<MediaPlayer> players = new ArrayList<MediaPlayer>();
		// Records every MediaPlayer built from now on; the first one is the alert.
		ShadowMediaPlayer.setCreateListener(new ShadowMediaPlayer.CreateListener() {
			public void onCreate(MediaPlayer player, ShadowMediaPlayer shadow) {
				players.add(player);
			}
		});

		LockScreen ls = Robolectric.buildActivity(LockScreen.class).setup().get();
		// Status 1 is stored once the screen has locked.
		assertEquals(1, DefaultPreferenceUtil.getInt(_ctx, "lock_screen_status", -1));
		assertEquals("Please call 555 0100", ((TextView) ls.findViewById(R.id.message)).getText().toString());
		MediaPlayer player = players.get(0);
		assertTrue(player.isLooping());
		assertTrue(player.isPlaying());
		assertEquals(LockScreenService.class.getName(), shadowOf(_ctx).getNextStartedService().getComponent().getClassName());
		// Each of these keys must be consumed, so onKeyDown returns true.
		for (int key : new int[] { KeyEvent.KEYCODE_BACK, KeyEvent.KEYCODE_MENU, KeyEvent.KEYCODE_SEARCH, KeyEvent.KEYCODE_CALL,
				KeyEvent.KEYCODE_CAMERA, KeyEvent.KEYCODE_VOLUME_UP, KeyEvent.KEYCODE_VOLUME_DOWN }) {
			assertTrue("key " + key, ls.onKeyDown(key, new KeyEvent(KeyEvent.ACTION_DOWN, key)));
		}
		// A letter key is passed on, so typing into the PIN field still works.
		assertFalse(ls.onKeyDown(KeyEvent.KEYCODE_A, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A)));

		EditText pin = (EditText) ls.findViewById(R.id.pin);
		pin.setText("1111");
		// A PIN other than set_unlock_pin only shows error_pin and leaves the screen up.
		ls.findViewById(R.id.login).performClick();
		assertEquals(ls.getString(R.string.error_pin), ShadowToast.getTextOfLatestToast());
		assertFalse(ls.isFinishing());

		pin.setText("2222");
		ls.findViewById(R.id.login).performClick();
		assertEquals(ls.getString(R.string.prepare_unlock), ShadowToast.getTextOfLatestToast());
		// The right PIN stops the alert at once, but the screen finishes later, so the loop waits
		// up to 500 × 10 ms = 5 s.
		assertFalse(player.isPlaying());
		for (int i = 0; i < 500 && !ls.isFinishing(); i++) {
			Thread.sleep(10);
		}
		assertTrue(ls.isFinishing());
		// After unlocking, the status is 3 and both LockScreen and Recent8 are disabled as
		// components.
		assertEquals(3, DefaultPreferenceUtil.getInt(_ctx, "lock_screen_status", -1));
		assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, pm.getComponentEnabledSetting(lock));
		assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
				pm.getComponentEnabledSetting(new ComponentName(_ctx, Recent8.class)));
	}

	@Test
	public void goesHomeAndClosesWhenNotThePreferredHome() {
		ComponentName launcher = new ComponentName("com.example.e.launcher", "com.example.e.launcher.Home");
		// Another launcher is the preferred home, so LockScreen must not take over.
		_ctx.getPackageManager().addPreferredActivity(homeFilter(), IntentFilter.MATCH_CATEGORY_EMPTY, null, launcher);

		// Only create() is run, since the hand-off to home happens there.
		LockScreen ls = Robolectric.buildActivity(LockScreen.class).create().get();
		assertTrue(ls.isFinishing());
		// It starts a home intent, removes the other launcher's preferred entry (count 0), stores
		// no status and starts no service.
		assertTrue(shadowOf(ls).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));
		assertEquals(0, _ctx.getPackageManager().getPreferredActivities(new ArrayList<IntentFilter>(),
				new ArrayList<ComponentName>(), "com.example.e.launcher"));
		assertEquals(-1, DefaultPreferenceUtil.getInt(_ctx, "lock_screen_status", -1));
		assertNull(shadowOf(_ctx).getNextStartedService());
	}

	@Test
	public void alertEndsWhenTheLockScreenIsDestroyed() {
		ComponentName lock = new ComponentName(_ctx, LockScreen.class);
		_ctx.getPackageManager().addPreferredActivity(homeFilter(), IntentFilter.MATCH_CATEGORY_EMPTY, new ComponentName[] { lock }, lock);
		DefaultPreferenceUtil.setBoolean(_ctx, "alert_when_locked", true);
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://" + _ctx.getPackageName() + "/" + R.raw.alert),
				new ShadowMediaPlayer.MediaInfo(100, 0));
		final List<MediaPlayer> players = new ArrayList<MediaPlayer>();
		ShadowMediaPlayer.setCreateListener(new ShadowMediaPlayer.CreateListener() {
			public void onCreate(MediaPlayer player, ShadowMediaPlayer shadow) {
				players.add(player);
			}
		});

		// Destroying the screen releases the player, which leaves it in the END state.
		Robolectric.buildActivity(LockScreen.class).setup().destroy();
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(players.get(0)).getState());
	}

	/**
	 * MAIN with HOME and DEFAULT, the filter a home activity answers.
	 */
	private static IntentFilter homeFilter() {
		IntentFilter home = new IntentFilter(Intent.ACTION_MAIN);
		home.addCategory(Intent.CATEGORY_HOME);
		home.addCategory(Intent.CATEGORY_DEFAULT);
		return home;
	}
}
