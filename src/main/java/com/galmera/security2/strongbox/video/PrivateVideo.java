/*
 * Shows the videos held in the private store as a grid and lets the user move chosen ones back to
 * public storage. onResume, entering remove mode and cancel all call initGridView, which shows a
 * spinner and runs AsyncLoader. AsyncLoader builds the cursor and a fresh selection map off the UI
 * thread, then posts initFinish to swap in a new PrivateVideoAdapter. In remove mode, confirm
 * collects the checked ids and starts AsyncProcess, which edits the per-directory INI files and
 * then restores each file. Progress reaches the dialog through _handler messages, and _mapSelected
 * is shared with the adapter, which reads and toggles it.
 */
package com.galmera.security2.strongbox.video;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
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
import com.galmera.security2.strongbox.video.adapter.PrivateVideoAdapter;
import com.galmera.security2.strongbox.video.data.PrivateVideoItem;
import com.galmera.util.ToastUtil;
import com.galmera.util.preference.DefaultPreferenceUtil;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class PrivateVideo extends Activity implements AdapterView.OnItemClickListener
{
    /**
     * Preference key under which checkGallery3DInstall caches its result; Gallery3DName holds the
     * same string.
     */
    public static final String Gallery3DInstall = "g3di";    
    public static final String Gallery3DName = "g3di";
    
    /**
     * Values stored under that key. G3D_NOT_SCAN is the default read when nothing is stored, so
     * the package probe runs only while the preference still holds it.
     */
    public static final int G3D_NOT_SCAN = -1;
    public static final int G3D_NOT_INSTALLED = 0;
    public static final int G3D_INSTALLED = 1;
    
    /**
     * Message codes for _handler. The background task sends these so that dialog updates run on
     * the handler's thread instead of the worker thread.
     */
    private static final int START_PROCESS = 1;
    private static final int PROCESS_SUCCESS = 2;
    private static final int PROCESS_ONE = 3;
    
    GridView        _gridView;
    /**
     * _progress is the horizontal dialog shown while restoring; _progressDialog is the spinner
     * shown while the grid loads.
     */
    private ProgressDialog              _progress;
    private ProgressDialog              _progressDialog;
    
    /**
     * _removeMode decides whether the next adapter shows checkboxes. _selectAll says whether the
     * next press of the select-all button checks every item (true) or clears them (false).
     */
    private boolean                     _removeMode = false;
    private boolean                     _selectAll = true;
    
    /**
     * Maps each item id to its checked state. It is rebuilt with every value false on each load,
     * and the adapter reads and flips the same map instance.
     */
    private Map<Long,Boolean>           _mapSelected = null;
    
    Cursor                              _cursor  = null;
    
    /**
     * Ids picked by confirm, read later by makeIni and by AsyncProcess on the worker thread.
     */
    private List<Long>                  _listSelect = null;
    
    /**
     * _count is how many items this run will process, and _progressValue is how many are done so
     * far. processOne finishes the run when the two are equal.
     */
    private int                         _count = 0;
    private int                         _progressValue = 0;
    
    /**
     * Also runs the initFinish runnable that initItem posts, so every grid and dialog change made
     * here happens on one thread.
     */
    protected Handler    _handler = new Handler()
    {
        @Override
        public void handleMessage(Message msg)
        {
            super.handleMessage(msg);
            switch (msg.what)
            {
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
     * Runs after AsyncLoader has replaced _cursor and _mapSelected. It builds an adapter with the
     * current mode and map, so the mode and selection the grid shows change only through this
     * runnable.
     */
    final Runnable initFinish = new Runnable()
    {
        public void run()
        {
            PrivateVideoAdapter adapter = new PrivateVideoAdapter(PrivateVideo.this, _cursor, _removeMode, _mapSelected);
            PrivateVideoAdapter old = (PrivateVideoAdapter) _gridView.getAdapter();
            _gridView.setAdapter(adapter);
            // The cursor the grid showed before is replaced, so it is closed, not kept and requeried.
            if (old != null && old.getCursor() != _cursor)
            {
                stopManagingCursor(old.getCursor());
                old.getCursor().close();
            }
            // dismiss throws IllegalArgumentException when the dialog's window is no longer
            // attached. The exception is swallowed so the grid still gets updated.
            if (_progressDialog != null)
                try
                {
                    _progressDialog.dismiss();
                } catch (IllegalArgumentException e)
                {
                }
                
            // Every item is unchecked again, so the next press of select all checks them all.
            _selectAll = true;
            ((Button) findViewById(R.id.select_all)).setText(R.string.select_all);
            
            // Example: with zero private videos, the grid is hidden and the empty-state view is
            // shown instead.
            if(_cursor.getCount() == 0)
            {
                _gridView.setVisibility(View.GONE);
                findViewById(R.id.empty).setVisibility(View.VISIBLE);
            }
            else
            {
                _gridView.setVisibility(View.VISIBLE);
                findViewById(R.id.empty).setVisibility(View.GONE);
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.private_video);

        // The ad manager and the database helper are set up before init, and so before onResume
        // starts the first load.
        AdMgr.initAd(this);
        DBHelper.init(this);
        
        init();
    }

    @Override
    protected void onResume()
    {
        // Reloads on every resume, so the grid reflects any changes made in the activity that the
        // add button opens.
        initGridView();
        super.onResume();
    }

    private void requery()
    {
        // Re-running the query makes the adapter bind every cell again, so the checkboxes show
        // values just written into _mapSelected.
        _cursor.requery();
    }
    
    private void showButtons(int linearLayoutId, boolean show)
    {
        LinearLayout linearLayout = (LinearLayout) findViewById(linearLayoutId);
        if (show)
        {
            linearLayout.setVisibility(View.VISIBLE);
        }
        else
        {
            linearLayout.setVisibility(View.GONE);
        }
    }
    
    private void init()
    {
        // The add button opens LocalVideoSummary only while external storage is mounted; otherwise
        // it shows a toast and does nothing else.
        Button localMediaButton = (Button) findViewById(R.id.add_to_private);
        localMediaButton.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View view)
            {
                boolean isMounted = Environment.getExternalStorageState()
                        .equals(Environment.MEDIA_MOUNTED);
                if (isMounted)
                {
                    Intent i = new Intent(PrivateVideo.this,
                            LocalVideoSummary.class);
                    
                    startActivity(i);
                }
                else
                {
                    ToastUtil.alertShort(PrivateVideo.this,
                            R.string.sdcard_not_available);
                }
            }
        });
        
        Button removeButton = (Button) findViewById(R.id.remove_from_private);
        // Entering remove mode swaps the button bars and reloads, because an adapter's remove mode
        // is fixed when it is built.
        removeButton.setOnClickListener(new View.OnClickListener()
        {

            public void onClick(View arg0)
            {
                _removeMode = true;
                showButtons(R.id.buttons1, false);
                showButtons(R.id.buttons2, true);
                initGridView();
            }

        });
        
        final Button selectAllButton = (Button) findViewById(R.id.select_all);
        // Example: the first press sees _selectAll true, checks every item, relabels the button
        // "clear all" and flips the flag to false; the second press clears every item again.
        selectAllButton.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                if (_selectAll)
                {
                    setAllChecked(true);
                    selectAllButton.setText(R.string.clear_all);
                }
                else
                {
                    setAllChecked(false);
                    selectAllButton.setText(R.string.select_all);
                }
                _selectAll = !_selectAll;
                requery();
            }

        });
        
        Button cancelButton = (Button) findViewById(R.id.cancel);
        cancelButton.setOnClickListener(new View.OnClickListener()
        {

            public void onClick(View v)
            {
                cancel();
            }

        });
        
        Button confirmButton = (Button) findViewById(R.id.confirm);
        confirmButton.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                confirm();
            }

        });
        
        _gridView = (GridView) findViewById(R.id.grid);
        _gridView.setOnItemClickListener(this);
        
        TextView tv = (TextView) findViewById(R.id.title);
        tv.setText(getString(R.string.strongbox) + " - "
                + getString(R.string.video));
    }
    
    /**
     * Leaves remove mode and reloads, which also rebuilds _mapSelected with every value false, so
     * earlier checks are dropped.
     */
    private void cancel()
    {
        _removeMode = false;
        showButtons(R.id.buttons1, true);
        showButtons(R.id.buttons2, false);
        initGridView();
    }
    
    /**
     * Affects only ids already in the map. Replacing the value of an existing key while iterating
     * the key set does not change the HashMap's structure, so the loop does not throw
     * ConcurrentModificationException.
     */
    private void setAllChecked(boolean value)
    {
        Set<Long> keys = _mapSelected.keySet();
        for (Long id : keys)
        {
            _mapSelected.put(id, value);
        }
    }
    
    private void sendMessage(int messageCode)
    {
        if (_handler != null)
        {
            _handler.sendEmptyMessage(messageCode);
        }
    }
    
    /**
     * Called once for each PROCESS_ONE message. Example: with _count 3, the third call sets
     * progress to 3 and queues PROCESS_SUCCESS.
     */
    private void processOne()
    {
        _progressValue++;
        _progress.setProgress(_progressValue);
        if (_count == _progressValue)
            sendMessage(PROCESS_SUCCESS);
    }
    
    /**
     * Resets the counters, closes the dialog, then leaves remove mode, which reloads the grid
     * without the restored rows.
     */
    private void processSuccess()
    {
        _count = 0;
        _progressValue = 0;
        _progress.setMax(0);
        _progress.setProgress(0);
        _progress.cancel();
        
        cancel();
    }
    
    /**
     * The dialog's max comes from _count, so _count must be set before START_PROCESS is sent, as
     * confirm does.
     */
    private void startProcess()
    {
        _progress = new ProgressDialog(this);
        _progress.setMessage(getString(R.string.processing));
        _progress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        _progress.setMax(_count);
        _progress.setCancelable(false);
        
        _progress.show();
    }
    
    private void confirm()
    {
        // If nothing is checked, nothing is processed and a toast is shown.
        if (_mapSelected.containsValue(true))
        {
            _listSelect = new LinkedList<Long>();
            Set<Long> keys = _mapSelected.keySet();
            Boolean value;
            for (Long id : keys)
            {
                value = _mapSelected.get(id);
                if (value)
                {
                    _listSelect.add(id);
                }
            }
            
            _count = _listSelect.size();
            // START_PROCESS is queued before the task starts. Every PROCESS_ONE therefore reaches
            // the same handler after it, so _progress already exists when processOne runs.
            sendMessage(START_PROCESS);
            new AsyncProcess().execute((Void) null);
            
        }
        else
        {
            ToastUtil.alertShort(this, R.string.select_nothing);
        }
    }
    
    /**
     * Runs on a worker thread. The INI entries for every selected item are removed first, then
     * each item is restored and reported with one PROCESS_ONE message, whether its rename worked
     * or not.
     */
    class AsyncProcess extends AsyncTask<Void, Void, Integer>
    {
        @Override
        protected Integer doInBackground(Void... params)
        {
            makeIni();
            for (Long id : _listSelect)
            {
                removeFromPrivate(id);
                sendMessage(PROCESS_ONE);
            }
            
            return null;
        }
    }
    
    /**
     * Using the map from PrivateMediaDBHelper as a directory path mapped to a list of keys, it
     * reads the video INI file in each directory, removes those keys and writes the file back.
     * When read returns null, it starts from an empty map. A write failure is logged, and the loop
     * goes on to the next directory.
     */
    private void makeIni()
    {
        HashMap<String, List<String>> map = PrivateMediaDBHelper
                .getEncryptVideoHashMap(_listSelect);
        
        Set<Map.Entry<String, List<String>>> setEntry = map.entrySet();
        for (Map.Entry<String, List<String>> entry : setEntry)
        {
            String path = entry.getKey();
            List<String> list = entry.getValue();
            
            INIHandler ini = new INIHandler(path + "/" + INIConstants.VIDEO_CONFIG_INI_FILE);
            HashMap<String, String> iniMap = ini.read();
            if (iniMap == null)
            {
                iniMap = new HashMap<String, String>();
            }
            
            for (String key : list)
            {
                iniMap.remove(key);
            }
            
            try
            {
                ini.writeTo(iniMap);
            }
            catch (IOException e)
            {
                e.printStackTrace();
                LoggerFactory.logger.error(getClass(),
                        "INIHandler.writeTo error", path + "/" + INIConstants.VIDEO_CONFIG_INI_FILE);
            }
            
        }
    }
    
    /**
     * Renames the file from item.path back to item.data. Only when that works, it inserts a
     * MediaStore row from the stored fields, recording item.data, and deletes the private record.
     */
    private void removeFromPrivate(long itemId)
    {
        PrivateVideoItem item = PrivateMediaDBHelper
                .fetchPrivateVideoItemById(itemId);
        
        // Logs the item's display name at error level.
        LoggerFactory.logger.error(getClass(), item.displayName);
        
        File f = new File(item.path);
        String newName = item.data;
        File newFile = new File(newName);

        // If the rename fails, the method returns with the private row and MediaStore left as they
        // were.
        if (!f.renameTo(newFile))
        {
            return;
        }
        
        ContentValues contentValues = new ContentValues();
        contentValues.put(MediaStore.Video.Media.TITLE, item.title);
        contentValues.put(MediaStore.Video.Media.DISPLAY_NAME, item.displayName);
        contentValues.put(MediaStore.Video.Media.DESCRIPTION, item.description);
        contentValues.put(MediaStore.Video.Media.MIME_TYPE, item.mimeType);
        contentValues.put(MediaStore.Video.Media.SIZE, item.size);
        contentValues.put(MediaStore.Video.Media.DATA, item.data);
        
        getContentResolver().insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, contentValues);

        // The private record is deleted only after the file has moved and the MediaStore insert
        // has been issued.
        PrivateMediaDBHelper.deletePrivateVideoItemById(itemId);
    }
    
    /**
     * Probes only while the stored value is G3D_NOT_SCAN. getApplicationIcon throws
     * NameNotFoundException when the package is absent, which is stored as G3D_NOT_INSTALLED;
     * otherwise G3D_INSTALLED is stored. Later calls then skip the probe.
     */
    private void checkGallery3DInstall()
    {
        int code = DefaultPreferenceUtil.getInt(this, Gallery3DInstall,
                G3D_NOT_SCAN);
        if (code == G3D_NOT_SCAN)
        {
            PackageManager pm = this.getPackageManager();
            int state;
            try
            {
                pm.getApplicationIcon("com.cooliris.media");
                state = G3D_INSTALLED;
                LoggerFactory.logger.error(getClass(), "install");
            }
            catch (PackageManager.NameNotFoundException e)
            {
                state = G3D_NOT_INSTALLED;
                LoggerFactory.logger.error(getClass(), "not install");
            }
            DefaultPreferenceUtil.setInt(this, Gallery3DInstall, state);
        }
    }
    
    /**
     * Runs on AsyncLoader's worker thread. It fills _mapSelected with one false entry per row,
     * then posts initFinish so the adapter swap happens on the handler's thread.
     */
    private void initItem()
    {
        checkGallery3DInstall();
        
        _cursor = PrivateMediaDBHelper.fetchPrivateVideoItemCursor();
        startManagingCursor(_cursor);
        
        if (_cursor != null)
        {
            _mapSelected = new HashMap<Long, Boolean>(_cursor.getCount());
            while (_cursor.moveToNext())
            {
                // Column 0 of each row is used as the selection key.
                _mapSelected.put(_cursor.getLong(0), false);
            }
        }

        _handler.post(initFinish);
    }
    
    /**
     * Each call creates a new spinner and stores it in the field, and initFinish dismisses
     * whichever spinner the field holds when it runs.
     */
    private void initGridView()
    {
        _progressDialog = new ProgressDialog(this);
        _progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        _progressDialog.setMessage(getString(R.string.loading));
        _progressDialog.setCancelable(false);

        _progressDialog.show();

        new AsyncLoader().execute((Void) null);
    }
    
    class AsyncLoader extends AsyncTask<Void, Void, Integer>
    {
        @Override
        protected Integer doInBackground(Void... params)
        {
            initItem();
            return null;
        }
    }

    /**
     * Works in both modes. The URI is the fixed content prefix followed by the item's stored path,
     * and it is opened with ACTION_VIEW and a mediaTypes extra of 1.
     */
    public void onItemClick(AdapterView<?> parent, View v, int position, long id)
    {
        Cursor c = (Cursor) _gridView.getAdapter().getItem(position);
        PrivateVideoItem item = PrivateMediaDBHelper
                .buildPrivateVideoItem(c);
        Uri uri = Uri.parse("content://com.galmera.security2.strongbox.video" + item.path);
        
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        intent.putExtra("mediaTypes", 1);
        
        startActivity(intent);
    }
    
}
