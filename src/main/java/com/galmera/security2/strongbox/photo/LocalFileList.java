/*
 * Shows the images of one media-store bucket with checkboxes and moves the chosen ones into a
 * private folder. onCreate shows a spinner, AsyncLoader queries the bucket and marks every image
 * unchecked, and initFinish attaches the adapter. confirm collects the checked ids and posts
 * START_PROCESS to open a progress bar. AsyncProcess then moves each picture and reports
 * PROCESS_ONE per id. When the count is reached, PROCESS_SUCCESS closes the bar and finishes. The
 * path map is loaded before the moves and saved once after them.
 */
package com.galmera.security2.strongbox.photo;

import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.ContentUris;
import android.content.Intent;
import android.database.Cursor;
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
import com.galmera.security2.strongbox.photo.adapter.LocalFileAdapter;
import com.galmera.security2.strongbox.photo.data.PrivateMediaItem;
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

public class LocalFileList extends ListActivity implements AdapterView.OnItemClickListener{
	
	
	private ProgressDialog _progressDialog;
	private long _bucketId;
	/**
	 * Keyed by image _ID, with the value as the checkbox state. The same map is given to
	 * LocalFileAdapter, so its toggles and setAllChecked see one shared state. It is null until
	 * AsyncLoader has run.
	 */
	private Map<Long, Boolean> _mapSelected = null;
	/**
	 * True means the next press of the select-all button checks every image.
	 */
	private boolean _selectAll = true;
	private Cursor _cursor = null;
	// directory where hidden pictures are moved to
	private static final String PIC_ROOT_DIR = INIConstants.ROOT_DIR + "/" 
		+ INIConstants.IMAGE_CONFIG_INI_FILE + "/";
	/**
	 * Maps each original picture path to its new path. It is loaded and saved by AsyncProcess and
	 * filled by moveToPrivate.
	 */
	private HashMap<String, String> mapFiles = null;
	/**
	 * These extra keys are filled by LocalMedia.onItemClick before this screen starts.
	 */
	public static final String PATH = "path";
	public static final String BUCKET_ID = "bucket_id";
	private static final int START_PROCESS = 1;
	private static final int PROCESS_SUCCESS = 2;
	private static final int PROCESS_ONE = 3;
	private ProgressDialog _progress;
	/**
	 * Built when the activity is constructed on the main thread, so messages sent from
	 * AsyncProcess's worker thread run the dialog updates on the main thread.
	 */
	protected Handler _handler = new Handler() {  
		@Override
        public void handleMessage(Message message) {
			super.handleMessage(message);
			switch(message.what){
				case START_PROCESS:
				{
					startProcess();
					break;
				}
				case PROCESS_SUCCESS:
				{
					processSuccess();
					break;
				}
				case PROCESS_ONE:
				{
					processOne();
					break;
				}
			}
		}
	};
	
	@Override
	public void onCreate(Bundle savedInstanceState){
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
	
	class AsyncLoader extends AsyncTask<Void, Void, Integer>{

		@Override
		protected Integer doInBackground(Void... params) {
			// A missing extra gives 0, and the query then matches bucket id "0".
			_bucketId = LocalFileList.this.getIntent().getLongExtra(BUCKET_ID, 0);
			LoggerFactory.logger.error(getClass(), "_bucketId", _bucketId);
			_cursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null,
					MediaStore.Images.Media.BUCKET_ID + "=?", new String[]{String.valueOf(_bucketId)}, null);
			LocalFileList.this.startManagingCursor(_cursor);
			if(_cursor != null){
				_mapSelected = new HashMap<Long, Boolean>(_cursor.getCount());
				while(_cursor.moveToNext()){
					// Every image in the bucket starts out unchecked.
					_mapSelected.put(_cursor.getLong(_cursor.getColumnIndex(MediaStore.Images.ImageColumns._ID)), false);
				}
			}
			initButton();
			// Posted to the handler so that attaching the adapter and dismissing the spinner run
			// on the main thread.
			_handler.post(initFinish);
			return null;
		}
		
		
	}
	
	private void setAllChecked(boolean checked){
		Set<Long> keys = _mapSelected.keySet();
		// Replacing the value of an existing key is not a structural change, so changing values
		// while iterating over keySet is allowed.
		for(Long id : keys){
			_mapSelected.put(id, checked);
		}
	}
	
	private void initButton(){
		final Button selectAllButton = (Button)findViewById(R.id.select_all);
		selectAllButton.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				// The label and action alternate on each press. The first press checks all and
				// shows clear_all, and the second unchecks all and shows select_all.
				if(_selectAll){
					setAllChecked(true);
					selectAllButton.setText(R.string.clear_all);
				}else{
					setAllChecked(false);
					selectAllButton.setText(R.string.select_all);
				}
				_selectAll = !_selectAll;
				// Forces the visible rows to redraw with the new checkbox states.
				getListView().invalidateViews();
			}
		});
		Button cancelButton = (Button)findViewById(R.id.cancel);
		cancelButton.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				back();
			}
		});
		Button confirmButton = (Button)findViewById(R.id.confirm);
		confirmButton.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				confirm();
			}
		});
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The adapter's item is its cursor, moved to the tapped row, so the _ID read here belongs
		// to that row.
		Cursor c = (Cursor)getListView().getAdapter().getItem(position);
		Uri uri = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 
				c.getLong(c.getColumnIndex(MediaStore.Images.ImageColumns._ID)));
		Intent intent = new Intent(Intent.ACTION_VIEW, uri);
		intent.putExtra("windowTitle", "test");
		intent.putExtra("mediaTypes", 1);
		startActivity(intent);
	}
	
	private List<Long> _listSelect = null;
	
	private void confirm(){
		// With nothing checked, only a toast appears and no task starts.
		if(_mapSelected.containsValue(true)){
			_listSelect = new LinkedList<Long>();
			Set<Long> keys = _mapSelected.keySet();
			for(Long id : keys){
				Boolean value = _mapSelected.get(id);
				if(value){
					_listSelect.add(id);
				}
			}
			// _count must be set before START_PROCESS, because startProcess uses it as the bar's
			// maximum. The message is queued before the task starts, so the dialog exists before
			// the first PROCESS_ONE arrives on the same queue.
			_count = _listSelect.size();
			sendMessage(START_PROCESS);
			new AsyncProcess().execute((Void) null);
		}else{
			ToastUtil.alertShort(this, R.string.select_nothing);
		}
	}
	
	class AsyncProcess extends AsyncTask<Void, Void, Integer>{

		@Override
		protected Integer doInBackground(Void... params) {
			// The map file sits in the bucket's folder under the image name. If read gives null
			// because the file is missing or unreadable, an empty map is used, and writeTo later
			// saves that map over the file.
			String path = getIntent().getStringExtra(PATH) + "/" + INIConstants.IMAGE_CONFIG_INI_FILE;
			INIHandler ini = new INIHandler(path);
			mapFiles = ini.read();
			if(mapFiles == null){
				mapFiles = new HashMap<String, String>();
			}
			for(Long id : _listSelect){
				moveToPrivate(id);
				// Sent for every id, even when the move was skipped, so processOne's counter still
				// reaches _count.
				sendMessage(PROCESS_ONE);
			}
			try{
				// Saved once, after all moves. If the write fails, the files stay moved and the
				// failure is only logged.
				ini.writeTo(mapFiles);
			}catch(IOException e){
				e.printStackTrace();
				LoggerFactory.logger.error(getClass(), "INIHandler.writeTo error", path);
			}
			return null;
		}
		
	}
	
	private void sendMessage(int what){
		if(_handler != null){
			_handler.sendEmptyMessage(what);
		}
	}
	
	/**
	 * Example with three ids: the bar shows 1, 2, then 3. At 3, _progressValue equals _count and
	 * PROCESS_SUCCESS is queued.
	 */
	private void processOne(){
		_progressValue++;
		_progress.setProgress(_progressValue);
		if(_count == _progressValue){
			sendMessage(PROCESS_SUCCESS);
		}
	}
	
	/**
	 * Resets the counters and dialog, then finishes without reopening LocalMedia, unlike back().
	 */
	private void processSuccess(){
		_count = 0;
		_progressValue = 0;
		_progress.setMax(0);
		_progress.setProgress(0);
		_progress.cancel();
		LocalFileList.this.finish();
	}
	
	private int _count = 0;
	private int _progressValue = 0;

	private void startProcess(){
		_progress = new ProgressDialog(this);
		_progress.setMessage(getString(R.string.processing));
		_progress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		_progress.setMax(_count);
		_progress.setCancelable(false);
		_progress.show();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key is taken over so that LocalMedia, which finished itself when it opened this
		// screen, is started again.
		if(keyCode == KeyEvent.KEYCODE_BACK){
            back();
            return true;
		}
        return super.onKeyDown(keyCode, event);
	}
	
	private void back(){
		Intent intent = new Intent(this, LocalMedia.class);
		startActivity(intent);
		LocalFileList.this.finish();
	}
	
	final Runnable initFinish = new Runnable() {
		public void run() {
			// The adapter gets the loader's cursor together with the shared selection map. Item
			// clicks are only wired once the adapter is in place.
			LocalFileAdapter adapter= new LocalFileAdapter(LocalFileList.this, _cursor, _mapSelected);  
	        LocalFileList.this.getListView().setAdapter(adapter);  
	        LocalFileList.this.getListView().setOnItemClickListener(LocalFileList.this);
			_progressDialog.dismiss();
		}
	};
	
	// moves the picture into the hidden directory and drops it from the media store
	private void moveToPrivate(long id){
		// An id no longer in the media store gives null, and that image is skipped.
		PrivateMediaItem privateMediaItem = getPrivateMediaItemById(id);
		if(privateMediaItem !=  null){
			File f = new File(privateMediaItem.data);
			// The new name is the MD5 of the original full path, so the same original path always
			// maps to the same file name inside PIC_ROOT_DIR.
			String newName = PIC_ROOT_DIR + MD5.getMD5(privateMediaItem.data);
			File newFile = new File(newName);
			// The target's folder is prepared through IOUtil before the rename is tried.
			IOUtil.ensureDirExists(newFile);
			// a picture that cannot be moved stays where it is, listed and unrecorded
			if(!f.renameTo(newFile)){
				return;
			}
			// Recorded only after a successful rename. The item is stored with its new path, and
			// then its media-store row is deleted so it no longer shows in the bucket.
			mapFiles.put(privateMediaItem.data, newName);
			privateMediaItem.path = newName;
			PrivateMediaDBHelper.addPrivateMediaItem(privateMediaItem);
			Uri uri = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, id);
			getContentResolver().delete(uri, null, null);
			
		}
	}
	
	private PrivateMediaItem getPrivateMediaItemById(long id){
		Cursor cursor = null;
		PrivateMediaItem item = null;
		try{
			// Reads only the first matching row. The finally block closes the cursor on both
			// early-return paths too.
			cursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 
					null, MediaStore.Images.Media._ID + "=?", 
					new String[]{String.valueOf(id)}, null);
			if(cursor  == null){
				return null;
			}
			if(!cursor.moveToNext()){
				return null;
			}
			item = new PrivateMediaItem();
			item.title = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.TITLE));
			item.displayName = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DISPLAY_NAME));
			item.description = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DESCRIPTION));
			item.dateAdded = cursor.getLong(cursor.getColumnIndex(MediaStore.Images.Media.DATE_ADDED));
			item.dateTaken = cursor.getLong(cursor.getColumnIndex(MediaStore.Images.Media.DATE_TAKEN));
			item.dateModified = cursor.getLong(cursor.getColumnIndex(MediaStore.Images.Media.DATE_MODIFIED));
			item.mimeType = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.MIME_TYPE));
			item.orientation = cursor.getInt(cursor.getColumnIndex(MediaStore.Images.Media.ORIENTATION));
			item.size = cursor.getLong(cursor.getColumnIndex(MediaStore.Images.Media.SIZE));
			item.data = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATA));
			item.isPrivate = cursor.getInt(cursor.getColumnIndex("isprivate"));
		}finally{
			if(cursor  != null){
				cursor.close();
			}
		}
		return item;
	}
}
