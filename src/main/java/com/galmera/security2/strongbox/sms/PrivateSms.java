/*
 * Lists the private SMS threads kept by PrivateMediaDBHelper and lets the user open one, move
 * selected threads out of private storage, or mail a text backup of them. Three modes share one
 * list: default mode opens a thread on tap, while restore and backup modes swap in a second button
 * bar and rebuild the list with a fresh selection map passed to the adapter. Confirming copies the
 * checked ids into _listSelect and runs AsyncProcess, which works through each thread off the UI
 * thread and reports progress to _handler as START_PROCESS, PROCESS_ONE and PROCESS_SUCCESS
 * messages. When it finishes it clears _isProcessing and posts cancel() back to the UI thread,
 * which returns to default mode and reloads the list.
 */
package com.galmera.security2.strongbox.sms;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Telephony.Sms;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.galmera.logger.LoggerFactory;
import com.galmera.security2.R;
import com.galmera.security2.ad.AdMgr;
import com.galmera.security2.db.DBHelper;
import com.galmera.security2.db.PrivateMediaDBHelper;
import com.galmera.security2.strongbox.sms.adapter.PrivateSmsAdapter;
import com.galmera.security2.strongbox.sms.data.DataCache;
import com.galmera.security2.strongbox.sms.data.SmsMessageItem;
import com.galmera.security2.strongbox.sms.data.SmsThreadItem;
import com.galmera.security2.util.SecurityUtil;
import com.galmera.util.AndroidUtil;
import com.galmera.util.StringUtil;
import com.galmera.util.ToastUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class PrivateSms extends ListActivity implements
		AdapterView.OnItemClickListener {
	public static final int SHOW_MODE_DEFAULT = 0;
	private static final int SHOW_MODE_RESTORE = 1;
	private static final int SHOW_MODE_BACKUP = 2;
	/**
	 * The mode is handed to the adapter in initListView and also chooses what AsyncProcess does;
	 * only cancel() sets it back to SHOW_MODE_DEFAULT.
	 */
	private int _showMode = SHOW_MODE_DEFAULT;

	/**
	 * True means the next select-all click checks every thread. It flips after each click, and
	 * initListView sets it back with the selection.
	 */
	private boolean _selectAll = true;
	/**
	 * Maps the column-0 value of each listed thread row to whether it is checked; rebuilt with
	 * every entry false on each initListView, and the same map object is handed to the adapter.
	 */
	private Map<Long, Boolean> _mapSelected = null;

	Cursor _cursor = null;

	/**
	 * Chosen in the restore dialog: true copies each message back into the system SMS store before
	 * the private copy is deleted, false only deletes. Backup ignores it.
	 */
	private boolean _restoreToDefaultSms = true;
	/**
	 * Set when confirm() starts an AsyncProcess. While set, Back is swallowed and cancel() and
	 * confirm() do nothing, so the mode cannot change under it and no second one starts.
	 */
	private boolean _isProcessing = false;
	/**
	 * Snapshot of the checked ids taken by confirm(); AsyncProcess reads it on its worker thread.
	 */
	private List<Long> _listSelect = null;
	/**
	 * _count is the message total of the thread now being processed, taken from START_PROCESS;
	 * _progressValue counts PROCESS_ONE messages against it. processSuccess() resets both to zero.
	 */
	private int _count = 0;
	private int _progressValue = 0;
	/**
	 * Handler codes: START_PROCESS carries the thread's message count in arg1, PROCESS_ONE follows
	 * each message, PROCESS_SUCCESS follows each thread.
	 */
	private static final int START_PROCESS = 1;
	private static final int PROCESS_SUCCESS = 2;
	private static final int PROCESS_ONE = 3;
	private ProgressDialog _progress;

	private TextView _titleTv;
	private String _defaultTitle;
	private String _backupTitle;
	private String _restoreTitle;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.private_sms_threads);
		AdMgr.initAd(this);

		DBHelper.init(this);
		init();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK && _isProcessing)
			return true;
		return super.onKeyDown(keyCode, event);
	}

	private void init() {
		Button addButton = (Button) findViewById(R.id.add_to_private);
		addButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i = new Intent(PrivateSms.this, SmsThreadsActivity.class);
				startActivity(i);
			}
		});

		Button removeButton = (Button) findViewById(R.id.remove_from_private);
		removeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				_showMode = SHOW_MODE_RESTORE;
				showButtons(R.id.buttons1, false);
				showButtons(R.id.buttons2, true);
				// Switching mode rebuilds the list so the adapter gets the new mode and every
				// thread starts unchecked.
				initListView();
				_titleTv.setText(_restoreTitle);
			}
		});

		Button backupButton = (Button) findViewById(R.id.backup);
		backupButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				_showMode = SHOW_MODE_BACKUP;
				showButtons(R.id.buttons1, false);
				showButtons(R.id.buttons2, true);
				initListView();
				_titleTv.setText(_backupTitle);
			}
		});

		final Button selectAllButton = (Button) findViewById(R.id.select_all);
		selectAllButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (_selectAll) {
					setAllChecked(true);
					selectAllButton.setText(R.string.clear_all);
				} else {
					setAllChecked(false);
					selectAllButton.setText(R.string.select_all);
				}
				_selectAll = !_selectAll;
				// The toggle writes into the shared map, then requeries the cursor so the adapter
				// redraws its rows with the new checked state.
				requery();
			}
		});

		Button cancelButton = (Button) findViewById(R.id.cancel);
		cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				cancel();
			}
		});

		Button confirmButton = (Button) findViewById(R.id.confirm);
		confirmButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Restore first asks how to remove: the dialog's first item (which == 0) restores
				// to the system SMS store and any other item only deletes. Backup starts straight
				// away.
				if (_showMode == SHOW_MODE_RESTORE) {
					AlertDialog.Builder builder = new AlertDialog.Builder(PrivateSms.this);
					builder.setItems(R.array.sms_remove_items, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							if (which == 0) {
								_restoreToDefaultSms = true;
							} else {
								_restoreToDefaultSms = false;
							}
							confirm();
						}
					});
					builder.show();
				} else if (_showMode == SHOW_MODE_BACKUP) {
					confirm();
				}
			}
		});

		getListView().setOnItemClickListener(this);
		_titleTv = (TextView) findViewById(R.id.title);
		_defaultTitle = getString(R.string.strongbox) + " - " + getString(R.string.sms);
		_backupTitle = _defaultTitle + " - " + getString(R.string.backup);
		_restoreTitle = _defaultTitle + " - " + getString(R.string.remove);
		_titleTv.setText(_defaultTitle);
	}

	private void confirm() {
		// Blocks a second tap or dialog choice while a run is under way.
		if (_isProcessing) {
			return;
		}
		// containsValue(true) autoboxes; with nothing checked only a toast is shown and no task
		// starts.
		if (_mapSelected.containsValue(true)) {
			_listSelect = new LinkedList<Long>();
			Set<Long> keys = _mapSelected.keySet();
			for (Long id : keys) {
				Boolean value = _mapSelected.get(id);
				if (value) {
					_listSelect.add(id);
				}
			}
			// Set before execute so Back and cancel() are already blocked when the task begins.
			_isProcessing = true;
			new AsyncProcess().execute((Void) null);
		} else {
			ToastUtil.alertShort(PrivateSms.this, R.string.select_nothing);
		}
	}

	class AsyncProcess extends AsyncTask<Void, Void, Integer> {
		@Override
		protected Integer doInBackground(Void... params) {
			if (_showMode == SHOW_MODE_RESTORE) {
				for (Long tid : _listSelect) {
					removeSms(tid);
				}
			} else if (_showMode == SHOW_MODE_BACKUP) {
				// All selected threads are written into one in-memory buffer, and the whole text
				// becomes the body of a single mail with no preset recipients.
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				for (Long tid : _listSelect) {
					// An IOException from one thread drops the rest of that thread's text, and the
					// loop goes on with the next.
					try {
						backup(tid, baos);
					} catch (IOException e) {
					}
				}
				AndroidUtil.sendMail(PrivateSms.this, new String[]{}, getString(R.string.backup_title), baos.toString());
			}
			// Cleared on the worker thread before cancel() is posted, so cancel() finds it false,
			// returns to default mode and reloads the list from the database.
			_isProcessing = false;
			_handler.post(new Runnable() {
				@Override
				public void run() {
					PrivateSms.this.cancel();
				}
			});
			return null;
		}
	}
	
	/**
	 * Appends one thread's text: a header naming the contact as name(address), or the bare address
	 * when no cached name exists, then one block per message of sender, local date and body. Inbox
	 * messages are attributed to the contact, and any other type to the R.string.me text. For a
	 * thread of 3 messages it sends START_PROCESS with arg1 3, three PROCESS_ONE and one
	 * PROCESS_SUCCESS.
	 */
	private void backup(long tid, OutputStream out) throws IOException {
		SmsThreadItem threadItem = PrivateMediaDBHelper
				.fetchSmsThreadItemById(tid);
		String name = DataCache.getContactNameByNumber(threadItem.address);
		if(StringUtil.isEmpty(name)) {
			name = threadItem.address;
		}else {
			name += "(" + threadItem.address + ")";
		}
		String numberheader = "\n\nChat Log With " + name + "\n\n";
		// getBytes uses the platform default charset, the same one baos.toString() decodes with.
		out.write(numberheader.getBytes());
		Cursor c = PrivateMediaDBHelper.fetchSmsMessageItemCursorById(tid);
		if(c != null) {
			try {
				_handler.obtainMessage(START_PROCESS, c.getCount(), 0).sendToTarget();
				while (c.moveToNext()) {
					SmsMessageItem item = PrivateMediaDBHelper.buildSmsMessageItem(c);
					Date date = new Date(item.date);

					String sender = (item.type == Sms.MESSAGE_TYPE_INBOX) ? name : getString(R.string.me);
					String header = sender + " " + date.toLocaleString() + ":\n";
					out.write(header.getBytes());

					String body = item.body;
					// An empty body still gets the blank-line separator, so every message keeps
					// its own block.
					if (StringUtil.isNotEmpty(body)) {
						out.write(body.getBytes());
					}
					out.write("\n\n".getBytes());
					
					sendMessage(PROCESS_ONE);
				}
				sendMessage(PROCESS_SUCCESS);
			} finally {
				if (c != null) {
					c.close();
				}
			}
		}
	}

	/**
	 * Takes one thread out of private storage. With _restoreToDefaultSms each message is first
	 * inserted into the system SMS store with its address, date, read flag, body and type,
	 * reporting progress as backup() does; otherwise no progress dialog appears for this thread.
	 * In both cases the XML file for the thread's address is deleted, then its message rows and
	 * its thread row.
	 */
	private void removeSms(long tid) {
		if (_restoreToDefaultSms) {
			Cursor c = PrivateMediaDBHelper.fetchSmsMessageItemCursorById(tid);
			if (c != null) {
				try {
					_handler.obtainMessage(START_PROCESS, c.getCount(), 0).sendToTarget();
					while (c.moveToNext()) {
						SmsMessageItem item = PrivateMediaDBHelper
								.buildSmsMessageItem(c);
						SecurityUtil.insertSms(getContentResolver(),
								item.address, item.date, item.read, item.body,
								item.type);
						sendMessage(PROCESS_ONE);
					}
					sendMessage(PROCESS_SUCCESS);
				} finally {
					if (c != null) {
						c.close();
					}
				}
			}
		}

		SmsThreadItem smsThreadItem = PrivateMediaDBHelper.fetchSmsThreadItemById(tid);
		StrongBoxSMSXML smsXml = new StrongBoxSMSXML();
		// A failed XML delete is only logged; the database rows are still removed.
		try {
			smsXml.deleteXMLFile(smsThreadItem.address);
		} catch (IOException e) {
			LoggerFactory.logger.error(getClass(), "StrongBoxSMSXML.deleteXMLFile error");
			e.printStackTrace();
		}

		PrivateMediaDBHelper.deleteSmsMessageItemByTid(tid);
		PrivateMediaDBHelper.deleteSmsThreadItemById(tid);
	}

	private void sendMessage(int messageCode) {
		if (_handler != null) {
			_handler.sendEmptyMessage(messageCode);
		}
	}

	/**
	 * Runs on the UI thread. Reaching _count closes the dialog through processSuccess().
	 */
	private void processOne() {
		_progressValue++;
		_progress.setProgress(_progressValue);
		// With _count 3 the third call reaches 3 and closes the dialog; the PROCESS_SUCCESS that
		// follows runs processSuccess() again on the dialog that is already cancelled.
		if (_count == _progressValue) {
			processSuccess();
		}
	}

	private void processSuccess() {
		_count = 0;
		_progressValue = 0;
		_progress.setMax(0);
		_progress.setProgress(0);
		_progress.cancel();
	}

	/**
	 * Each START_PROCESS makes a new non-cancelable dialog sized to _count, so a run over several
	 * threads shows one dialog per thread in turn. A thread with no messages gets max 0, and only
	 * PROCESS_SUCCESS closes its dialog.
	 */
	private void startProcess() {
		_progress = new ProgressDialog(PrivateSms.this);
		_progress.setMessage(getString(R.string.processing));
		_progress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		_progress.setMax(_count);
		_progress.setCancelable(false);
		_progress.show();
	}

	private void requery() {
		_cursor.requery();
	}

	/**
	 * Does nothing while a run is active; otherwise restores the default bar, the default title
	 * and a freshly built list.
	 */
	private void cancel() {
		if (!_isProcessing) {
			_showMode = SHOW_MODE_DEFAULT;
			showButtons(R.id.buttons1, true);
			showButtons(R.id.buttons2, false);
			initListView();
			_titleTv.setText(_defaultTitle);
		}
	}

	/**
	 * put on an existing key is not a structural change to the HashMap, so updating values while
	 * iterating keySet() does not throw ConcurrentModificationException.
	 */
	private void setAllChecked(boolean value) {
		Set<Long> keys = _mapSelected.keySet();
		for (Long id : keys) {
			_mapSelected.put(id, value);
		}
	}

	/**
	 * Created on the UI thread along with the activity, so handleMessage runs there and may touch
	 * the progress dialog, which the worker thread cannot.
	 */
	protected Handler _handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case START_PROCESS:
				_count = msg.arg1;
				startProcess();
				break;
			case PROCESS_SUCCESS:
				processSuccess();
				break;
			case PROCESS_ONE:
				processOne();
				break;
			default:
				break;
			}
		}
	};

	@Override
	protected void onResume() {
		// Rebuilding on every resume reloads the thread list after the user returns from another
		// screen, and clears any selection.
		initListView();
		super.onResume();
	}

	/**
	 * Stops managing and closes the old cursor before replacing it, then walks the new cursor once
	 * to seed the selection map. Only a non-null cursor rebuilds the map; the adapter is replaced
	 * every time so it receives the current mode.
	 */
	private void initListView() {
		if (_cursor != null) {
			stopManagingCursor(_cursor);
			_cursor.close();
		}
		_selectAll = true;
		((Button) findViewById(R.id.select_all)).setText(R.string.select_all);
		_cursor = PrivateMediaDBHelper.fetchSmsThreadItemCursor();
		startManagingCursor(_cursor);
		if (_cursor != null) {
			_mapSelected = new HashMap<Long, Boolean>(_cursor.getCount());
			while (_cursor.moveToNext()) {
				_mapSelected.put(_cursor.getLong(0), false);
			}
		}

		PrivateSmsAdapter adapter = new PrivateSmsAdapter(this, _cursor,
				_showMode, _mapSelected);
		getListView().setAdapter(adapter);
	}

	private void showButtons(int id, boolean visible) {
		LinearLayout layout = (LinearLayout) findViewById(id);
		if (visible) {
			layout.setVisibility(View.VISIBLE);
		} else {
			layout.setVisibility(View.GONE);
		}
	}

	@Override
	public void onItemClick(AdapterView<?> adapterView, View view,
			int position, long id) {
		// Only default mode opens a thread; taps in restore or backup mode are not handled here.
		// The row's id and address go out as the THREADID and ADDRESS extras that
		// PrivateSmsMessage reads.
		if (_showMode == SHOW_MODE_DEFAULT) {
			PrivateSmsAdapter adapter = (PrivateSmsAdapter) getListView()
					.getAdapter();
			Cursor cursor = (Cursor) adapter.getItem(position);
			SmsThreadItem thread = PrivateMediaDBHelper.buildSmsThreadItem(cursor);
			Intent i = new Intent(PrivateSms.this, PrivateSmsMessage.class);
			i.putExtra(PrivateSmsMessage.THREADID, thread.id);
			i.putExtra(PrivateSmsMessage.ADDRESS, thread.address);
			startActivity(i);
		}
	}
}
