/*
 * Lists the videos of one media-store bucket, lets the user tick some of them, and moves the
 * ticked files into a hidden directory. A background loader queries the bucket named in the
 * intent, fills a map of video id to ticked flag, and posts the adapter setup to the main thread.
 * On confirm, the ticked ids are copied to a list and a progress dialog is opened through the
 * handler. A second background task then moves each file, records it in the private video database
 * and in an INI map of original path to new path, and deletes its media-store row. Each handled id
 * posts a progress message, and when the count reaches the number selected the screen closes.
 */
package com.galmera.security2.strongbox.video;

import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.ContentUris;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;

import com.galmera.logger.LoggerFactory;
import com.galmera.security2.R;
import com.galmera.security2.ad.AdMgr;
import com.galmera.security2.db.DBHelper;
import com.galmera.security2.db.PrivateMediaDBHelper;
import com.galmera.security2.strongbox.inifile.INIConstants;
import com.galmera.security2.strongbox.inifile.INIHandler;
import com.galmera.security2.strongbox.video.adapter.LocalVideoAdapter;
import com.galmera.security2.strongbox.video.data.PrivateVideoItem;
import com.galmera.security2.util.SecurityUtil;
import com.galmera.util.IOUtil;
import com.galmera.util.MD5;
import com.galmera.util.ToastUtil;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class LocalVideoList extends ListActivity implements
		AdapterView.OnItemClickListener {
	/**
	 * Intent extra keys; LocalVideoSummary fills them with the chosen bucket's id and its
	 * directory path.
	 */
	public static final String BUCKET_ID = "bucket_id";
	public static final String PATH = "path";
	// hidden directory that holds the moved videos
	private static final String VIDEO_ROOT_DIR = INIConstants.ROOT_DIR + "/" + INIConstants.VIDEO_CONFIG_INI_FILE + "/";

	/**
	 * Spinner shown while the bucket loads; initFinish dismisses it.
	 */
	private ProgressDialog _progressDialog;

	/**
	 * Maps video _ID to its ticked flag. AsyncLoader builds it with every entry false, the
	 * select-all button rewrites it, confirm reads it, and the same map is handed to the adapter.
	 */
	private Map<Long, Boolean> _mapSelected = null;
	/**
	 * True means the next press of the select-all button ticks everything; the value flips after
	 * each press.
	 */
	private boolean _selectAll = true;
	private Cursor _cursor = null;

	/**
	 * Created with the activity on the main thread, so messages sent from the mover task are
	 * handled there and may touch dialogs. Messages run in send order: START_PROCESS is queued
	 * before the mover starts, so _progress exists before any PROCESS_ONE is handled.
	 */
	protected Handler _handler = new Handler() {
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
	private static final int START_PROCESS = 1;
	private static final int PROCESS_SUCCESS = 2;
	private static final int PROCESS_ONE = 3;

	/**
	 * Runs on the main thread once loading is done: it builds the adapter over the bucket cursor
	 * and the selection map, then removes the spinner.
	 */
	final Runnable initFinish = new Runnable() {
		public void run() {
			LocalVideoAdapter adapter = new LocalVideoAdapter(
					LocalVideoList.this, _cursor, _mapSelected);
			getListView().setAdapter(adapter);
			getListView().setOnItemClickListener(LocalVideoList.this);

			_progressDialog.dismiss();
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.file_list);
		AdMgr.initAd(this);
		DBHelper.init(this);

		_progressDialog = new ProgressDialog(this);
		_progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		_progressDialog.setMessage(getString(R.string.loading));
		_progressDialog.setCancelable(false);

		_progressDialog.show();
		new AsyncLoader().execute((Void) null);

	}

	/**
	 * Only replaces the values of keys already present, which does not change the map's structure,
	 * so writing while iterating the key set does not throw ConcurrentModificationException.
	 */
	private void setAllChecked(boolean isChecked) {
		Set<Long> keys = _mapSelected.keySet();
		for (Long id : keys) {
			_mapSelected.put(id, isChecked);
		}

	}

	private void initButton() {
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
				// Redraws the visible rows so their check state follows the map.
				getListView().invalidateViews();
			}
		});

		Button cancelButton = (Button) findViewById(R.id.cancel);
		cancelButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				back();
			}
		});

		Button confirmButton = (Button) findViewById(R.id.confirm);
		confirmButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				confirm();
			}
		});
	}

	class AsyncLoader extends AsyncTask<Void, Void, Integer> {
		protected Integer doInBackground(Void... v) {
			// Bucket id 0 is used when the extra is absent.
			_bucketId = getIntent().getLongExtra(BUCKET_ID, 0l);
			LoggerFactory.logger.error(this.getClass(), "_bucketId",
					_bucketId);
			_cursor = getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
					null, MediaStore.Video.Media.BUCKET_ID + "=?",
					new String[] { String.valueOf(_bucketId) }, null);
			startManagingCursor(_cursor);
			if (_cursor != null) {
				// Every video of the bucket starts unticked, keyed by its _ID column.
				_mapSelected = new HashMap<Long, Boolean>(_cursor.getCount());
				while (_cursor.moveToNext()) {
					_mapSelected.put((_cursor.getLong(_cursor
							.getColumnIndex(MediaStore.Video.Media._ID))), false);
				}

			}
			initButton();
			// The adapter must be set on the main thread, so the setup is posted to the handler.
			_handler.post(initFinish);

			return null;
		}
	}

	class AsyncProcess extends AsyncTask<Void, Void, Integer> {
		protected Integer doInBackground(Void... v) {
			// The INI file sits in the bucket directory passed by LocalVideoSummary and maps each
			// original path to its hidden path.
			String root = getIntent().getStringExtra(PATH);
			String filePath = root + "/" + INIConstants.VIDEO_CONFIG_INI_FILE;
			INIHandler iniHandler = new INIHandler(filePath);
			mapFiles = iniHandler.read();
			// When read returns null, an empty map is used so that the moves below can still be
			// recorded.
			if (mapFiles == null) {
				mapFiles = new HashMap<String, String>();
			}

			// PROCESS_ONE is sent after each id whether or not its move succeeded, so the progress
			// count reaches the number selected.
			for (Long id : _listSelect) {
				moveToPrivate(id);
				sendMessage(PROCESS_ONE);
			}

			try {
				// The whole map, old entries plus new ones, is written back once after all moves.
				// A failed write is only logged and does not undo moves already done.
				iniHandler.writeTo(mapFiles);
			} catch (IOException e) {
				e.printStackTrace();
				LoggerFactory.logger.error(this.getClass(),
						"INIHandler.writeTo error", filePath);
			}
			return null;
		}
	}

	/**
	 * Ids that were ticked when confirm ran; the mover task iterates over them.
	 */
	private List<Long> _listSelect = null;

	private void startProcess() {
		_progress = new ProgressDialog(this);
		_progress.setMessage(getString(R.string.processing));
		_progress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		// The maximum is the number of ticked videos, so each PROCESS_ONE advances the bar by one.
		_progress.setMax(_count);
		_progress.setCancelable(false);
		_progress.show();
	}

	private void confirm() {
		// With nothing ticked, only a toast is shown and no task starts.
		if (_mapSelected.containsValue(true)) {
			_listSelect = new LinkedList<Long>();
			Set<Long> keys = _mapSelected.keySet();
			for (Long id : keys) {
				Boolean isSelected = _mapSelected.get(id);
				if (isSelected) {
					_listSelect.add(id);
				}
			}
			// _count must be set before the handler runs startProcess, which uses it as the bar's
			// maximum.
			_count = _listSelect.size();
			sendMessage(START_PROCESS);

			new AsyncProcess().execute((Void) null);
		} else {
			ToastUtil.alertShort(this, R.string.select_nothing);
		}
	}

	private ProgressDialog _progress;
	private int _count = 0;
	private int _progressValue = 0;

	/**
	 * Example: with 3 ids ticked, _count is 3, and the third PROCESS_ONE brings _progressValue to
	 * 3 and queues PROCESS_SUCCESS.
	 */
	private void processOne() {
		_progressValue++;
		_progress.setProgress(_progressValue);

		if (_count == _progressValue) {
			sendMessage(PROCESS_SUCCESS);
		}
	}

	/**
	 * Resets both counters and the bar so a later run starts from zero, then closes the dialog and
	 * the screen.
	 */
	private void processSuccess() {
		_count = 0;
		_progressValue = 0;
		_progress.setMax(0);
		_progress.setProgress(0);
		_progress.cancel();
		finish();
	}

	private void sendMessage(int what) {
		if (_handler != null) {
			_handler.sendEmptyMessage(what);
		}
	}

	/**
	 * Maps original path to hidden path. AsyncProcess loads it from the INI file and writes it
	 * back, and moveToPrivate adds to it.
	 */
	private HashMap<String, String> mapFiles = null;

	private long _bucketId;

	// moves the video file into the hidden directory, records it and removes it from the media store
	private void moveToPrivate(long mediaId) {
		// A null item, meaning no media-store row for the id, makes this video be skipped.
		PrivateVideoItem item = getPrivateVideoItemById(mediaId);
		if (item != null) {
			File file = new File(item.data);
			// The hidden file name is the MD5 of the original full path, so it depends only on
			// where the video was.
			String newPath = VIDEO_ROOT_DIR + MD5.getMD5(item.data);
			File dstFile = new File(newPath);
			IOUtil.ensureDirExists(dstFile);
			// A video that cannot be moved stays where it is, listed and unrecorded.
			if (!file.renameTo(dstFile)) {
				return;
			}
			// These are recorded only after a successful rename: the INI entry, the item's new
			// path, and the private database row.
			mapFiles.put(item.data, newPath);
			item.path = newPath;
			PrivateMediaDBHelper.addPrivateVideoItem(item);

			// Deleting the media-store row keeps the moved file out of later media-store queries
			// such as this screen's loader.
			Uri deleteUri = ContentUris.withAppendedId(
					MediaStore.Video.Media.EXTERNAL_CONTENT_URI, mediaId);
			getContentResolver().delete(deleteUri, null, null);
		}
	}

	/**
	 * Returns null when the query yields no cursor or no row. The cursor is closed in finally on
	 * every path.
	 */
	private PrivateVideoItem getPrivateVideoItemById(long id) {
		Cursor cursor = null;
		try {
			cursor = getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
					null, MediaStore.Video.Media._ID + "=?",
					new String[] { String.valueOf(id) }, null);
			if (cursor == null) {
				return null;
			}

			if (cursor.moveToNext()) {
				PrivateVideoItem item = new PrivateVideoItem();
				item.title = cursor.getString(cursor
						.getColumnIndex(MediaStore.Video.Media.TITLE));
				item.displayName = cursor.getString(cursor
						.getColumnIndex(MediaStore.Video.Media.DISPLAY_NAME));
				item.description = cursor.getString(cursor
						.getColumnIndex(MediaStore.Video.Media.DESCRIPTION));
				item.mimeType = cursor.getString(cursor
						.getColumnIndex(MediaStore.Video.Media.MIME_TYPE));
				item.size = cursor.getLong(cursor
						.getColumnIndex(MediaStore.Video.Media.SIZE));
				item.data = cursor.getString(cursor.
						getColumnIndex(MediaStore.Video.Media.DATA));
				// The thumbnail comes only from the adapter's bitmap cache; a video whose
				// thumbnail was never cached is stored without one.
				Bitmap bitmap = LocalVideoAdapter._mapCacheBitmap.get(id);
				if (bitmap != null) {
					item.thumbnails = SecurityUtil.Bitmap2Bytes(bitmap);
				}
				return item;
			} else {
				return null;
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View v, int position,
			long id) {
		// The adapter's item at this position is a cursor on that row. Its _ID builds the content
		// URI handed to a viewer activity.
		Cursor cursor = (Cursor) getListView().getAdapter().getItem(position);
		Uri uri = ContentUris.withAppendedId(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, cursor.getLong(cursor.getColumnIndex(MediaStore.Video.Media._ID)));
		Intent intent = new Intent(Intent.ACTION_VIEW, uri);
		intent.putExtra("windowTitle", "test");
		intent.putExtra("mediaTypes", 1);
		startActivity(intent);
	}
	
	

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is consumed so that it reopens the bucket summary instead of only closing this
		// screen.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			back();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * LocalVideoSummary finishes itself when it opens this list, so it is started again here to
	 * return to it.
	 */
	private void back() {
		Intent intent = new Intent(this, LocalVideoSummary.class);
		startActivity(intent);
		finish();
	}
}
