/*
 * Ties a progress dialog to a background run: start shows the dialog and launches a thread, and
 * whichever of finish or cancel comes first sets _isDone and dismisses it. Both run on the UI
 * thread, so _isDone needs no lock.
 */
package com.galmera.util;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;

/**
 * Runs a ProgressableRunnable on a worker thread behind a progress dialog with a cancel button.
 * Must be made and started on the UI thread. The dialog is dismissed when the runnable ends or
 * when the task is canceled, whichever comes first.
 */
public class ProgressableTask {
	private final Context _ctx;
	private final ProgressableRunnable _runnable;
	private final int _titleRes;
	private final int _messageRes;
	private final int _cancelRes;
	/**
	 * Bound to the looper of the thread that builds the task, which is why construction must
	 * happen on the UI thread.
	 */
	private final Handler _handler = new Handler();
	private ProgressDialog _dialog;
	private boolean _isDone = false;

	public ProgressableTask(Context ctx, ProgressableRunnable runnable, int titleRes,
			int messageRes, int cancelRes) {
		_ctx = ctx;
		_runnable = runnable;
		_titleRes = titleRes;
		_messageRes = messageRes;
		_cancelRes = cancelRes;
	}

	public void start() {
		_dialog = new ProgressDialog(_ctx);
		_dialog.setTitle(_titleRes);
		_dialog.setMessage(_ctx.getString(_messageRes));
		_dialog.setIndeterminate(true);
		// Back presses and outside touches cannot close it, so the only early way out is the
		// button, which reaches onCancel.
		_dialog.setCancelable(false);
		_dialog.setButton(DialogInterface.BUTTON_NEGATIVE, _ctx.getString(_cancelRes),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						cancel();
					}
				});
		_dialog.show();

		new Thread() {
			@Override
			public void run() {
				try {
					_runnable.run();
				} finally {
					// Posted from finally so the dialog closes even when run throws; the exception
					// still ends the worker thread.
					_handler.post(new Runnable() {
						public void run() {
							finish();
						}
					});
				}
			}
		}.start();
	}

	/**
	 * Dismisses the dialog and tells the runnable. Does nothing once the task is done.
	 */
	public void cancel() {
		if (!_isDone) {
			_isDone = true;
			_dialog.dismiss();
			_runnable.onCancel();
		}
	}

	public boolean isDone() {
		return _isDone;
	}

	private void finish() {
		if (!_isDone) {
			_isDone = true;
			_dialog.dismiss();
		}
	}
}
