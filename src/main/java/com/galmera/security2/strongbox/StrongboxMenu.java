/*
 * Lets the user open private pictures, videos or SMS threads from a list that shows how many of
 * each are stored. On each resume, while the NEED_SCAN preference is still true, the list is
 * replaced by a scan prompt. Its OK button starts AsyncScan, which walks /sdcard/ depth first on a
 * background thread, moves marked files into the store, merges their entries into per-directory
 * index files and database rows, and then refreshes SMS thread counts. Progress reaches the UI
 * thread through _handler as file paths, and scanFinish rebuilds the list and closes the dialog.
 */
package com.galmera.security2.strongbox;

import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;

import com.galmera.logger.LoggerFactory;
import com.galmera.security2.R;
import com.galmera.security2.SetPassword;
import com.galmera.security2.ad.AdMgr;
import com.galmera.security2.db.DBHelper;
import com.galmera.security2.db.PrivateMediaDBHelper;
import com.galmera.security2.strongbox.inifile.INIConstants;
import com.galmera.security2.strongbox.inifile.INIHandler;
import com.galmera.security2.strongbox.photo.PrivateMedia;
import com.galmera.security2.strongbox.photo.data.PrivateMediaItem;
import com.galmera.security2.strongbox.sms.PrivateSms;
import com.galmera.security2.strongbox.sms.StrongBoxSMSXML;
import com.galmera.security2.strongbox.sms.XMLStrongBoxUtil;
import com.galmera.security2.strongbox.sms.data.SmsThreadItem;
import com.galmera.security2.strongbox.video.PrivateVideo;
import com.galmera.security2.strongbox.video.data.PrivateVideoItem;
import com.galmera.security2.util.GetBitmapSDKPre5;
import com.galmera.security2.util.SecurityUtil;
import com.galmera.util.IOUtil;
import com.galmera.util.MD5;
import com.galmera.util.StringUtil;
import com.galmera.util.preference.DefaultPreferenceUtil;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;

public class StrongboxMenu extends ListActivity implements AdapterView.OnItemClickListener {
	
	/**
	 * Created in startScan and used by _handler and scanFinish; it is null until the first scan
	 * starts.
	 */
	private ProgressDialog _progressScanDialog;
	/**
	 * Message code for one scanned file; its obj is the file's absolute path, which is shown as
	 * the progress dialog text.
	 */
	private static final int SCAN_ONE = 4;
	
	/**
	 * True while the scan prompt layout replaces the menu; onKeyDown blocks Back during that time,
	 * and startScan clears it.
	 */
	private boolean _isShowScanInfo = false;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.strongbox_menu);
		AdMgr.initAd(this);
		// DBHelper.init runs before onResume, because initList there reads counts through
		// PrivateMediaDBHelper.
		DBHelper.init(this);
		init();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is consumed only while the prompt is shown, so the user has to press OK to leave
		// it; otherwise normal key handling applies.
		if (keyCode == KeyEvent.KEYCODE_BACK
                && _isShowScanInfo) {
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
	
	/**
	 * Wires the password button; startScan calls this again because its setContentView creates
	 * fresh views.
	 */
	private void init(){
		Button passwordButton = (Button) findViewById(R.id.password);
		passwordButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent i = new Intent(StrongboxMenu.this, SetPassword.class);
				startActivity(i);
			}
		});
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		LoggerFactory.logger.error(getClass(), "onResume");
		// The list is rebuilt on every resume so the counts reflect items added or removed in the
		// screens it opens.
		initList();
		needScan();
	}
	
	private void initList(){
		int picCount = PrivateMediaDBHelper.getPrivateMediaItemSize();
		int videoCount = PrivateMediaDBHelper.getPrivateVideoItemSize();
		int smsCount = PrivateMediaDBHelper.getSmsThreadItemSize();
		// The count order of pictures, videos and SMS matches positions 0, 1 and 2 in onItemClick.
		StrongboxMenuAdapter adapter = new StrongboxMenuAdapter(this, new int[]{picCount, videoCount, smsCount});
		getListView().setAdapter(adapter);
		getListView().setOnItemClickListener(this);
	}
	
	private void needScan(){
		// Defaults to true, so the prompt appears on every resume until a scan completes and
		// AsyncScan stores false.
		boolean bScan = DefaultPreferenceUtil.getBoolean(this, NEED_SCAN, true);
		if(bScan){
			_isShowScanInfo = true;
			setContentView(R.layout.scan_info);
			Button b = (Button)findViewById(R.id.ok);
			b.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					startScan();
				}
			});
		}
	}
	
	
	/**
	 * Recursive depth-first walk that runs on the AsyncScan thread; a path whose listFiles returns
	 * null, such as an unreadable directory, is skipped.
	 */
	private void scan(String path){
		
		File file = new File(path);
		
		if(file != null && file.listFiles() != null){
			for(File f : file.listFiles()){
				
				String absolutePath = f.getAbsolutePath();
				
				if(f.isDirectory()){
					scan(absolutePath);
				}
				else{
					
					// Files ending in .vxxoo or .xxoo are moved into the store, while files named
					// like a picture or video index are read and added to the database in place.
					if(absolutePath.endsWith(".vxxoo")){
						updatePrivateVideo(f);
					}
					else if(absolutePath.endsWith(".xxoo")){
						updatePrivatePhoto(f);
					}
					else if(PIC_SETTING_NAME.equals(f.getName())){
						addToPrivatePhoto(f);
					}
					else if(VIDEO_SETTING_NAME.equals(f.getName())){
						addToPrivateVideo(f);
					}
					else if(AT1_SETTING_NAME.equals(f.getName())){
						
					}
					else if(CR3_SETTING_NAME.equals(f.getName())){
						
					}
					
					// Every regular file posts one SCAN_ONE, matched or not, so the dialog shows
					// each path as it is visited.
					Message message = _handler.obtainMessage(SCAN_ONE, f.getAbsolutePath());
					_handler.sendMessage(message);
				}
			}
		}
	}
	
	/**
	 * Reads only the top level of the backup directory. A parsed backup whose tid is not -1 resets
	 * that thread's messageCount to the number of messages the database holds for it; an exception
	 * in one file is printed and the loop goes on to the next file.
	 */
	private void scanSms(){
		
		File file = new File(XMLStrongBoxUtil.DEFAULT_SECURITY_SMS_BACKUP_DIRECTORY);
		
		if(file != null && file.listFiles() != null){
			for(File f : file.listFiles()){
				
				String absolutePath = f.getAbsolutePath();
				
				if(absolutePath.endsWith(XMLStrongBoxUtil.SECURITY_SMS_XML_EXT)){
					
					StrongBoxSMSXML smsXml = new StrongBoxSMSXML();
					
					try {
						smsXml.readXML(false, absolutePath);
						if(smsXml.tid != -1){
							SmsThreadItem stItem = PrivateMediaDBHelper.fetchSmsThreadItemById(smsXml.tid);
							stItem.messageCount = PrivateMediaDBHelper.getSmsMessageItemSizeById(smsXml.tid);
							PrivateMediaDBHelper.updateSmsThreadItem(stItem);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
					
				}
			}
		}
	}
	
	final static private String NEED_SCAN = "needscan.new";
	final static private String PIC_SETTING_NAME = INIConstants.IMAGE_CONFIG_INI_FILE;
	final static private String VIDEO_SETTING_NAME = INIConstants.VIDEO_CONFIG_INI_FILE;
	final static private String AT1_SETTING_NAME = INIConstants.AUDIO_CONFIG_INI_FILE;
	final static private String CR3_SETTING_NAME = INIConstants.FILE_CONFIG_INI_FILE;
	
	/**
	 * Reads an image index in which each key is an original path and each value is a stored file's
	 * path, and adds one database row per entry without moving any file. For the key
	 * "/sdcard/DCIM/cat.jpg" the name is "cat.jpg" and the title is "cat"; a name with no dot
	 * keeps the whole name as its title.
	 */
	private void addToPrivatePhoto(File f){
		INIHandler iniHandler = new INIHandler(f.getAbsolutePath());
		HashMap<String, String> kvs = iniHandler.read();
		
		if(kvs != null){
			Iterator<String> iter = kvs.keySet().iterator();
			
			while(iter.hasNext()){
				
				String key = iter.next();
				String value = kvs.get(key);
				
				PrivateMediaItem item = new PrivateMediaItem();
				
				String name = key;
				int slashPos = name.lastIndexOf("/");
				if(slashPos != -1){
					name = name.substring(slashPos+1);
				}
				
				int pos = name.lastIndexOf(".");
				if(pos != -1){
					item.title = name.substring(0, pos);
				}
				else{
					item.title = name;
				}
				
				item.displayName = name;
				item.description = "";
				// All dates come from the stored file's modification time, with dateAdded in
				// seconds and the others in ms. size is the stored file's length.
				File stored = new File(value);
				item.dateAdded = stored.lastModified()/1000;
				item.dateTaken = stored.lastModified();
				item.dateModified = stored.lastModified();
				item.mimeType = "image/jpeg";
				item.orientation = 0;
				item.size = stored.length();
				item.data = key;
				item.isPrivate = 0;
				item.path = value;
				
				PrivateMediaDBHelper.addPrivateMediaItem(item);
				
			}
		}
	}
	
	/**
	 * Handles a video index the same way addToPrivatePhoto handles an image index. mimeType is
	 * always video/mp4 here, no dates are set, and a thumbnail with a play icon is stored only
	 * when one can be made from the stored file.
	 */
	private void addToPrivateVideo(File f){
		INIHandler iniHandler = new INIHandler(f.getAbsolutePath());
		HashMap<String, String> kvs = iniHandler.read();
		
		if(kvs != null){
			Iterator<String> iter = kvs.keySet().iterator();
			
			while(iter.hasNext()){
				
				String key = iter.next();
				String value = kvs.get(key);

				PrivateVideoItem item = new PrivateVideoItem();
				
				String name = key;
				int slashPos = name.lastIndexOf("/");
				if(slashPos != -1){
					name = name.substring(slashPos+1);
				}
				
				int pos = name.lastIndexOf(".");
				if(pos != -1){
					item.title = name.substring(0, pos);
				}
				else{
					item.title = name;
				}
				
				item.displayName = name;
				item.description = "";
				item.mimeType = "video/mp4";
				item.size = new File(value).length();
				item.data = key;
				item.path = value;
				
				Bitmap b = GetBitmapSDKPre5.getVideoThumbnails(getContentResolver(),
						item.path);
				if (b != null) {
					item.thumbnails = SecurityUtil.Bitmap2Bytes(SecurityUtil.addPlayIcon(this, b));
				}
				
				PrivateMediaDBHelper.addPrivateVideoItem(item);
				
			}
		}
	}
	
	/**
	 * Target directory for moved pictures; each file in it is named by the MD5 of its original
	 * path, so a given original path always maps to the same stored name.
	 */
	private static final String PIC_ROOT_DIR = INIConstants.ROOT_DIR +
			"/" + INIConstants.IMAGE_CONFIG_INI_FILE + "/";
	/**
	 * Moves one marked picture into PIC_ROOT_DIR and records it in the index file of the directory
	 * where it was found.
	 */
	private void updatePrivatePhoto(File f){
		
		String dirPath = StringUtil.getDirByPath(f.getAbsolutePath());
		
		INIHandler iniHandler = new INIHandler(dirPath + "/" + PIC_SETTING_NAME);
		
		HashMap<String, String> kvs = iniHandler.read();
		
		if(kvs == null){
			kvs = new HashMap<String, String>();
		}
		
		PrivateMediaItem item = new PrivateMediaItem();
		
		// Drops the five-character ".xxoo" suffix, so "cat.jpg.xxoo" gives the name "cat.jpg" and
		// the title "cat".
		String name = f.getName().substring(0, f.getName().length()-5);
		
		int pos = name.lastIndexOf(".");
		if(pos != -1){
			item.title = name.substring(0, pos);
		}
		else{
			item.title = name;
		}
		
		item.displayName = name;
		item.description = "";
		item.dateAdded = f.lastModified()/1000;
		item.dateTaken = f.lastModified();
		item.dateModified = f.lastModified();
		item.mimeType = "image/jpeg";
		item.orientation = 0;
		item.size = f.length();
		// data rebuilds the path the file had before it was marked, e.g. "/sdcard/DCIM/cat.jpg";
		// this value is both the index key and the MD5 input.
		item.data = f.getParent() + File.separator + name;
		
		String newName = PIC_ROOT_DIR + MD5.getMD5(item.data);
		item.isPrivate = 0;
		File newFile = new File(newName);
		//make dirs
		IOUtil.ensureDirExists(newFile);
		
		kvs.put(item.data, newName);
		
		// A file that cannot be moved stays as it is, with no row and no index key.
		if(!f.renameTo(newFile)){
			return;
		}
		
		item.path = newName;
		
		// Inserts a new row when the update reports false.
		if(!PrivateMediaDBHelper.updatePrivateMediaItem(item)){
			PrivateMediaDBHelper.addPrivateMediaItem(item);
		}
		
		try {
			// The index is written only after a successful move; if the write fails, the error is
			// logged and the moved file and its row stay in place.
			iniHandler.writeTo(kvs);
		} catch (IOException e) {
			e.printStackTrace();
			LoggerFactory.logger.error(getClass(), "INIHandler.writeTo error", f.getAbsolutePath());
		}
	}
	
	private static final String VIDEO_ROOT_DIR = INIConstants.ROOT_DIR +
			"/" + INIConstants.VIDEO_CONFIG_INI_FILE + "/";
	
	/**
	 * Video counterpart of updatePrivatePhoto, which stores files under VIDEO_ROOT_DIR.
	 */
	private void updatePrivateVideo(File f){
		String dirPath = StringUtil.getDirByPath(f.getAbsolutePath());
		
		INIHandler iniHandler = new INIHandler(dirPath + "/" + VIDEO_SETTING_NAME);
		
		HashMap<String, String> kvs = iniHandler.read();
		
		if(kvs == null){
			kvs = new HashMap<String, String>();
		}
		
		PrivateVideoItem item = new PrivateVideoItem();
		
		// Drops the six-character ".vxxoo" suffix and takes the MIME subtype from the remaining
		// extension, so "clip.3gp.vxxoo" gives the title "clip" and the mimeType "video/3gp"; with
		// no dot the type stays mp4.
		String name = f.getName().substring(0, f.getName().length()-6);
		String type = "mp4";
		
		int pos = name.lastIndexOf(".");
		if(pos != -1){
			item.title = name.substring(0, pos);
			type = name.substring(pos+1);
		}
		else{
			item.title = name;
		}
		
		item.displayName = name;
		item.description = "";
		item.mimeType = "video/"+type;
		item.size = f.length();
		item.data = f.getParent() + File.separator + name;
		
		String newName = VIDEO_ROOT_DIR + MD5.getMD5(item.data);
		File newFile = new File(newName);

		IOUtil.ensureDirExists(newFile);
		
		kvs.put(item.data, newName);
		
		// A file that cannot be moved stays as it is, with no row and no index key.
		if(!f.renameTo(newFile)){
			return;
		}
		
		item.path = newName;
		
		// The thumbnail is made from the moved file at its new path.
		Bitmap b = GetBitmapSDKPre5.getVideoThumbnails(getContentResolver(), item.path);
		if (b != null) {
			item.thumbnails = SecurityUtil.Bitmap2Bytes(SecurityUtil.addPlayIcon(this, b));
		}
		
		if(!PrivateMediaDBHelper.updatePrivateVideoItem(item)){
			PrivateMediaDBHelper.addPrivateVideoItem(item);
		}
		
		try {
			iniHandler.writeTo(kvs);
		} catch (IOException e) {
			e.printStackTrace();
			LoggerFactory.logger.error(getClass(), "INIHandler.writeTo error", f.getAbsolutePath());
		}
	}
	
	class AsyncScan extends AsyncTask<Void, Void, Integer> {

		@Override
		protected Integer doInBackground(Void... params) {
			// Media files are moved and indexed before SMS counts are refreshed, and scanFinish is
			// posted before NEED_SCAN is stored as false.
			scan("/sdcard/");
			scanSms();
			_handler.post(scanFinish);
			DefaultPreferenceUtil.setBoolean(StrongboxMenu.this, NEED_SCAN, false);
			return null;
		}
	}
	
	/**
	 * Leaves the prompt by restoring the menu layout, so the ad and the password button are set up
	 * again, then shows a non-cancelable spinner that stays until scanFinish dismisses it.
	 */
	private void startScan(){
		_isShowScanInfo = false;
		setContentView(R.layout.strongbox_menu);
		AdMgr.initAd(this);
		init();
		_progressScanDialog = new ProgressDialog(this);
		_progressScanDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		_progressScanDialog.setMessage(getString(R.string.scanning));
		_progressScanDialog.setCancelable(false);
		_progressScanDialog.show();
		
		new AsyncScan().execute((Void) null);
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		switch (position) {
		case 0 :
			Intent picIntent = new Intent(this, PrivateMedia.class);
			startActivity(picIntent);
			break;
		case 1 :
			Intent videoIntent = new Intent(this, PrivateVideo.class);
			startActivity(videoIntent);
			break;
		case 2 :
			Intent smsIntent = new Intent(this, PrivateSms.class);
			startActivity(smsIntent);
			break;
		}
	}
	
	/**
	 * Created with the activity, so its messages are handled on the UI thread, where the scan's
	 * SCAN_ONE messages update the dialog text.
	 */
	protected Handler _handler = new Handler() {
		@Override
		public void handleMessage(Message message) {
			super.handleMessage(message);
			switch (message.what) {
			case SCAN_ONE:
				_progressScanDialog.setMessage((String) message.obj);
				break;
			}
		}
	};
	
	/**
	 * Posted through _handler so it runs on the UI thread after the background walk; initList
	 * fills the restored menu's list with the new counts, and any IllegalArgumentException from
	 * dismiss is ignored.
	 */
	final Runnable scanFinish = new Runnable() {
		@Override
		public void run() {
			initList();
			if (_progressScanDialog != null) {
				try {
					_progressScanDialog.dismiss();
				} catch (IllegalArgumentException e) {
				}
			}
		}
	};
}
