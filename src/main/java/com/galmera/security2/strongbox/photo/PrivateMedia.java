/*
 * Shows the images held in the private media database as a grid and lets the user move selected
 * ones back to public storage. On each resume, initGridView shows a spinner while an AsyncLoader
 * fetches the cursor and rebuilds _mapSelected off the main thread, then posts initFinish to
 * install a new adapter. In remove mode, confirm copies the checked ids into _listSelect.
 * AsyncProcess then rewrites the per-folder INI files and restores each file, posting one
 * PROCESS_ONE per id. Those messages drive the horizontal progress dialog until PROCESS_SUCCESS
 * leaves remove mode and reloads the grid.
 */
package com.galmera.security2.strongbox.photo;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.provider.MediaStore.Images;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.galmera.logger.LoggerFactory;
import com.galmera.security2.R;
import com.galmera.security2.ad.AdMgr;
import com.galmera.security2.db.DBHelper;
import com.galmera.security2.db.PrivateMediaDBHelper;
import com.galmera.security2.strongbox.inifile.INIConstants;
import com.galmera.security2.strongbox.inifile.INIHandler;
import com.galmera.security2.strongbox.photo.adapter.PrivateMediaAdapter;
import com.galmera.security2.strongbox.photo.data.PrivateMediaItem;
import com.galmera.util.ToastUtil;
import com.galmera.util.preference.DefaultPreferenceUtil;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class PrivateMedia extends Activity implements AdapterView.OnItemClickListener {
	/**
	 * 定义启动处理进程，处理一条记录，处理成功
	 */
	private static final int START_PROCESS = 1, PROCESS_SUCCESS = 2,
			PROCESS_ONE = 3;

	/**
	 * Install states stored under the Gallery3DInstall preference key; G3D_NOT_SCAN is the
	 * default, so the package lookup runs only until a real result has been saved.
	 */
	public static final int G3D_INSTALLED = 1;
	public static final int G3D_NOT_INSTALLED = 0;
	public static final int G3D_NOT_SCAN = -1;
	public static final String Gallery3DInstall = "g3di", Gallery3DName = "g3di";
	GridView _gridView;
	/**
	 * Horizontal dialog counting removals, created in startProcess; _progressDialog below is the
	 * loading spinner that initFinish dismisses.
	 */
	private ProgressDialog _progress;
	private ProgressDialog _progressDialog;
	// 移除模式
	private boolean _removeMode = false;
	/**
	 * True means the next press of the select-all button checks every item.
	 */
	private boolean _selectAll = true;
	/**
	 * Maps each row id (cursor column 0) to its checked state; initItem rebuilds it with every row
	 * unchecked, and the same map is handed to each new adapter.
	 */
	private Map<Long, Boolean> _mapSelected = null;
	Cursor _cursor = null;
	/**
	 * Snapshot of checked ids taken by confirm on the main thread and read by AsyncProcess on its
	 * worker thread.
	 */
	private List<Long> _listSelect = null;
	/**
	 * 需要处理几条记录
	 */
	private int _count = 0;
	/**
	 * 已经处理了多少条记录
	 */
	private int _progressValue = 0;

	/**
	 * Created in a field initializer, so it is bound to the main thread's looper; worker threads
	 * send message codes here and all dialog and view updates run on the main thread.
	 */
	protected Handler _handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case START_PROCESS:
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

	/**
	 * 异步装载缩略图
	 * 
	 * 
	 */
	class AsyncLoader extends AsyncTask<Void, Void, Integer> {
		@Override
		protected Integer doInBackground(Void... params) {
			// Runs on the worker thread; the view work is deferred to initFinish through
			// _handler.post.
			initItem();
			return null;
		}
	}

	/**
	 * 异步移出私密空间
	 * 
	 * 
	 */
	class AsyncProcess extends AsyncTask<Void, Void, Integer> {

		@Override
		protected Integer doInBackground(Void... params) {
			// INI entries for the whole selection are removed before any file is moved.
			makeIni();
			for (Long selectedId : _listSelect) {
				removeFromPrivate(selectedId);
				// Sent once per id even when removeFromPrivate returns early, so the count always
				// reaches _count and the dialog closes.
				sendMessage(PROCESS_ONE);
			}
			return null;
		}
	}

	final Runnable initFinish = new Runnable() {

		public void run() {
			// The adapter gets the current _removeMode and the freshly built _mapSelected, which
			// is why entering or leaving remove mode reloads the grid.
			PrivateMediaAdapter adapter = new PrivateMediaAdapter(
					PrivateMedia.this, _cursor, _removeMode, _mapSelected);
			PrivateMediaAdapter old = (PrivateMediaAdapter) _gridView.getAdapter();
			_gridView.setAdapter(adapter);
			// The cursor the grid showed before is replaced, so it is closed, not kept and requeried.
			if (old != null && old.getCursor() != _cursor) {
				stopManagingCursor(old.getCursor());
				old.getCursor().close();
			}
			if (_progressDialog != null) {
				_progressDialog.dismiss();
			}
			// Every item is unchecked again, so the next press of select all checks them all.
			_selectAll = true;
			((Button) findViewById(R.id.select_all)).setText(R.string.select_all);
			if (_cursor.getCount() == 0) {
				_gridView.setVisibility(View.GONE);
				findViewById(R.id.empty).setVisibility(View.VISIBLE);
			} else {
				_gridView.setVisibility(View.VISIBLE);
				findViewById(R.id.empty).setVisibility(View.GONE);
			}
		}
	};

	private void requery() {
		// Re-running the query is how the select-all button gets the grid redrawn with the changed
		// check states.
		_cursor.requery();
	}

	private void showButtons(int resId, boolean isShow) {
		LinearLayout layout = (LinearLayout) findViewById(resId);
		if (isShow) {
			layout.setVisibility(View.VISIBLE);
		} else {
			layout.setVisibility(View.GONE);
		}

	}

	private void init() {
		Button localMediaButton = (Button) findViewById(R.id.add_to_private);
		localMediaButton.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				// Adding needs mounted external storage; otherwise only a toast is shown and no
				// screen opens.
				if (!Environment.getExternalStorageState().equals(
						Environment.MEDIA_MOUNTED)) {
					ToastUtil.alertShort(PrivateMedia.this,
							R.string.sdcard_not_available);
					return;
				}

				Intent i = new Intent(PrivateMedia.this, LocalMedia.class);
				startActivity(i);
			}
		});

		Button removeButton = (Button) findViewById(R.id.remove_from_private);
		removeButton.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				// Swaps bar buttons1 for buttons2 and reloads so the new adapter is built in
				// remove mode.
				_removeMode = true;
				showButtons(R.id.buttons1, false);
				showButtons(R.id.buttons2, true);
				initGridView();
			}
		});

		final Button selectAllButton = (Button) findViewById(R.id.select_all);
		selectAllButton.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				// Toggle: with _selectAll true, a press checks all and relabels the button "clear
				// all"; the next press unchecks all and restores the label.
				if (_selectAll) {
					setAllChecked(true);
					selectAllButton.setText(R.string.clear_all);
				} else {
					setAllChecked(false);
					selectAllButton.setText(R.string.select_all);

				}
				_selectAll = !_selectAll;
				requery();
			}
		});

		Button cancelButton = (Button) findViewById(R.id.cancel);
		cancelButton.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				cancel();
				
			}
		});

		Button confirmButton = (Button) findViewById(R.id.confirm);
		confirmButton.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				confirm();
			}
		});

		_gridView = (GridView) findViewById(R.id.grid);
		_gridView.setOnItemClickListener(this);
		TextView tv = (TextView) findViewById(R.id.title);
		tv.setText(this.getString(R.string.strongbox) + " - "
				+ this.getString(R.string.picture));
	}

	private void cancel() {
		// Reloading rebuilds _mapSelected, so every check made in remove mode is dropped.
		_removeMode = false;
		showButtons(R.id.buttons1, true);
		showButtons(R.id.buttons2, false);
		initGridView();
		
	}

	private void setAllChecked(boolean checked) {
		// Only existing keys are overwritten, so the map keeps one entry per loaded row.
		Set<Long> keys = _mapSelected.keySet();
		for (Long id : keys) {
			_mapSelected.put(id, checked);
		}

	}

	private void sendMessage(int what) {
		if (_handler != null) {
			_handler.sendEmptyMessage(what);
		}
		
	}

	private void processOne() {
		// Example with _count 3: the third call sets _progressValue to 3 and queues
		// PROCESS_SUCCESS.
		_progressValue++;
		_progress.setProgress(_progressValue);
		if (_count == _progressValue) {
			sendMessage(PROCESS_SUCCESS);
		}
	}

	private void processSuccess() {
		// Counters return to zero so the next confirm starts counting from nothing; cancel() then
		// leaves remove mode and reloads without the moved rows.
		_count = 0;
		_progressValue = 0;
		_progress.setMax(_count);
		_progress.setProgress(_progressValue);
		_progress.cancel();
		cancel();
	}

	private void startProcess() {
		_progress = new ProgressDialog(this);
		_progress.setMessage(getString(R.string.processing));
		_progress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		_progress.setMax(_count);
		// Not cancelable, so the dialog stays up until processSuccess closes it.
		_progress.setCancelable(false);
		_progress.show();
		
	}

	private void confirm() {
		// A selection exists only if some entry is true; otherwise a toast is shown and nothing
		// runs.
		if (_mapSelected.containsValue(true)) {
			_listSelect = new LinkedList<Long>();
			Set<Long> keys = _mapSelected.keySet();
			for (Long id : keys) {
				Boolean value = _mapSelected.get(id);
				if (value) {
					_listSelect.add(id);
				}
			}
			// _count is set before START_PROCESS is queued; because the handler handles messages
			// in order, startProcess has created _progress before any PROCESS_ONE from the task is
			// handled.
			_count = _listSelect.size();
			sendMessage(START_PROCESS);
			new AsyncProcess().execute((Void) null);
		} else {
			ToastUtil.alertShort(this, R.string.select_nothing);
		}
	}

	private void makeIni() {
		// Keys are folder paths holding an INI file; each value lists the INI keys to drop for the
		// selected items in that folder.
		HashMap<String, List<String>> map = PrivateMediaDBHelper
				.getEncryptImageHashMap(_listSelect);
		Set<Map.Entry<String, List<String>>> setEntry = map.entrySet();
		for (Map.Entry<String, List<String>> entry : setEntry) {
			final String path = entry.getKey();
			List<String> list = entry.getValue();
			INIHandler ini = new INIHandler(path + "/" + INIConstants.IMAGE_CONFIG_INI_FILE);
			HashMap<String, String> iniMap = ini.read();
			// A missing or unreadable INI starts from an empty map, so the file is still written.
			if (iniMap == null) {
				iniMap = new HashMap<String, String>();
			}
			for (String key : list) {
				iniMap.remove(key);
			}
			try {
				ini.writeTo(iniMap);
			} catch (IOException e) {
				e.printStackTrace();
				LoggerFactory.logger.error(getClass(),
						"INIHandler.writeTo error", path + "/" + INIConstants.IMAGE_CONFIG_INI_FILE);
			}
		}
	}

	/**
	 * Renames the file from item.path back to item.data. Only when that works, it re-inserts the
	 * stored metadata, including the extra "isprivate" column, into the external image store and
	 * deletes the private row.
	 */
	private void removeFromPrivate(long id) {
		PrivateMediaItem item = PrivateMediaDBHelper
				.fetchPrivateMediaItemById(id);
		LoggerFactory.logger.error(getClass(), item.displayName);
		File f = new File(item.path);
		String newName = item.data;
		File newFile = new File(newName);
		// If the rename fails, the method returns and both the file and the private row stay where
		// they were.
		if (!f.renameTo(newFile)) {
			return;
		}
		ContentValues values = new ContentValues();
		values.put(Images.Media.TITLE, item.title);
		values.put(Images.Media.DISPLAY_NAME, item.displayName);
		values.put(Images.Media.DESCRIPTION, item.description);
		values.put(Images.Media.DATE_ADDED, item.dateAdded);
		values.put(Images.Media.DATE_TAKEN, item.dateTaken);
		values.put(Images.Media.DATE_MODIFIED, item.dateModified);
		values.put(Images.Media.MIME_TYPE, item.mimeType);
		values.put(Images.Media.ORIENTATION, item.orientation);
		values.put(Images.Media.SIZE, item.size);
		values.put(Images.Media.DATA, item.data);
		values.put("isprivate", item.isPrivate);
		this.getContentResolver().insert(
				MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
		// The private row is deleted only after the MediaStore insert has been made.
		PrivateMediaDBHelper.deletePrivateMediaItemById(id);
	}

	/*****
	 * 标记gallery3d是否安装
	 */
	private void checkGallery3DInstall() {
		int gallery3DState = DefaultPreferenceUtil.getInt(
				this, Gallery3DInstall, G3D_NOT_SCAN);
		if (gallery3DState == G3D_NOT_SCAN) {
			PackageManager packageManager = this.getPackageManager();
			try {
				// getApplicationIcon throws NameNotFoundException when the package is absent, so
				// reaching the next line means it is installed.
				packageManager.getApplicationIcon("com.cooliris.media");
				gallery3DState = G3D_INSTALLED;
				LoggerFactory.logger.error(getClass(), "install");
			} catch (PackageManager.NameNotFoundException e) {
				gallery3DState = G3D_NOT_INSTALLED;
				LoggerFactory.logger.error(getClass(), "not install");
			}
			DefaultPreferenceUtil.setInt(this,
					Gallery3DInstall, gallery3DState);
		}
		
	}

	/**
	 * Runs on the AsyncLoader worker thread.
	 */
	private void initItem() {
		checkGallery3DInstall();
		_cursor = PrivateMediaDBHelper.fetchPrivateMediaItemCursor();
		startManagingCursor(_cursor);
		if (_cursor != null) {
			// Sized to the row count; every id starts unchecked, and the loop leaves the cursor
			// past its last row.
			_mapSelected = new HashMap<Long, Boolean>(_cursor.getCount());
			while (_cursor.moveToNext()) {
				_mapSelected.put(_cursor.getLong(0), false);
			}
		}

		// Hands the view update back to the main thread.
		_handler.post(initFinish);
	}

	/**
	 * The spinner stays up until initFinish dismisses it after loading.
	 */
	private void initGridView() {
		_progressDialog = new ProgressDialog(this);
		_progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		_progressDialog.setMessage(getString(R.string.loading));
		_progressDialog.setCancelable(false);
		_progressDialog.show();
		new AsyncLoader().execute((Void) null);
	}

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.private_picture);
		AdMgr.initAd(this);

		// The database helper is initialised before onResume triggers the first load.
		DBHelper.init(this);
		init();
	}

	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		Intent intent = new Intent(this, SlideShow.class);
		// SlideShow runs the same private-media fetch and uses this grid position as its starting
		// row.
		intent.putExtra(SlideShow.POSITION, position);
		startActivity(intent);
	}

	@Override
	protected void onResume() {
		// Reloading on every resume makes items added in LocalMedia appear on return.
		initGridView();
		super.onResume();
	}
}
