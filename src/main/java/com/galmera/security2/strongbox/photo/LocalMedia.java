/*
 * Lists the image folders (media-store buckets), each with a picture count. Picking one opens
 * LocalFileList for that bucket and closes this screen. AsyncLoader scans all images once on a
 * worker thread and groups them in _mapMediaData. It then turns the groups into the _listMediaDir
 * rows and posts initFinish, which attaches the adapter and dismisses the spinner.
 */
package com.galmera.security2.strongbox.photo;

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
import com.galmera.security2.strongbox.photo.adapter.LocalMediaAdapter;
import com.galmera.security2.strongbox.photo.data.MediaData;
import com.galmera.security2.strongbox.photo.data.MediaDir;
import com.galmera.util.StringUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class LocalMedia extends ListActivity implements AdapterView.OnItemClickListener{

	private ProgressDialog _progressDialog;
	
	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		setContentView(R.layout.local_pic_file);
		
		AdMgr.initAd(this);
		DBHelper.init(this);
		_progressDialog = new ProgressDialog(this);
		_progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		_progressDialog.setMessage(getString(R.string.loading));
		_progressDialog.setCancelable(false);
		_progressDialog.show();
		new AsyncLoader().execute((Void) null);
	}
	
	class AsyncLoader extends AsyncTask<Void, Void, Integer>{

		@Override
		protected Integer doInBackground(Void... params) {
			initButton();
			initData();
			initList();
			return null;
		}
		
	}

	/**
	 * Keyed by bucket id. Each MediaData holds the first image seen in that bucket, namely its id,
	 * path, display name and bucket name, plus a running count.
	 */
	private Map<Long, MediaData> _mapMediaData = new HashMap<Long, MediaData>();
	
	private void initButton(){
		Button backButton = (Button)findViewById(R.id.private_media);
		backButton.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				// This button only closes the screen.
				finish();
			}
		});
	}
	
	// groups the images by bucket, counting the images in each one
	private void initData(){
		
		Cursor cursor = null;
		int dataIndex;
		int displayNameIndex;
		int idIndex;
		int bucketIdIndex;
		int bucketNameIndex;
		try{
			// No filter or sort order is given, so each bucket's sample image is whichever of its
			// rows the provider returns first.
			cursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null, null, null, null);
			if(cursor == null){
				return;
			}
			// The column positions are looked up once, before the loop, and reused for every row.
			dataIndex = cursor.getColumnIndex(MediaStore.MediaColumns.DATA);
			displayNameIndex = cursor.getColumnIndex(MediaStore.MediaColumns.DISPLAY_NAME);
			idIndex = cursor.getColumnIndex(MediaStore.MediaColumns._ID);
			bucketIdIndex = cursor.getColumnIndex(MediaStore.Images.ImageColumns.BUCKET_ID);
			bucketNameIndex = cursor.getColumnIndex(MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME);
		
			while(cursor.moveToNext()){
				String data = cursor.getString(dataIndex);
				long bucketId = cursor.getLong(bucketIdIndex);
				// Example with rows in buckets A, A, B: the first A creates a MediaData, the
				// second raises its number, and B creates a new one. The put in the else branch
				// stores the same object again, which leaves the map unchanged.
				MediaData mediaData = _mapMediaData.get(bucketId);
				if(mediaData == null){
					long id = cursor.getLong(idIndex);
					String displayName = cursor.getString(displayNameIndex);
					String dirName = cursor.getString(bucketNameIndex);
					mediaData = new MediaData(id, data, dirName, displayName);
					_mapMediaData.put(bucketId, mediaData);
				}else{
					mediaData.number++;
					_mapMediaData.put(bucketId, mediaData);
				}
			}
		}finally{
			// The cursor is closed even if the loop throws.
			if(cursor != null){
				cursor.close();
			}
		}
		
	}
	
	/**
	 * Built on the worker thread and read by initFinish and onItemClick. The adapter receives this
	 * same list, so row positions index it directly.
	 */
	List<MediaDir> _listMediaDir = null;
	private void initList(){
		// Rows follow HashMap iteration order; they are not sorted.
		_listMediaDir = new ArrayList<MediaDir>(_mapMediaData.size());
		Set<Map.Entry<Long, MediaData>> entrySet = _mapMediaData.entrySet();
		for(Map.Entry<Long, MediaData> entry : entrySet){
			MediaData mediaData = entry.getValue();
			// The folder is taken from the sample image's path. It becomes the PATH extra, where
			// LocalFileList reads and writes its map file.
			String dirpath = StringUtil.getDirByPath(mediaData.path);
			MediaDir mediaDir = new MediaDir(mediaData.dirName, dirpath, 
					mediaData.number, entry.getKey(), mediaData.id);
			_listMediaDir.add(mediaDir);
		}
		_handler.post(initFinish);
	}
	
	/**
	 * Created with the activity on the main thread, so initFinish, posted from the worker, runs on
	 * the main thread.
	 */
	protected Handler _handler = new Handler();  
	final Runnable initFinish = new Runnable() {
		public void run() {
	        getListView().setOnItemClickListener(LocalMedia.this);
	        LocalMediaAdapter adapter= new LocalMediaAdapter(LocalMedia.this, _listMediaDir);  
	        LocalMedia.this.getListView().setAdapter(adapter);  
			_progressDialog.dismiss();
		}
	};

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// position indexes _listMediaDir directly, because the adapter was built from this same
		// list.
		MediaDir mediaDir = _listMediaDir.get(position);
		Intent intent = new Intent(this, LocalFileList.class);
		// Both extras are read by LocalFileList. This screen finishes afterwards, and
		// LocalFileList's back handling starts it again.
		intent.putExtra(LocalFileList.BUCKET_ID, mediaDir.bucketId);
		intent.putExtra(LocalFileList.PATH, mediaDir.path);
		startActivity(intent);
		finish();
	}
	
}
