/*
 * Shows the installed apps kept in the app database as a checkable list that can be filtered by
 * name, re-sorted, launched from a long press and uninstalled in batches. On first run, or after
 * Reload, a progress view is shown while AsyncLoader runs AppManager.refreshAll on a worker
 * thread; progress and the outcome come back as messages through sendMessage to _handler. Checked
 * state lives in the static AppManager.mapCheckBoxStatus, which showListView seeds and hands to
 * the adapter. Uninstall queues the checked apps in _listAppInfo, and each uninstall result starts
 * the next one.
 */
package com.galmera.security2;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.util.Linkify;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.galmera.logger.LoggerFactory;
import com.galmera.rpc.feedback.FeedbackRpcRequest;
import com.galmera.security2.ad.AdMgr;
import com.galmera.security2.data.SuperAppInfo;
import com.galmera.security2.db.ApplicationDBHelper;
import com.galmera.security2.db.DBHelper;
import com.galmera.security2.scanner.application.AppManager;
import com.galmera.security2.scanner.application.PreferenceMgr;
import com.galmera.security2.ui.adapter.AppListAdapter;
import com.galmera.security2.util.SecurityUtil;
import com.galmera.util.DialogAction;
import com.galmera.util.DialogHelper;
import com.galmera.util.ToastUtil;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Acts as its own row click listener, so a tap on any row toggles that app's checked state.
 */
public class AppList extends Activity implements AdapterView.OnItemClickListener {
	public static final int CONFIRM_DELETE = 1;
	private static final int FETCH_DATA_FAILED = 100;
	private ListView _appListView;
	private AppListAdapter _listAdapter;
	/**
	 * Kept so the next showListView can stop managing it and close it before opening a fresh one.
	 */
	private Cursor _cursor;
	private PreferenceMgr _preferenceMgr = null;
	private LinearLayout _note;
	/**
	 * Rebuilt on every init from string resources; sort() marks the entry at PreferenceMgr's
	 * stored sort index, so that index is a position in this array.
	 */
	public static String[] SORT_ORDERS = null;
	private View _toolBarPanel;

	/**
	 * START_INSERT, INSERT_ONE_SUCCESS, FETCH_DATA_SUCCESS and FETCH_DATA_FAILED are message codes
	 * for _handler, while the REQUEST_ values are activity request codes, so START_INSERT and
	 * REQUEST_CONFIRM both being 2 do not clash.
	 */
	public static final int START_INSERT = 2;// 开始插入
	public static final int INSERT_ONE_SUCCESS = 1;// 插入一条数据成功
	private static final int FETCH_DATA_SUCCESS = 4;// 取数据成功
	public static final int REQUEST_CONFIRM = 2;
	public static final int REQUEST_NORMAL_DELETE = 3;

	/**
	 * The no-argument Handler binds to the looper of the thread that builds the activity, so
	 * messages the loader posts from its worker thread update the progress views on that thread.
	 */
	protected Handler _handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case START_INSERT:
				onStartInsert();
				break;
			case INSERT_ONE_SUCCESS:
				onInsertOneSuccess();
				break;
			case FETCH_DATA_SUCCESS:
				finishFirstLoading();
				break;
			case FETCH_DATA_FAILED:
				initFailAndExit();
				break;
			}
		}

	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.app_manager);
		AdMgr.initAd(this);
		// Created before init because the non-first-run branch sorts through it at once.
		_preferenceMgr = new PreferenceMgr(this);
		init();
	}

	private void initListView() {
		_appListView = (ListView) findViewById(R.id.app_list);
		_appListView.setOnItemClickListener(this);
	}

	private void init() {
		
		SORT_ORDERS = new String[] { 
				getString(R.string.sort_by_name_ascending),
				getString(R.string.sort_by_name_descending), 
				getString(R.string.sort_by_size_ascending),
				getString(R.string.sort_by_size_descending),
				getString(R.string.sort_by_date_ascending),
				getString(R.string.sort_by_date_descending)};
		// The panels must be found before the first-run branch hides them, and the list view must
		// exist before showView and registerForContextMenu use it.
		initEditText();
		initToolBar();
		initListView();
		DBHelper.init(this);
		AppManager.init(this);
		// Cleared here so the onResume that follows creation does not rebuild the list a second
		// time.
		AppManager.setChange(false);
		// On first run the list stays hidden; it is filled by the background loader and shown only
		// when Go is pressed.
		if (SecurityUtil.isFirstRun(this)) {
			showFirstTimeView();
			LoggerFactory.logger.error(getClass(), "FirstLaunch");
			new AsyncLoader().execute(new Void[] { null });
		} else {
			showView(true);
		}

		registerForContextMenu(_appListView);
	}
	
	private void initEditText() {
		_nameFilterPanel = findViewById(R.id.name_filter_panel);
		final EditText nameFilter = (EditText) findViewById(R.id.name_filter);
		nameFilter.addTextChangedListener(new TextWatcher() {

			public void afterTextChanged(Editable s) {

			}

			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// The adapter is still null during first-run loading, so typing then filters
				// nothing.
				if (_listAdapter != null) {
					Filter filter = _listAdapter.getFilter();
					filter.filter(nameFilter.getText().toString());
				}
			}

		});

		Button clearButton = (Button) findViewById(R.id.clear);
		clearButton.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				// Setting the text fires onTextChanged, which re-filters with an empty string.
				nameFilter.setText("");
			}
		});
	}	

	/**
	 * Except _nameFilterPanel, these are assigned only in showFirstTimeView, so the progress
	 * handlers below rely on that method having run first.
	 */
	private RelativeLayout _progressLayout;
	private Button _goButton;
	private ProgressBar _progressBar;
	private View _nameFilterPanel;

	/**
	 * On success only the progress bar and one-time note are hidden; the list waits for the Go
	 * button.
	 */
	private void finishFirstLoading() {
		_progressBar.setVisibility(View.GONE);
		findViewById(R.id.one_time).setVisibility(View.GONE);
		_goButton.setVisibility(View.VISIBLE);
	}

	/**
	 * _count becomes the bar's maximum and _progressValue counts inserts; with _count 40, ten
	 * INSERT_ONE_SUCCESS messages show 10 of 40.
	 */
	private int _count = 0;
	private int _progressValue = 0;

	/**
	 * The count must be stored before START_INSERT arrives, or the bar keeps its earlier maximum.
	 */
	public void setAppCount(int count) {
		_count = count;
	}

	private void onStartInsert() {
		_progressBar.setMax(_count);
	}

	private void onInsertOneSuccess() {
		_progressValue++;
		_progressBar.setProgress(_progressValue);
	}

	/**
	 * Shown when the first load fails; the message sits in a scroll view, and OK closes the
	 * activity.
	 */
	private void initFailAndExit() {
		AlertDialog.Builder dialog = new AlertDialog.Builder(this);
		dialog.setTitle(R.string.init_fail_title);
		ScrollView scroll = new ScrollView(this);
		TextView tv = new TextView(this);
		tv.setTextSize(18f);
		tv.setAutoLinkMask(Linkify.WEB_URLS | Linkify.EMAIL_ADDRESSES);
		tv.setText(R.string.init_fail_msg);
		tv.setClickable(false);
		tv.setPadding(10, 0, 10, 0);
		scroll.addView(tv);
		dialog.setView(scroll);
		dialog.setPositiveButton(R.string.ok,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						AppList.this.finish();
					}
				});
		dialog.show();
	}

	
	private void sort() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.sort);
		builder.setSingleChoiceItems(SORT_ORDERS, _preferenceMgr.getSortIndex(),
				new DialogInterface.OnClickListener() {
					// Passing false keeps the checked apps, so a re-sort does not lose the
					// selection.
					public void onClick(DialogInterface dialog, int position) {
						_preferenceMgr.setSortIndex(position);
						showView(false);
						dialog.cancel();
					}
				});
		AlertDialog alert = builder.create();
		alert.show();
	}


	@Override
	protected void onResume() {
		LoggerFactory.logger.error(getClass(), "onResume");
		// When AppManager reports a change, the list is rebuilt with selections cleared, then the
		// flag is reset so this happens once per change.
		if (AppManager.isChanged()) {
			LoggerFactory.logger.error(getClass(), "isChanged");
			showView(true);
			AppManager.setChange(false);
			LoggerFactory.logger.error(getClass(), "reShow");
		}
		super.onResume();
	}

	public void sendMessage(int messageCode) {
		if (_handler != null) {
			_handler.sendEmptyMessage(messageCode);
		}
	}

	/**
	 * Runs on the AsyncTask worker thread. Any exception from refreshAll is sent as feedback, with
	 * its stack trace followed by OS version, device model and app version, each separated by
	 * ",,,", before the failure message is posted.
	 */
	private void initialInBackground() {
		try {
			AppManager.refreshAll(this);
		} catch (Exception e) {
			Writer stacktrace = new StringWriter();
			PrintWriter printWriter = new PrintWriter(stacktrace);
			e.printStackTrace(printWriter);
			String content = stacktrace.toString();
			FeedbackRpcRequest
					.postFeedback(
							"aam",
							"sender@mail.example",
							"app-fail-feedback@mail.example",
							content
									+ ",,,OS version: "
									+ Build.VERSION.RELEASE
									+ ",,,Device model: "
									+ Build.MODEL
									+ ",,,SW version: "
									+ getString(R.string.version));
			this.sendMessage(FETCH_DATA_FAILED);
			// Returning here keeps a failed load from also sending FETCH_DATA_SUCCESS.
			return;
		}
		this.sendMessage(FETCH_DATA_SUCCESS);
	}

	/**
	 * Only the background work matters; the Integer result is always null and nothing runs after
	 * it.
	 */
	class AsyncLoader extends AsyncTask<Void, Void, Integer> {
		@Override
		protected Integer doInBackground(Void... params) {
			initialInBackground();
			return null;
		}
	}

	public void onItemClick(AdapterView<?> adapter, View v, int position,
			long id) {
		Cursor c = (Cursor) _listAdapter.getItem(position);
		SuperAppInfo info = ApplicationDBHelper.buildAppInfoItem(c);
		// An app missing from the map counts as unchecked, so its first tap checks it.
		if (!AppManager.mapCheckBoxStatus.containsKey(info)) {
			AppManager.mapCheckBoxStatus.put(info, false);
		}
		AppManager.mapCheckBoxStatus.put(info, !AppManager.mapCheckBoxStatus
				.get(info));
		// Rows are redrawn so their checkboxes reflect the new map value.
		_appListView.invalidateViews();
	}

	private void showView(boolean needClearMap) {
		// True drops every selection (first load, reload, outside change); false keeps them
		// (re-sort).
		if (needClearMap) {
			AppManager.mapCheckBoxStatus.clear();
		}
		showListView();
	}

	private void showListView() {
		_appListView.setVisibility(View.VISIBLE);

		List<SuperAppInfo> listAppInfo = ApplicationDBHelper
				.fetchAllAppInfo();
		// Every app gets an entry, but existing ones are not overwritten, so kept selections
		// survive the rebuild.
		for (SuperAppInfo item : listAppInfo) {			
			if (!AppManager.mapCheckBoxStatus.containsKey(item)) {
				AppManager.mapCheckBoxStatus.put(item, false);
			}
		}		
		String sort = _preferenceMgr.getOrderBy();
		
		// Each call closes the old _cursor and replaces it and the adapter; the activity manages
		// the new cursor's lifecycle.
		if (_cursor != null) {
			stopManagingCursor(_cursor);
			_cursor.close();
		}
		_cursor = ApplicationDBHelper.fetchAppInfoCursor(sort);
		startManagingCursor(_cursor);
		// The adapter reads the same shared map to draw each row's checkbox.
		_listAdapter = new AppListAdapter(this, _cursor,
				AppManager.mapCheckBoxStatus);
		_appListView.setAdapter(_listAdapter);
	}

	/**
	 * Puts the screen in loading mode: progress reset to 0 so a reload starts from the beginning,
	 * with the toolbar, filter and list hidden. The Go handler undoes this and shows the list with
	 * selections cleared.
	 */
	private void showFirstTimeView() {
		_progressLayout = (RelativeLayout) findViewById(R.id.progress_layout);
		_progressBar = (ProgressBar) findViewById(R.id.progress_bar);
		_note = (LinearLayout) findViewById(R.id.note);
		_goButton = (Button) findViewById(R.id.go);
		_goButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				_progressLayout.setVisibility(View.GONE);
				_note.setVisibility(View.GONE);
				_goButton.setVisibility(View.GONE);				
				_toolBarPanel.setVisibility(View.VISIBLE);
				_nameFilterPanel.setVisibility(View.VISIBLE);
				_appListView.setVisibility(View.VISIBLE);
				showView(true);
			}
		});

		_progressValue = 0;
		_progressBar.setProgress(0);
		_progressBar.setVisibility(View.VISIBLE);
		_progressLayout.setVisibility(View.VISIBLE);
		_note.setVisibility(View.VISIBLE);
		_toolBarPanel.setVisibility(View.GONE);
		_nameFilterPanel.setVisibility(View.GONE);
		_appListView.setVisibility(View.GONE);
	}

	private void launch(SuperAppInfo appinfo) {
		PackageManager manager = getPackageManager();
		Intent i = manager.getLaunchIntentForPackage(appinfo.packageName);
		// The package manager returns null for a package with no launchable activity, and then
		// nothing is started.
		if (i != null) {
			startActivity(i);
		}

	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);

		// The menu is built for the long-pressed row, and its app is captured so the Launch item
		// opens that same app.
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
		Cursor cursor = (Cursor) _listAdapter.getItem(info.position);
		final SuperAppInfo appInfo = ApplicationDBHelper
				.buildAppInfoItem(cursor);
		MenuItem launchItem = menu.add(R.string.launch);
		launchItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {

			public boolean onMenuItemClick(MenuItem item) {
				launch(appInfo);
				return true;
			}
		});

	}

	/**
	 * Static so any Context can post it; tapping it reopens this activity. NEW_TASK allows
	 * starting from a non-activity context, CLEAR_TOP brings an existing instance forward, and
	 * FLAG_CANCEL_CURRENT replaces any earlier pending intent. A fixed id means each call replaces
	 * the earlier notification.
	 */
	public static void addNoti(Context ctx) {
		NotificationManager notificationManager = (NotificationManager) ctx
				.getSystemService(Context.NOTIFICATION_SERVICE);
		if (notificationManager != null) {
			Notification notification = new Notification(R.drawable.icon, ctx
					.getString(R.string.app_name), System.currentTimeMillis());
			Intent intent = new Intent(ctx, AppList.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
					| Intent.FLAG_ACTIVITY_CLEAR_TOP);
			PendingIntent contentIntent = PendingIntent.getActivity(ctx, 0,
					intent, PendingIntent.FLAG_CANCEL_CURRENT);
			notification.setLatestEventInfo(ctx, ctx
					.getString(R.string.app_name), ctx
					.getString(R.string.app_name), contentIntent);
			notificationManager.notify(123, notification);
		}
	}

	protected void initToolBar() {
		_toolBarPanel = findViewById(R.id.toolbar_panel);
		
		Button uninstallButton = (Button) AppList.this
				.findViewById(R.id.uninstall);
		uninstallButton.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				uninstall();
			}
		});
		
		Button sortButton = (Button) findViewById(R.id.sort);
		sortButton.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				sort();
			}
		});
		
		Button reloadButton = (Button) findViewById(R.id.reload);
		reloadButton.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				reload();
			}
		});
	}
	
	
	private void uninstall() {
		Set<Map.Entry<SuperAppInfo, Boolean>> setEntry = AppManager.mapCheckBoxStatus
				.entrySet();
		// Cleared first so a queue left by an earlier batch is not mixed into this one.
		_listAppInfo.clear();
		for (Map.Entry<SuperAppInfo, Boolean> data : setEntry) {
			if (data.getValue() == true) {
				_listAppInfo.add(data.getKey());
			}
		}
		if (_listAppInfo.size() == 0) {
			ToastUtil.alertShort(this, R.string.not_select);
		} else {
			batchUninstall();
		}
	}

	/**
	 * FIFO queue of apps still to uninstall, consumed one at a time by batchUninstall.
	 */
	List<SuperAppInfo> _listAppInfo = new LinkedList<SuperAppInfo>();

	/**
	 * Takes the head of the queue and opens the system uninstall screen for it; onActivityResult
	 * calls this again, so three checked apps give three uninstall screens in turn as the queue
	 * goes 3, 2, 1, 0.
	 */
	private void batchUninstall() {
		if (_listAppInfo.size() > 0) {
			SuperAppInfo info = _listAppInfo.remove(0);
			Uri packageURI = Uri.parse("package:" + info.packageName);
			Intent uninstallIntent = new Intent(Intent.ACTION_DELETE,
					packageURI);
			startActivityForResult(uninstallIntent,
					REQUEST_NORMAL_DELETE);
		}

	}
		
	/**
	 * After confirmation it repeats the first-run loading, including the progress view and Go
	 * button.
	 */
	private void reload() {
		DialogHelper.show2ButtonDialog(this,
				R.string.confirm_reload, R.string.confirm, R.string.confirm,
				R.string.cancel, new DialogAction() {

					public void doAction() {
						showFirstTimeView();
						LoggerFactory.logger.error(getClass(), "reload");
						new AsyncLoader().execute(new Void[] { null });
					}

				}, null);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		LoggerFactory.logger.error(getClass(), "onActivityResult", Integer.valueOf(requestCode), Integer.valueOf(resultCode));
		// Result codes are ignored, so cancelling one uninstall still moves on to the next app in
		// the queue.
		switch (requestCode) {
		case REQUEST_NORMAL_DELETE:
			batchUninstall();
			break;
		}
	}
}
