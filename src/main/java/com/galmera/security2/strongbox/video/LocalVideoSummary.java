/*
 * Shows one row per media-store video bucket, with its name, directory and video count, and opens
 * LocalVideoList for the chosen bucket. A background task scans every external video and keeps one
 * MediaData per bucket id, taken from the first row seen and bumped for each further row. It then
 * turns that map into a list of MediaDir and posts it to the main thread, where the adapter is set
 * and the spinner removed.
 */
package com.galmera.security2.strongbox.video;

import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;

import com.galmera.security2.R;
import com.galmera.security2.ad.AdMgr;
import com.galmera.security2.db.DBHelper;
import com.galmera.security2.strongbox.photo.data.MediaData;
import com.galmera.security2.strongbox.photo.data.MediaDir;
import com.galmera.security2.strongbox.video.adapter.LocalVideoSummaryAdapter;
import com.galmera.util.StringUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class LocalVideoSummary extends ListActivity implements
		AdapterView.OnItemClickListener {
	/**
	 * Maps bucket id to the first video seen in that bucket plus its running count; only initData
	 * fills it.
	 */
	private Map<Long, MediaData> _mapMediaData = new HashMap<Long, MediaData>();
	private ProgressDialog _progressDialog;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.local_video_file);
		AdMgr.initAd(this);
		DBHelper.init(this);

		_progressDialog = new ProgressDialog(this);
		_progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		_progressDialog.setMessage(getString(R.string.loading));
		_progressDialog.setCancelable(false);

		_progressDialog.show();
		// The back button is bound before loading starts, so it works while the spinner is up.
		initButton();
		new AsyncLoader().execute((Void) null);

	}

	private void initButton() {
		Button backButton = (Button) findViewById(R.id.private_media);
		backButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	/**
	 * Built on the main thread with the activity, so runnables posted from the background task run
	 * there.
	 */
	protected Handler _handler = new Handler();

	class AsyncLoader extends AsyncTask<Void, Void, Integer> {
		protected Integer doInBackground(Void... v) {
			initData();
			initList();
			return null;
		}
	}

	// groups the videos by bucket, counting the videos of each bucket
	private void initData() {
		Cursor cursor = null;
		try {
			cursor = getContentResolver().query(
					MediaStore.Video.Media.EXTERNAL_CONTENT_URI, null, null, null,
					null);
			if (cursor == null) {
				return;
			}

			// Column indexes are looked up once and reused for every row.
			int dataIndex = cursor.getColumnIndex(MediaStore.Video.Media.DATA);
			int displayNameIndex = cursor
					.getColumnIndex(MediaStore.Video.Media.DISPLAY_NAME);
			int idIndex = cursor.getColumnIndex(MediaStore.Video.Media._ID);
			int bucketIdIndex = cursor
					.getColumnIndex(MediaStore.Video.Media.BUCKET_ID);
			int bucketDisplayNameIndex = cursor
					.getColumnIndex(MediaStore.Video.Media.BUCKET_DISPLAY_NAME);
			while (cursor.moveToNext()) {
				String data = cursor.getString(dataIndex);
				long bucketId = cursor.getLong(bucketIdIndex);
				// The first row of a bucket supplies the id, path and names kept for the whole
				// bucket; later rows only raise number.
				MediaData mediaData = _mapMediaData.get(bucketId);
				if (mediaData == null) {
					long id = cursor.getLong(idIndex);
					String displayName = cursor.getString(displayNameIndex);
					String dirName = cursor.getString(bucketDisplayNameIndex);
					mediaData = new MediaData(id, data, dirName, displayName);
					_mapMediaData.put(bucketId, mediaData);
				} else {
					mediaData.number++;
					_mapMediaData.put(bucketId, mediaData);
				}
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}

	List<MediaDir> _listMediaDir = null;

	private void initList() {
		// Rows follow HashMap iteration order, which is not defined. onItemClick depends on the
		// adapter showing this same list by position.
		_listMediaDir = new ArrayList<MediaDir>(_mapMediaData.size());
		Set<Map.Entry<Long, MediaData>> entrySet = _mapMediaData.entrySet();
		for (Map.Entry<Long, MediaData> entry : entrySet) {
			MediaData mediaData = entry.getValue();
			// The directory of the bucket's first video stands for the bucket; LocalVideoList
			// reads and writes its INI file there.
			String path = StringUtil.getDirByPath(mediaData.path);
			MediaDir mediaDir = new MediaDir(mediaData.dirName, path,
					mediaData.number, entry.getKey(), mediaData.id);

			_listMediaDir.add(mediaDir);
		}

		_handler.post(initFinish);
	}

	final Runnable initFinish = new Runnable() {

		public void run() {

			// Runs on the main thread and needs _listMediaDir, which initList fills before posting
			// this.
			getListView().setOnItemClickListener(LocalVideoSummary.this);
			LocalVideoSummaryAdapter adapter = new LocalVideoSummaryAdapter(
					LocalVideoSummary.this, _listMediaDir);
			getListView().setAdapter(adapter);
			_progressDialog.dismiss();
		}
	};

	@Override
	public void onItemClick(AdapterView<?> parent, View v, int position,
			long id) {
		// Position indexes _listMediaDir directly, since the adapter was built from that list.
		MediaDir mediaDir = _listMediaDir.get(position);
		Intent intent = new Intent(LocalVideoSummary.this, LocalVideoList.class);
		intent.putExtra(LocalVideoList.BUCKET_ID, mediaDir.bucketId);
		intent.putExtra(LocalVideoList.PATH, mediaDir.path);
		startActivity(intent);
		// This screen closes itself here; LocalVideoList starts it again on back or cancel.
		finish();

	}

}
