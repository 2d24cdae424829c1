/*
 * Lists the device's SMS/MMS conversations with a checkbox for each thread. On confirm, it copies
 * the SMS rows of every checked thread into the private database and can delete them from the
 * provider, then writes each copied thread to an XML backup file. Loading runs on a plain thread
 * and copying runs in an AsyncTask. Both report only through _handler, which shows the list and
 * drives a progress dialog on the main thread. _mapCheckBoxStatus, keyed by thread id, is shared
 * by the adapter, the select-all button and confirm.
 */
package com.galmera.security2.strongbox.sms;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.ContentUris;
import android.content.DialogInterface;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;

import com.galmera.logger.AndroidLogger;
import com.galmera.logger.LoggerFactory;
import com.galmera.security2.R;
import com.galmera.security2.ad.AdMgr;
import com.galmera.security2.db.PrivateMediaDBHelper;
import com.galmera.security2.strongbox.sms.adapter.SmsThreadsAdapter;
import com.galmera.security2.strongbox.sms.data.SmsMessageItem;
import com.galmera.security2.strongbox.sms.data.SmsThreadItem;
import com.galmera.util.ToastUtil;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class SmsThreadsActivity extends ListActivity implements AdapterView.OnItemClickListener {

	public static final String NAME = "NAME";

	public static final String THREADID = "THREAD_ID";
	
	private static final int START_PROCESS = 1;

	private static final int PROCESS_SUCCESS = 2;

	private static final int PROCESS_ONE = 3;
	
	private static final int FETCH_DATA_SUCCESS = 4;

	private String _currentAddress;

	/**
	 * Every thread id is put here as false by fetchData before the adapter exists, and the same
	 * map is handed to SmsThreadsAdapter, so checkbox changes made there are what confirm reads.
	 */
	private Map<Long, Boolean> _mapCheckBoxStatus = new HashMap<Long, Boolean>();

	private final Uri THREADS_CONTENT_URI = Uri.withAppendedPath(Uri
			.parse("content://mms-sms/"), "conversations");

	/**
	 * Built by confirm from the entries whose value is true, then walked in order by AsyncProcess.
	 */
	private List<Long> _listSelect = null;

	private Cursor _cursor;

	/**
	 * Progress maximum for the current thread, taken from START_PROCESS arg1; processOne compares
	 * it with _progressValue to close the dialog early.
	 */
	private int _count = 0;

	private int _progressValue = 0;

	private ProgressDialog _progress;

	/**
	 * Set from the dialog choice: item 0 keeps the provider rows, any other item deletes each row
	 * as it is copied.
	 */
	private boolean _deleteOldSms = false;

	/**
	 * Set once copying starts and not cleared here; while true, both the back key and the cancel
	 * button do nothing.
	 */
	private boolean _isProcessing = false;

	/**
	 * True means the next click checks everything; it flips after every click.
	 */
	private boolean _selectAll = true;

	/**
	 * moveSms reads these columns by index 0 to 5, so the order here must match those reads.
	 */
	private String[] PROJECTION = new String[] { "_id", "transport_type",
			"address", "body", "date", "type" };

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.sms_threads);

		AdMgr.initAd(this);
		
		LoggerFactory.setLogger(new AndroidLogger());
		
		initButton();
		// The list is shown only when FETCH_DATA_SUCCESS arrives, after the map has been filled.
		initialInBackground();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if ((keyCode == KeyEvent.KEYCODE_BACK) && _isProcessing ) {
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	private void initButton() {

		final Button selectAllButton = (Button) findViewById(R.id.select_all);
		selectAllButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (_selectAll) {
					setAllChecked(true);
					selectAllButton.setText(R.string.clear_all);
				} else {
					setAllChecked(false);
					selectAllButton.setText(R.string.select_all);
				}
				_selectAll = !_selectAll;
				getListView().invalidateViews();
			}
		});

		final Button cancelButton = (Button) findViewById(R.id.cancel);
		cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if(_isProcessing == false){
					finish();
				}
			}
		});

		Button confirmButton = (Button) findViewById(R.id.confirm);
		confirmButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				confirm();
			}
		});

	}

	private void confirm() {
		// When nothing is checked, only a toast appears and no copy starts.
		if (_mapCheckBoxStatus.containsValue(true)) {
			_listSelect = new LinkedList<Long>();
			Set<Long> keys = _mapCheckBoxStatus.keySet();
			Iterator<Long> it = keys.iterator();
			while (it.hasNext()) {
				Long id = it.next();
				Boolean value = _mapCheckBoxStatus.get(id);
				if (value.booleanValue()) {
					_listSelect.add(id);
				}
			}

			new AlertDialog.Builder(this).setItems(R.array.sms_dialog_items,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							if (which == 0) {
								_deleteOldSms = false;
							} else {
								_deleteOldSms = true;
							}
							new AsyncProcess().execute((Void) null);
						}
					}).show();

		} else {
			ToastUtil.alertShort(this, R.string.select_nothing);
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
	}

	/**
	 * For the first SMS row, an existing private thread with the same address is reused, otherwise
	 * a new one is created; if creation returns -1 the loop stops and no PROCESS_SUCCESS is sent.
	 * Example: a thread with 3 SMS rows and 1 MMS row sets the maximum to 4 but sends only 3
	 * PROCESS_ONE messages, so the dialog is closed by PROCESS_SUCCESS rather than by processOne.
	 */
	private void moveSms(long id) {
		Uri uri = ContentUris.withAppendedId(THREADS_CONTENT_URI, id);
		Cursor c = getContentResolver().query(uri, PROJECTION, null, null, null);
		if (c != null) {
			try {
				long tid = -1;
				boolean isThreadExist = false;
				while (c.moveToNext()) {
					String transport_type = c.getString(1);
					if ("sms".equals(transport_type)) {
						String address = c.getString(2);
						String body = c.getString(3);
						long date = c.getLong(4);
						int type = c.getInt(5);

						if (tid == -1) {
							// getCount includes MMS rows too, and this message is sent only once
							// per thread.
							_handler.obtainMessage(START_PROCESS, c.getCount(), 0, address).sendToTarget();
							tid = PrivateMediaDBHelper
									.getSmsThreadItemIdByAddress(address);
							if (tid == -1) {
								SmsThreadItem smsThreadItem = new SmsThreadItem(
										date, 0, address, body);
								tid = PrivateMediaDBHelper
										.addSmsThreadItem(smsThreadItem);
								if (tid == -1){
									break;
								}
							} else {
								isThreadExist = true;
							}
						}

						// The delete happens before the duplicate check, so a provider row is
						// removed even when its copy is skipped below.
						if (_deleteOldSms) {
							getContentResolver().delete(uri, "_id=?",
									new String[] { c.getLong(0) + "" });
						}

						sendMessage(PROCESS_ONE);

						// Duplicates are looked for only in a reused thread, and a message counts
						// as present when one with the same date is stored.
						if (isThreadExist
								&& PrivateMediaDBHelper
										.isSmsMessageItemExist(date)) {
							continue;
						}

						SmsMessageItem smsMessageItem = new SmsMessageItem(
								tid, address, date, type, body, 1);
						PrivateMediaDBHelper.addSmsMessageItem(smsMessageItem);
					}
				}

				// The count is recomputed from all stored messages, and the whole thread is
				// rewritten to XML, so earlier copies are in the file as well.
				if (tid != -1) {
					SmsThreadItem stItem = PrivateMediaDBHelper
							.fetchSmsThreadItemById(tid);
					stItem.messageCount = PrivateMediaDBHelper
							.getSmsMessageItemSizeById(tid);
					PrivateMediaDBHelper.updateSmsThreadItem(stItem);
					this.writeToXMLFile(stItem);
					sendMessage(PROCESS_SUCCESS);
				}
			} finally {
				if (c != null) {
					c.close();
				}
			}
		}
	}

	/**
	 * Writes every stored message of the thread to a file named after its address. An empty
	 * address makes createXMLFile throw, and that IOException is logged like any write failure.
	 */
	private void writeToXMLFile(SmsThreadItem smsThreadItem) {
		Cursor c = PrivateMediaDBHelper
				.fetchSmsMessageItemCursorById(smsThreadItem.id);
		if (c != null) {
			StrongBoxSMSXML smsXml = new StrongBoxSMSXML();
			try {
				smsXml.createXMLFile(smsThreadItem.address);

				while (c.moveToNext()) {
					SmsMessageItem item = PrivateMediaDBHelper
							.buildSmsMessageItem(c);
					smsXml.insertRecord(item);
				}
				smsXml.closeXMLFile();
			} catch (IOException e) {
				LoggerFactory.logger.error(getClass(), "StrongBoxSMSXML.createXMLFile error");
				e.printStackTrace();
			} finally {
				if (c != null) {
					c.close();
				}
				// the file is closed even when a record could not be written
				if (smsXml._fileos != null) {
					try {
						smsXml._fileos.close();
					} catch (IOException e) {
					}
				}
			}

		}
	}

	private void initialInBackground() {
		Thread t = new Thread() {
			public void run() {
				fetchData();
				sendMessage(FETCH_DATA_SUCCESS);
			}
		};

		t.start();
	}

	/**
	 * A new non-cancelable dialog is created for each thread, with its maximum set from _count.
	 */
	private void startProcess() {
		_progress = new ProgressDialog(this);
		_progress.setMessage(getString(R.string.processing) + " "
				+ _currentAddress);
		_progress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		_progress.setMax(_count);
		_progress.setCancelable(false);
		_progress.show();
	}

	private void processOne() {
		_progressValue++;
		_progress.setProgress(_progressValue);
		if (_count == _progressValue) {
			processSuccess();
		}
	}

	/**
	 * Counters are zeroed so the next thread's START_PROCESS starts from scratch; an
	 * IllegalArgumentException from cancel is swallowed.
	 */
	private void processSuccess() {
		_count = 0;
		_progressValue = 0;

		_progress.setMax(0);
		_progress.setProgress(0);
		try{
			_progress.cancel();
		}catch(java.lang.IllegalArgumentException e){
			// may occur sometime
		}
		
	}

	/**
	 * Runs on the background thread. It keeps _cursor open for the adapter and treats column 0 of
	 * each row as the thread id.
	 */
	private void fetchData() {
		Uri.Builder builder = THREADS_CONTENT_URI.buildUpon();
		builder.appendQueryParameter("simple", "true");
		
		_cursor = getContentResolver().query(builder.build(), null, null, null,
				"date DESC");
		
		if(_cursor != null){
			while (_cursor.moveToNext()) {
				long id = _cursor.getLong(0);
				_mapCheckBoxStatus.put(id, false);
			}
		}
	}
	
	private void showListView(){
		findViewById(R.id.progress_bar).setVisibility(View.GONE);
		// Ties the cursor's lifecycle to the activity, so it is not closed here.
		startManagingCursor(_cursor);
		
		SmsThreadsAdapter adapter = new SmsThreadsAdapter(this, _cursor,
				_mapCheckBoxStatus);
		
		getListView().setOnItemClickListener(this);
		getListView().setVisibility(View.VISIBLE);
		setListAdapter(adapter);
	}

	/**
	 * Created with the activity on the main thread, so every case below runs UI code there
	 * whichever thread sent the message.
	 */
	protected Handler _handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);

			switch(msg.what){
				case START_PROCESS:
					_count = msg.arg1;
					// For START_PROCESS, arg1 carries the row count and obj carries the thread's
					// address.
					_currentAddress = (String) msg.obj;
					startProcess();
					break;
				case PROCESS_SUCCESS:
					processSuccess();
					break;
				case PROCESS_ONE:
					processOne();
					break;
				case FETCH_DATA_SUCCESS:
					showListView();
					break;
			}
		}

	};
	
	private void sendMessage(int message){
		if (_handler != null) {
			_handler.sendEmptyMessage(message);
		}
	}

	/**
	 * Threads are copied one after another on the task's thread, and finish is called from there
	 * once the last one is done.
	 */
	class AsyncProcess extends AsyncTask<Void, Void, Integer> {
		@Override
		protected Integer doInBackground(Void... params) {
			_isProcessing = true;
			for (Long id : _listSelect) {
				moveSms(id);
			}
			finish();
			return null;
		}

	}

	/**
	 * Only overwrites the values of existing keys; no thread id is added or removed.
	 */
	private void setAllChecked(boolean isSelectAll) {
		Set<Long> setKeys = _mapCheckBoxStatus.keySet();
		Iterator<Long> it = setKeys.iterator();
		while (it.hasNext()) {
			Long key = it.next();
			_mapCheckBoxStatus.put(key, isSelectAll);
		}
		getListView().invalidateViews();
	}
}
