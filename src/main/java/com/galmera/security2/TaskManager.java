/*
 * Lists running processes with a checkbox each, kills the checked ones, and shows a memory bar
 * above the list. onCreate sets up the bar, button and list, then loadTasks starts ScanTask, which
 * hands each found process to the UI thread through _handler. The kill button stops every package
 * in _checkedPackages and starts ReloadTask to rescan. Changes to the adapter, _mapCheckBoxStatus
 * and _checkedPackages all happen on the UI thread. A package is in _checkedPackages exactly when
 * its value in _mapCheckBoxStatus is true, and every code path that changes one changes the other
 * to keep this so.
 */
package com.galmera.security2;

import android.app.ListActivity;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.galmera.security2.ad.AdMgr;
import com.galmera.security2.data.ProcessInfo;
import com.galmera.security2.db.DBHelper;
import com.galmera.security2.scanner.process.ProcessScanner;
import com.galmera.security2.ui.adapter.TaskListAdapter;
import com.galmera.security2.util.SecurityUtil;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

/**
 * For Task Manager
 * 
 */
public class TaskManager extends ListActivity {
    /**
     * Codes for _handler: 2 hides the title-bar spinner, and 3 refreshes the memory bar and list
     * after a reload.
     */
    private static final int LOAD_ONE_TASK_SUCCESS = 1;
    private static final int LOAD_TASKS_SUCCESS = 2;
    private static final int BACKGROUND_LOAD_TASKS_SUCCESS = 3;

    private Button _killTaskButton;
    TaskListAdapter _adapter;
    ProgressBar  _memProgressBar;
    TextView _memInfoView;

    /**
     * Both are keyed by package name, so processes of the same package share one check state.
     */
    private HashSet<String> _checkedPackages = new HashSet<String>();
    private Map<String, Boolean> _mapCheckBoxStatus = new HashMap<String, Boolean>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView.
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        setContentView(R.layout.task_manager);

        AdMgr.initAd(this);

        DBHelper.init(this);
       
        // initMemProgress must run first, because fillMemInfo uses the views it looks up.
        initMemProgress();
        fillMemInfo();
        
        initButtons();
        initListView();
        loadTasks();
        
    }
    
    private void initMemProgress() {
        _memProgressBar = (ProgressBar) findViewById(R.id.mem_progress_bar);
        Drawable drawable = getResources().getDrawable(R.drawable.progress_horizontal);
        _memProgressBar.setProgressDrawable(drawable);
        _memInfoView = (TextView) findViewById(R.id.mem_info);
    }
    
    private void fillMemInfo() {
        // The cast applies to the call's result before the multiply. Example: 300 MB total and 120
        // MB free give a max of 30000 and a progress of 18000, a bar 60% full.
        int totalMemInt = (int) ProcessScanner.getTotalMemInMB(this) * 100;
        int availMemInt = (int) ProcessScanner.getAvailMemInMB(this) * 100;
        
        _memProgressBar.setMax(totalMemInt);
        _memProgressBar.setProgress(totalMemInt - availMemInt);
        
        if (ProcessScanner.isInLowMemory(this)) {
            // Nothing resets the colour, so once red the text stays red while this screen lives.
            _memInfoView.setTextColor(Color.RED);
        }
        
        // The text shows the free memory unscaled, straight from getAvailMemInMB.
        String memInfo = getString(R.string.availabel_memory)
                    + ProcessScanner.getAvailMemInMB(this) + "MB";

        _memInfoView.setText(memInfo);   
    }
    
    
    private void loadTasks() {
        // The spinner stays on until ScanTask sends LOAD_TASKS_SUCCESS.
        setProgressBarIndeterminateVisibility(true);
        new ScanTask().execute((Void)null);
    }

    protected Handler _handler = new Handler() {
        @Override
        public void handleMessage(Message message) {
            super.handleMessage(message);

            switch (message.what) {
                case LOAD_ONE_TASK_SUCCESS:
                    _adapter.notifyDataSetChanged();
                    break;
                case LOAD_TASKS_SUCCESS:
                    setProgressBarIndeterminateVisibility(false);
                    break;
                case BACKGROUND_LOAD_TASKS_SUCCESS:
                    fillMemInfo();
                    _adapter.notifyDataSetChanged();
                    break;
                default:
                    break;
            }
        }
    };
    

    /**
     * Posted to the same handler queue as the addTask runnable posted just before it, so the row
     * is added before the refresh runs.
     */
    private void notifyDataSetChanged() {
        _handler.post(new Runnable() {
            public void run() {
                _adapter.notifyDataSetChanged();
            }
        });
    }

    private void initListView() {
        registerForContextMenu(getListView());
        
        getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
            // Tapping a row flips its check state. A row never drawn or tapped before is first
            // seeded the same way ScanTask seeds it.
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                ProcessInfo task = _adapter.getTask(position);
                String packageName = task.getPackageName();

                // Non-service tasks start out checked
                if (!_mapCheckBoxStatus.containsKey(packageName)) {
                    _mapCheckBoxStatus.put(packageName, !task.getIsService());

                    if (!task.getIsService()) {
                        addPackageNames(task.getPackageName());
                    }
                }

                // Example: the first tap on a non-service task finds true, stores false and
                // removes the package. A service task starts false, so its first tap checks it.
                boolean checked = true;
                if (_mapCheckBoxStatus.get(packageName)) {
                    checked = false;
                }

                _mapCheckBoxStatus.put(packageName, checked);
                // Redraws visible rows so their checkboxes reflect the new map value.
                getListView().invalidateViews();

                if (checked) {
                    addPackageNames(packageName);
                } else {
                    removePackageNames(packageName);
                }
            }
        });

        // The adapter receives this same map instance.
        _adapter = new TaskListAdapter(this, _mapCheckBoxStatus);
        setListAdapter(_adapter);
    }

    private void initButtons() {
        
        _killTaskButton = (Button) findViewById(R.id.kill_task);
        _killTaskButton.setOnClickListener(new Button.OnClickListener() {
            public void onClick(View view) {
                // The set is not cleared after killing, so packages stay checked when they
                // reappear after the reload.
                for (String packageName : _checkedPackages) {
                    ProcessScanner.stopProcess(packageName, TaskManager.this);                 
                }
                
                // Rescans after stopping processes, so the list and memory bar reflect what
                // remains.
                new ReloadTask().execute((Void)null);
            }
        });
    }

    public void addPackageNames(String packageName) {
        _checkedPackages.add(packageName);
    }

    public void removePackageNames(String packageName) {
        _checkedPackages.remove(packageName);
    }
    
    class ReloadTask extends AsyncTask<Void, Void, Integer> {
        
        @Override
        protected Integer doInBackground(Void... params) {
            // A null listener means the whole list is returned at once rather than streamed.
            final List<ProcessInfo> tasks = ProcessScanner.scanProcess(TaskManager.this, null);
            // The new list is handed to the adapter on the UI thread, which reads it
            _handler.post(new Runnable() {
                public void run() {
                    _adapter.setTasks(tasks);
                }
            });
            SecurityUtil.sendMessage(_handler, BACKGROUND_LOAD_TASKS_SUCCESS);
           
            return null;
        }   
    }
    
    class ScanTask extends AsyncTask<Void, Void, Integer> {
        
        @Override
        protected Integer doInBackground(Void... params) {
            // The listener fires on the background thread once per process found.
            ProcessScanner.scanProcess(TaskManager.this, new ProcessScanner.OnProcessAddListener() {
                public void onAdd(final ProcessInfo process) {
                    // The list and the check state change on the UI thread, which reads them
                    _handler.post(new Runnable() {
                        public void run() {
                            // Non-service tasks start out checked, before their row is ever drawn
                            String packageName = process.getPackageName();
                            if (!_mapCheckBoxStatus.containsKey(packageName)) {
                                _mapCheckBoxStatus.put(packageName, !process.getIsService());
                                if (!process.getIsService()) {
                                    addPackageNames(packageName);
                                }
                            }
                            _adapter.addTask(process);
                        }
                    });
                    notifyDataSetChanged();
                }
            });
            
            // Sent after scanProcess returns, ending the spinner once every process has been
            // reported.
            SecurityUtil.sendMessage(_handler, LOAD_TASKS_SUCCESS);
           
            return null;
        }   
    }
}
