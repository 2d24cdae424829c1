/*
 * Checks the strongbox password in two places. The first is the main menu's grid item, which opens
 * StrongboxMenu directly when no password is stored and otherwise asks for one in a dialog. The
 * second is SetPassword, which validates its three fields, stores the new password under
 * set_strong_box and passes it on in a mail intent. Results are read from the latest toast and
 * from the activities the shadow records as started.
 */
package com.galmera.security2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;

import com.galmera.security2.strongbox.StrongboxMenu;
import com.galmera.util.preference.DefaultPreferenceUtil;

/** The strongbox's gate on the main menu and its password screen. */
@RunWith(RobolectricTestRunner.class)
public class StrongboxPasswordTest {

	@Test
	public void mainMenuOpensStrongboxThroughItsPassword() {
		SuperSecurity main = Robolectric.buildActivity(SuperSecurity.class).setup().get();
		// Takes the scan the first run starts, so the next started activity read is the grid's.
		shadowOf(main).getNextStartedActivity(); // the first run's scan
		GridView grid = (GridView) main.findViewById(R.id.grid_menu);
		// Position 4 of the grid opens the strongbox; with no password stored, it opens straight
		// away.
		grid.performItemClick(null, 4, 4);
		assertEquals(StrongboxMenu.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

		// Once a password is stored, the same item shows a password dialog instead.
		DefaultPreferenceUtil.setString(main, "set_strong_box", "open sesame");
		grid.performItemClick(null, 4, 4);
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.password)).setText("wrong");
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(main.getString(R.string.current_password_incorrect), ShadowToast.getTextOfLatestToast());
		// A wrong password starts nothing.
		assertNull(shadowOf(main).getNextStartedActivity());

		grid.performItemClick(null, 4, 4);
		dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.password)).setText("open sesame");
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(StrongboxMenu.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void setPasswordChecksFieldsStoresAndMailsIt() {
		SetPassword screen = Robolectric.buildActivity(SetPassword.class).setup().get();
		// No password is stored yet, so the current-password field is hidden.
		assertEquals(View.GONE, screen.findViewById(R.id.current_pin).getVisibility());
		assertToast(screen, "", "", "", R.string.new_password_empty);
		assertToast(screen, "", "one", "two", R.string.password_do_not_match);
		assertToast(screen, "", "one", "one", R.string.set_password_successful);
		assertEquals("one", DefaultPreferenceUtil.getString(screen, "set_strong_box", ""));
		assertTrue(screen.isFinishing());
		// The started intent carries the mail as its EXTRA_INTENT: an ACTION_SEND whose text is
		// the new password.
		Intent mail = shadowOf(screen).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertEquals("one", mail.getStringExtra(Intent.EXTRA_TEXT));

		screen = Robolectric.buildActivity(SetPassword.class).setup().get();
		// With a password now stored, the current one is asked for and must match before it is
		// replaced.
		assertEquals(View.VISIBLE, screen.findViewById(R.id.current_pin).getVisibility());
		assertToast(screen, "bad", "two", "two", R.string.current_password_incorrect);
		assertToast(screen, "one", "two", "two", R.string.set_password_successful);
		assertEquals("two", DefaultPreferenceUtil.getString(screen, "set_strong_box", ""));
	}

	/**
	 * Fills the three fields, presses OK and runs the UI thread, then checks that the latest toast
	 * is the expected string.
	 */
	private static void assertToast(Activity screen, String current, String next, String confirm, int toast) {
		((EditText) screen.findViewById(R.id.current_pin)).setText(current);
		((EditText) screen.findViewById(R.id.new_pin)).setText(next);
		((EditText) screen.findViewById(R.id.confirm_new_pin)).setText(confirm);
		screen.findViewById(R.id.ok_button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(screen.getString(toast), ShadowToast.getTextOfLatestToast());
	}
}
