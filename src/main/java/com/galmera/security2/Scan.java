/*
 * Runs a device security scan in an expandable-list screen and shows the risky apps and settings
 * it finds. A button starts an AsyncTask that scans applications (a full scan on first run, from
 * the database after that) and then settings, filling one shared ScanSummeryInfo. Worker threads
 * report back only through sendMessage, which posts codes to the main-thread Handler, so progress,
 * status text and the result list are updated on the UI thread. On first run a live update first
 * downloads virus and white lists into APPCacheManager and then clicks the scan button itself.
 * Child rows open a context menu for app actions, or jump to a system settings page.
 */
package com.galmera.security2;

import android.app.AlertDialog;
import android.app.ExpandableListActivity;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.SpannableString;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.galmera.logger.LoggerFactory;
import com.galmera.rpc.security.model.SuspectItem;
import com.galmera.rpc.security.model.VirusItem;
import com.galmera.rpc.security.security.SecurityTransport;
import com.galmera.security2.constant.Constant;
import com.galmera.security2.data.ScanSummeryInfo;
import com.galmera.security2.data.SuperAppInfo;
import com.galmera.security2.db.APPCacheManager;
import com.galmera.security2.db.DBHelper;
import com.galmera.security2.scanner.application.ApplicationScanner;
import com.galmera.security2.scanner.settings.SettingScanner;
import com.galmera.security2.ui.adapter.RiskItemsListAdapter;
import com.galmera.security2.util.SecurityUtil;
import com.galmera.util.DialogHelper;
import com.galmera.util.ProgressableRunnable;
import com.galmera.util.ProgressableTask;
import com.galmera.util.ToastUtil;
import com.galmera.util.preference.DefaultPreferenceUtil;

import java.util.Date;
import java.util.List;

public class Scan extends ExpandableListActivity {

	/**
	 * Public message codes that _handler accepts through sendMessage; codes 1 to 4 drive the
	 * scan's progress display.
	 */
	public static final int START_SCAN_APPLICATIONS = 1;
	public static final int START_SCAN_ONE_ITEM_SUCCESS = 2;
	public static final int START_SCAN_SETTINGS = 3;
	public static final int END_SCAN = 4;

	/**
	 * Private codes posted by the live-update and report worker threads when they succeed or fail.
	 */
	private static final int LIVE_UPDATE_SUCCESS = 8;
	private static final int LIVE_UPDATE_FAILED = 9;

	private static final int REPORT_SUCCESS = 10;
	private static final int REPORT_FAILED = 11;

	private TextView _statusView;
	private TextView _statusDetailView;
	private ProgressBar _progressBar;
	private Button _scanButton;

	/**
	 * Progress bar maximum, set to _appCount + 3 when application scanning starts; for example, 20
	 * apps give a maximum of 23.
	 */
	private int _itemsCount = 0;// 3+appCount
	/**
	 * Must be set through setAppCount before START_SCAN_APPLICATIONS is handled; otherwise the
	 * maximum is just 3.
	 */
	private int _appCount = 0;

	private int _progressValue = 0;
	/**
	 * Written by setStatusDetail and shown only when START_SCAN_ONE_ITEM_SUCCESS is handled, so
	 * the detail view changes only on each progress tick.
	 */
	private String _currentStatusDetail = "";

	/**
	 * Loaded from preferences in initParams; decides both whether liveUpdate runs on create and
	 * whether scan() does a full application scan.
	 */
	boolean _isFirstRun = true;

	/**
	 * Flipped rather than assigned in startScan and endScan, so each scan must pass through both
	 * exactly once to keep the button label and this flag in step.
	 */
	boolean _isScanning = false;

	/**
	 * One summary object reused across scans: startScan clears it, and the background scan fills
	 * it.
	 */
	private ScanSummeryInfo _summary = new ScanSummeryInfo();

	/**
	 * Created on the main thread during field setup, so handleMessage runs on the UI thread and is
	 * where worker results reach the views; codes not listed in the switch are ignored.
	 */
	protected Handler _handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);

			switch (msg.what) {
			case START_SCAN_APPLICATIONS:

				startScanApplications();

				break;

			case START_SCAN_ONE_ITEM_SUCCESS:

				scanOneItemSuccess();

				break;

			case START_SCAN_SETTINGS:

				startScanSettings();

				break;

			case END_SCAN:

				endScan();

				break;

			case LIVE_UPDATE_SUCCESS:

				liveUpdateSuccess();

				break;

			case LIVE_UPDATE_FAILED:

				liveUpdateFailed();

				break;

			case REPORT_SUCCESS:

				reportSuccess();

				break;

			case REPORT_FAILED:

				reportFailed();

				break;
			}
		}

	};

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.scan);
		setTitle(R.string.scan);
		DBHelper.init(this);
		initParams();
		initViews();
		initListView();

		// On first run the live update goes first; both its success and its failure handler click
		// the scan button, so a scan starts either way.
		if (_isFirstRun)
			liveUpdate();

	}

	private void initParams() {
		_isFirstRun = DefaultPreferenceUtil.getBoolean(this, "is_first_run", true);
	}

	private void initViews() {
		_statusView = (TextView) findViewById(R.id.status);
		_statusDetailView = (TextView) findViewById(R.id.status_detail);
		_progressBar = (ProgressBar) findViewById(R.id.scan_progress_bar);
		_progressBar.setVisibility(View.INVISIBLE);
		_scanButton = (Button) findViewById(R.id.start_scan);
		_scanButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The same button starts a scan or, while one is running, cancels by finishing the
				// activity.
				if (!_isScanning) {
					startScan();
					_scanButton.setText(R.string.cancel);
				} else {
					stopScan();
					_scanButton.setText(R.string.start_scan);
				}
			}
		});
	}

	private void initListView() {
		getExpandableListView().setOnChildClickListener(
				new ExpandableListView.OnChildClickListener() {

					@Override
					public boolean onChildClick(ExpandableListView parent,
							View v, int groupPosition, int childPosition,
							long id) {

						// A child click opens the same context menu as a long press; returning
						// false leaves the click unconsumed.
						openContextMenu(v);

						return false;
					}
				});

		registerForContextMenu(getExpandableListView());

	}

	private void fillList() {
		// The adapter is built from the same reference stored in GlobalSession, so both see one
		// summary.
		GlobalSession.summary = _summary;
		setListAdapter(new RiskItemsListAdapter(this, GlobalSession.summary));
	}

	private void startScan() {
		_summary.clear();
		// Clears the adapter so the list stops showing rows from the summary that was just
		// cleared.
		setListAdapter(null);
		_statusView.setTextColor(Color.BLACK);
		_progressBar.setVisibility(View.VISIBLE);
		_statusView.setTextSize(15);
		_isScanning = !_isScanning;
		// The scan work runs off the UI thread and reports back only through sendMessage.
		new AsyncLoader().execute();
	}

	private void stopScan() {
		// Only finishes the activity; the running AsyncLoader is not told to stop.
		this.finish();
	}

	private void endScan() {
		_isScanning = !_isScanning;

		// Reset so the next scan's progress starts from zero.
		_progressValue = 0;
		_progressBar.setProgress(_progressValue);
		_progressBar.setVisibility(View.INVISIBLE);
		_statusView.setText(getScanResultSummary());
		_statusView.setTextColor(getScanResultSummaryColor());
		_statusView.setTextSize(18);
		_statusDetailView.setText("");
		_scanButton.setText(R.string.start_scan);
		fillList();
		// Showing a dialog throws BadTokenException when the activity's window is no longer valid,
		// for example after finish(); the error is logged and ignored, so the results above still
		// stand.
		try{
			showScanResultNotice();
		}catch(WindowManager.BadTokenException e){
			LoggerFactory.logger.error(getClass(), "BadTokenException");
		}
	}

	private void showScanResultNotice() {
		boolean isShowScanResultNotice = DefaultPreferenceUtil.getBoolean(this,
				"scan_result_notice", true);
		if (isShowScanResultNotice) {
			SpannableString message = new SpannableString(getString(R.string.scan_result_notice_message));
			DialogHelper.showInfoDialog(this, message, R.string.scan_result_notice, R.string.ok, -1,null, null);

		}
	}

	/**
	 * Malware outranks high risk: 1 malware item and 5 high risks give the malware message, and
	 * zero of both gives the safe message.
	 */
	private int getScanResultSummary() {
		return _summary.malware.size() > 0 ? R.string.scan_summary_malware
				: _summary.highRisks.size() > 0 ? R.string.scan_summary_high_risk
						: R.string.scan_end_safe;
	}

	/**
	 * Uses the same precedence as getScanResultSummary, so the text and its color always agree.
	 */
	private int getScanResultSummaryColor() {
		return _summary.malware.size() > 0 ? getResourceColor(R.color.dangerous)
				: _summary.highRisks.size() > 0 ? getResourceColor(R.color.suspision)
						: getResourceColor(R.color.safe);
	}

	private int getResourceColor(int id) {
		return getResources().getColor(id);
	}

	/**
	 * Has no onPostExecute; completion is signalled by the END_SCAN message that scan() sends, and
	 * the returned null is unused.
	 */
	class AsyncLoader extends AsyncTask<Void, Void, Integer> {

		@Override
		protected Integer doInBackground(final Void... params) {
			scan();
			return null;
		}
	}

	/**
	 * Runs on the AsyncTask worker thread, so it touches no views. The first-run flag is cleared
	 * only after the full application scan, so later scans read from the database, and END_SCAN is
	 * sent last, after settings are scanned.
	 */
	private void scan() {
		if (_isFirstRun) {
			ApplicationScanner.scanApplication(this, _summary);
			DefaultPreferenceUtil.setBoolean(this, "is_first_run", false);
		} else {
			ApplicationScanner.scanApplicationFromDB(this, _summary);
		}
		SettingScanner.scanSettings(this, _summary);
		sendMessage(END_SCAN);
	}

	/**
	 * Can be called from worker threads; the Handler queues the code for the main thread.
	 */
	public void sendMessage(final int messageCode) {
		// Send message if handler isn't null
		if (_handler != null) {
			_handler.sendEmptyMessage(messageCode);
		}
	}

	/**
	 * Called during a scan; the value is read when START_SCAN_APPLICATIONS is handled, to size the
	 * progress bar.
	 */
	public void setAppCount(int count) {
		_appCount = count;
	}

	public void setStatusDetail(String msg) {
		_currentStatusDetail = msg;
	}

	private void startScanApplications() {
		setProgressMaxValue();
		_statusView.setText(R.string.scanning_applications);
	}

	private void startScanSettings() {
		_statusView.setText(R.string.scanning_settings);
	}

	private void setProgressMaxValue() {
		_itemsCount = _appCount + 3;
		_progressBar.setMax(_itemsCount);
	}

	/**
	 * One progress step per scanned item, and the latest status detail is shown with it.
	 */
	private void scanOneItemSuccess() {
		_progressValue++;
		_progressBar.setProgress(_progressValue);
		_statusDetailView.setText(_currentStatusDetail);
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {

		super.onCreateContextMenu(menu, v, menuInfo);

		// The cast relies on the menu being registered on the expandable list view in
		// initListView.
		ExpandableListView.ExpandableListContextMenuInfo info = (ExpandableListView.ExpandableListContextMenuInfo) menuInfo;
		int type = ExpandableListView.getPackedPositionType(info.packedPosition);
		// Show context menu for child items
		if (type == ExpandableListView.PACKED_POSITION_TYPE_CHILD) {

			int childPosition = ExpandableListView.getPackedPositionChild(info.packedPosition);
			int groupPosition = ExpandableListView.getPackedPositionGroup(info.packedPosition);

			// Groups 0 to 3 are treated as app groups whose children are SuperAppInfo; higher
			// groups are treated as holding Integer setting indexes for goToSettingsPage.
			if (groupPosition <= 3) {
				final SuperAppInfo appInfo = (SuperAppInfo) getExpandableListAdapter().getChild(groupPosition, childPosition);
				menu.setHeaderTitle(R.string.options);
				MenuItem viewItem = menu.add(R.string.view_detail);
				viewItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {

					@Override
					public boolean onMenuItemClick(MenuItem item) {
						viewDetail(appInfo.packageName);
						return true;
					}
				});

				MenuItem uninstallItem = menu.add(R.string.uninstall);
				uninstallItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {

					@Override
					public boolean onMenuItemClick(MenuItem item) {
						uninstall(appInfo.packageName);
						return true;
					}
				});

				MenuItem reportItem = menu.add(R.string.report_as_malware);
				reportItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {

							@Override
							public boolean onMenuItemClick(MenuItem item) {
								showReportAsMalwareDialog(appInfo.packageName);
								return true;
							}
				});

				MenuItem trustItem = menu.add(R.string.add_to_trust);
				trustItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {

							@Override
							public boolean onMenuItemClick(MenuItem item) {
								// Records the trust in APPCacheManager only; the result list on
								// screen is not rebuilt.
								APPCacheManager.INSTANCE.addTrustApp(appInfo.packageName);
								ToastUtil.alertShort(Scan.this,R.string.add_to_trust_desc);
								return true;
							}
						});
				
				MenuItem viewTrustListItem = menu.add(R.string.view_trust_list);
				viewTrustListItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
					
					@Override
					public boolean onMenuItemClick(MenuItem item) {
						Intent i = new Intent(Scan.this,TrustAppList.class);
						Scan.this.startActivity(i);
						return true;
					}
				});
			} else {
				final Integer settingIndex = (Integer) getExpandableListAdapter().getChild(groupPosition, childPosition);
				// Setting rows get no menu; asking for one opens the matching settings page
				// directly.
				goToSettingsPage(settingIndex);
			}
		}

	}

	/**
	 * The end-button constant returns without starting anything; an index that matches no case
	 * launches the plain ACTION_MAIN intent with no component set.
	 */
	private void goToSettingsPage(int index) {
		Intent i = new Intent(Intent.ACTION_MAIN);
		switch (index) {
		case Constant.SETTINGS_END_BUTTON_DOES_NOTHING:
			return;
		case Constant.SETTINGS_INSTALL_NON_MARKET_APPS:
			i.setComponent(new ComponentName("com.android.settings","com.android.settings.ApplicationSettings"));
			break;
		case Constant.SETTINGS_ALLOW_MOCK_LOCATION:
			i.setComponent(new ComponentName("com.android.settings", "com.android.settings.DevelopmentSettings"));
			break;
		default:
			break;
		}
		startActivity(i);

	}

	private void viewDetail(String packageName) {
		Intent i = SecurityUtil.getAppViewDetailsIntent(packageName);
		startActivity(i);
	}

	private void uninstall(String packageName) {
		Intent i = SecurityUtil.getUninstallAppIntent(packageName);
		startActivity(i);
	}
	
	/**
	 * Both live-update outcomes start the scan, so a failed download still scans with whatever
	 * lists were cached before.
	 */
	private void liveUpdateSuccess(){
		_scanButton.performClick();
	}
	
	private void liveUpdateFailed(){
		_scanButton.performClick();
	}
	
	private void reportSuccess(){
		ToastUtil.alertShort(this, R.string.report_success);
	}
	
	private void reportFailed(){
		ToastUtil.alertShort(this, R.string.network_error);
	}

	/**
	 * Wraps the network work in a ProgressableTask, which is given the title, message and
	 * cancel-label resources shown here.
	 */
	private void liveUpdate() {
		ProgressableRunnable runnable = new ProgressableRunnable() {
			
			@Override
			public void run() {
				// The virus list is fetched before the white list; a null list leaves the cached
				// one unchanged. A SecurityException posts LIVE_UPDATE_FAILED, and any list
				// already stored before it stays stored.
				try {
					List<VirusItem> virus = SecurityTransport.INSTANCE.getVirusItems();
					if(virus != null){
						APPCacheManager.INSTANCE.updateVirusList(virus);
					}
					
					List<String> whitelist = SecurityTransport.INSTANCE.getWhiteList();
					if(whitelist != null){
						APPCacheManager.INSTANCE.updateWhiteList(whitelist);
					}
					
					sendMessage(LIVE_UPDATE_SUCCESS);
				} catch (com.galmera.rpc.security.exception.SecurityException e) {
					sendMessage(LIVE_UPDATE_FAILED);
					LoggerFactory.logger.error(getClass(), e);
				}
			}

			@Override
			public void onCancel() {

			}
		};
		ProgressableTask liveUpdateTask = new ProgressableTask(this,runnable,R.string.app_name,R.string.live_updating,R.string.cancel);
		liveUpdateTask.start();
	}
	
	/**
	 * Whatever is in the text box, empty included, is sent as the reason when Submit is pressed;
	 * Cancel just closes the dialog.
	 */
	private void showReportAsMalwareDialog(final String packageName){
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.Input_your_reason);
		final EditText reasonEdit = new EditText(this);
		reasonEdit.setLines(5);
		builder.setView(reasonEdit);
		builder.setNeutralButton(R.string.cancel, null);
		builder.setPositiveButton(R.string.submit, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialogInterface, int i) {
				reportMalware(packageName,reasonEdit.getText().toString());
			}
		});
		AlertDialog alert = builder.create();
		alert.show();
	}

	private void reportMalware(final String packageName,final String reason){
		ProgressableRunnable runnable = new ProgressableRunnable() {
			
			@Override
			public void run() {
				try {
					// The report carries the package, the user's reason, two values from
					// SecurityUtil and the current time; a SecurityException posts REPORT_FAILED,
					// which shows a network error toast.
					SuspectItem suspect = new SuspectItem(packageName,reason,SecurityUtil.getLocalString(Scan.this),SecurityUtil.getIMEI(Scan.this),new Date());
					SecurityTransport.INSTANCE.submitSuspectItem(suspect);
					sendMessage(REPORT_SUCCESS);
				} catch (com.galmera.rpc.security.exception.SecurityException e) {
					sendMessage(REPORT_FAILED);
					LoggerFactory.logger.error(getClass(), e);
				}
			}

			@Override
			public void onCancel() {

			}
		};
		ProgressableTask reportTask = new ProgressableTask(this,runnable,R.string.report_as_malware,R.string.submit_to_cloud,R.string.cancel);
		reportTask.start();
	}
}
