/*
 * Rebuilds the stored list of installed non-system apps. init captures the Context and its
 * PackageManager, and refreshAll then collects each app's label, APK size, modification date and
 * icon bitmap and passes the list to ApplicationDBHelper.resetAppInfo. An optional AppList
 * activity receives the package count and progress messages during the loop. After the list is
 * passed on, refreshAll sets the synchronized change flag to true. init must run before
 * refreshAll, which uses _manager.
 */
package com.galmera.security2.scanner.application;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import com.galmera.logger.LoggerFactory;
import com.galmera.security2.AppList;
import com.galmera.security2.data.SuperAppInfo;
import com.galmera.security2.db.ApplicationDBHelper;
import com.galmera.security2.db.DBHelper;
import com.galmera.security2.util.SecurityUtil;
import com.galmera.util.Pair;

import java.io.File;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class AppManager
{

	/**
	 * Set only by the first init call; later calls keep the first Context.
	 */
	private static Context							_context			= null;
	private static PackageManager					_manager			= null;

	public static Map<SuperAppInfo, Boolean>		mapCheckBoxStatus	= new HashMap<SuperAppInfo, Boolean>();

	/**
	 * Read and written only through the synchronized accessors below.
	 */
	private static boolean							_isChanged			= false;

	public static synchronized void setChange(boolean isChange)
	{
		_isChanged = isChange;
	}

	public static synchronized boolean isChanged()
	{
		return _isChanged;
	}

	public static void init(Context ctx)
	{
		if (_context == null)
		{
			_context = ctx;
			_manager = _context.getPackageManager();
		}

		// DBHelper.init runs on every call, even when the Context was already captured.
		DBHelper.init(ctx);
	}

	public static void refreshAll(AppList activity)
	{

		LoggerFactory.logger.error(AppManager.class, "refreshAll");
		long start = System.currentTimeMillis();
		Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
		mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);

		// GET_UNINSTALLED_PACKAGES also lists packages that were uninstalled but kept their data.
		List<ApplicationInfo> apps = _manager.getInstalledApplications(PackageManager.GET_UNINSTALLED_PACKAGES);
		List<SuperAppInfo> listAppInfo = new LinkedList<SuperAppInfo>();

		if (apps != null)
		{

			int count = apps.size();

			// For progress, START_INSERT follows setting the total. Then one INSERT_ONE_SUCCESS is
			// sent per package, including skipped ones, so the progress reaches the count.
			if (activity != null)
			{
				activity.setAppCount(count);
				activity.sendMessage(AppList.START_INSERT);
			}

			LoggerFactory.logger.error(AppManager.class, count);

			for (int i = 0; i < count; i++)
			{
				ApplicationInfo info = apps.get(i);
				SuperAppInfo item = new SuperAppInfo();

				item.name = info.loadLabel(_manager).toString();

				LoggerFactory.logger.error(AppManager.class, item.name);

				item.packageName = info.packageName;

				boolean bSystemApp = false;
				// Any app with FLAG_SYSTEM set, including system apps the user has updated, is
				// left out of the stored list.
				if ((info.flags & ApplicationInfo.FLAG_SYSTEM) != 0)
				{
					bSystemApp = true;
				}

				if (bSystemApp)
				{
					if (activity != null)
					{
						activity.sendMessage(AppList.INSERT_ONE_SUCCESS);
					}
					continue;
				}

				File file = AppInfoUtil.getFileByPackageName(item.packageName);

				// Apps whose APK AppInfoUtil cannot find are left out of the stored list.
				if (!file.exists())
				{
					if (activity != null)
					{
						activity.sendMessage(AppList.INSERT_ONE_SUCCESS);
					}
					continue;
				}

				Pair<Long, String> pair = AppInfoUtil.getSizeString(file.length());

				item.size = pair.key;
				// E.g. a 2,500,000-byte APK gives size 2441 and sizewithUnit "2441KB".
				item.sizewithUnit = pair.key + "" + pair.value;
				item.lastModified = file.lastModified();
				item.date = AppInfoUtil.getDateString(item.lastModified);
				// bitmap is null when drawing the icon ran out of memory.
				item.bitmap = AppInfoUtil.drawableToBitmap(info.loadIcon(_manager));

				listAppInfo.add(item);

				if (activity != null)
				{
					activity.sendMessage(AppList.INSERT_ONE_SUCCESS);
				}

			}

		}

		// Runs even when apps is null, passing an empty list.
		ApplicationDBHelper.resetAppInfo(listAppInfo);

		setChange(true);

		long end = System.currentTimeMillis();

		LoggerFactory.logger.error(AppManager.class, "refreshAll used: ", end - start);

		// When SecurityUtil still reports a first run, it is marked finished, with the activity as
		// the argument.
		if (SecurityUtil.isFirstRun(activity))
		{
			SecurityUtil.finishFirstRun(activity);
		}
	}
}
