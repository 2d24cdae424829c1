/*
 * Builds and shows alert dialogs with a positive button and an optional neutral one, all wired
 * through setButtons. The never-ask variant checks a flag in default preferences first and stores
 * it on its second button, so one click suppresses that dialog on later calls.
 */
package com.galmera.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.galmera.util.preference.DefaultPreferenceUtil;

/**
 * Button arguments are string resource ids. A second button of -1 is left out, and a null action
 * makes its button only dismiss the dialog.
 */
public class DialogHelper {

	public static final void showButtonDialog(Context ctx, String message, String title,
			int button1, DialogAction action1, int button2) {
		AlertDialog.Builder dialog = new AlertDialog.Builder(ctx);
		dialog.setTitle(title);
		dialog.setMessage(message);
		// The second button gets no action, so it only closes the dialog.
		setButtons(dialog, button1, button2, action1, null);
		dialog.show();
	}

	public static final void showInfoDialog(Context ctx, CharSequence message, int title,
			int button1, int button2, DialogAction action1, DialogAction action2) {
		AlertDialog.Builder dialog = new AlertDialog.Builder(ctx);
		dialog.setTitle(title);
		dialog.setMessage(message);
		setButtons(dialog, button1, button2, action1, action2);
		dialog.show();
	}

	public static final void show2ButtonDialog(Context ctx, int message, int title,
			int button1, int button2, DialogAction action1, DialogAction action2) {
		// Resolves the message id with getText, keeping any styling in the string resource.
		showInfoDialog(ctx, ctx.getText(message), title, button1, button2, action1, action2);
	}

	/**
	 * The never button stores true under prefKey; once it is stored the dialog is not shown again.
	 */
	public static final void showTipsWithNeverAskMeDialog(final Context ctx, int message,
			final String prefKey, int title, int button, DialogAction action, int neverButton) {
		// A stored true means the user already chose never, so nothing is shown.
		if (DefaultPreferenceUtil.getBoolean(ctx, prefKey, false)) {
			return;
		}
		AlertDialog.Builder dialog = new AlertDialog.Builder(ctx);
		dialog.setTitle(title);
		dialog.setMessage(message);
		// Passing -1 as neverButton leaves that button out, so the flag can then never be set.
		setButtons(dialog, button, neverButton, action, new DialogAction() {
			public void doAction() {
				DefaultPreferenceUtil.setBoolean(ctx, prefKey, true);
			}
		});
		dialog.show();
	}

	private static void setButtons(AlertDialog.Builder dialog, int button1, int button2,
			final DialogAction action1, final DialogAction action2) {
		if (action1 == null) {
			// A null listener still closes the dialog on click.
			dialog.setPositiveButton(button1, null);
		} else {
			dialog.setPositiveButton(button1, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					action1.doAction();
				}
			});
		}
		// button1 is always added; button2 appears as the neutral button only when it is not -1.
		if (button2 != -1) {
			if (action2 == null) {
				dialog.setNeutralButton(button2, null);
			} else {
				dialog.setNeutralButton(button2, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						action2.doAction();
					}
				});
			}
		}
	}
}
