/*
 * Gathers per-app permission flags and size data for a scan, reporting progress to a Scan activity
 * and passing each analysed app to ScanSummeryInfo.analysis. scanApplication asks the
 * PackageManager for installed packages, drops system apps, trusted apps and apps without an APK
 * file, fills in each remaining entry and passes the list to ApplicationDBHelper.resetAppInfo.
 * scanApplicationFromDB instead takes its entries from ApplicationDBHelper.fetchAllAppInfo and
 * only adds permission flags to the entries that are not trusted. getAppPermissions turns
 * requested permissions into SuperAppInfo flags and is used by both paths.
 */
package com.galmera.security2.scanner.application;

import android.Manifest;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.content.pm.PermissionInfo;

import com.galmera.logger.LoggerFactory;
import com.galmera.security2.Scan;
import com.galmera.security2.data.ScanSummeryInfo;
import com.galmera.security2.data.SuperAppInfo;
import com.galmera.security2.db.APPCacheManager;
import com.galmera.security2.db.ApplicationDBHelper;
import com.galmera.util.Pair;

import java.io.File;
import java.util.LinkedList;
import java.util.List;

public class ApplicationScanner
{

	/**
	 * Sets a flag on item for each requested permission the package manager can resolve; a
	 * permission it cannot resolve is logged and skipped without stopping the loop, and an unknown
	 * package leaves item untouched.
	 */
	public static void getAppPermissions(PackageManager packageManager, String packagename, SuperAppInfo item)
	{

		try
		{
			// GET_PERMISSIONS is needed for requestedPermissions to be filled in.
			PackageInfo pkgInfo = packageManager.getPackageInfo(packagename, PackageManager.GET_PERMISSIONS);

			if (pkgInfo != null && pkgInfo.requestedPermissions != null)
			{
				for (String permName : pkgInfo.requestedPermissions)
				{
					try
					{
						// Each name is resolved first, so a permission the device does not define
						// throws NameNotFoundException and sets no flag, even if its name would
						// match.
						PermissionInfo tmpPermInfo = packageManager.getPermissionInfo(permName, 0);

						if (tmpPermInfo != null)
						{
							// For one permission only the first matching group applies, but
							// different permissions can set several flags; a permission outside
							// every group, such as coarse location, sets none.
							if (Manifest.permission.ACCESS_FINE_LOCATION.equals(tmpPermInfo.name))
							{
								item.setAccessGPS();
							}
							else if (Manifest.permission.ACCESS_NETWORK_STATE.equals(tmpPermInfo.name)
							|| Manifest.permission.ACCESS_WIFI_STATE.equals(tmpPermInfo.name)
							|| Manifest.permission.CHANGE_NETWORK_STATE.equals(tmpPermInfo.name)
							|| Manifest.permission.CHANGE_WIFI_STATE.equals(tmpPermInfo.name)
							|| Manifest.permission.INTERNET.equals(tmpPermInfo.name))
							{
								item.setAccessNetwork();
							}
							else if (Manifest.permission.BROADCAST_SMS.equals(tmpPermInfo.name)
							|| Manifest.permission.READ_SMS.equals(tmpPermInfo.name)
							|| Manifest.permission.RECEIVE_SMS.equals(tmpPermInfo.name)
							|| Manifest.permission.RECEIVE_MMS.equals(tmpPermInfo.name)
							|| Manifest.permission.SEND_SMS.equals(tmpPermInfo.name)
							|| "android.permission.WRITE_SMS".equals(tmpPermInfo.name))
							{
								item.setAccessSMS();
							}
							else if (Manifest.permission.CALL_PHONE.equals(tmpPermInfo.name)
							|| "android.permission.CALL_PRIVILEGED".equals(tmpPermInfo.name)
							|| Manifest.permission.PROCESS_OUTGOING_CALLS.equals(tmpPermInfo.name))
							{
								item.setAccessCall();
							}
							else if (Manifest.permission.READ_CONTACTS.equals(tmpPermInfo.name)
							|| Manifest.permission.WRITE_CONTACTS.equals(tmpPermInfo.name))
							{
								item.setAccessContact();
							}
							else if (Manifest.permission.WRITE_EXTERNAL_STORAGE.equals(tmpPermInfo.name))
							{
								item.setAccessSDCard();
							}
							else if (Manifest.permission.RECEIVE_BOOT_COMPLETED.equals(tmpPermInfo.name))
							{
								item.setBootStartUp();
							}
							else if (Manifest.permission.BLUETOOTH.equals(tmpPermInfo.name)
							|| Manifest.permission.BLUETOOTH_ADMIN.equals(tmpPermInfo.name))
							{
								item.setAccessBlueTooth();
							}
						}
					}
					catch (NameNotFoundException e)
					{
						// This inner catch keeps one unresolved permission from ending the loop
						// over the rest.
						LoggerFactory.logger.error(ApplicationScanner.class, "NameNotFoundException");
					}

				}
			}
			else
			{
				LoggerFactory.logger.error(ApplicationScanner.class, "pkgInfo == null or non permissions");
			}
		}
		catch (NameNotFoundException e)
		{
			// Reached when the package itself is not installed.
			LoggerFactory.logger.error(ApplicationScanner.class, "NameNotFoundException");
		}
	}

	public static List<SuperAppInfo> scanApplicationFromDB(Scan activity, ScanSummeryInfo summary)
	{

		LoggerFactory.logger.error(ApplicationScanner.class, "scanApplicationFromDB");
		// Entries come from the stored list rather than the package manager, so apps installed
		// since that list was written are not seen.
		List<SuperAppInfo> listAppInfo = ApplicationDBHelper.fetchAllAppInfo();

		PackageManager packageManager = activity.getPackageManager();

		if (activity != null)
		{
			// 设置进度条的上限为程序个数
			activity.setAppCount(listAppInfo.size());
			// START_SCAN_APPLICATIONS follows setting the count, and START_SCAN_ONE_ITEM_SUCCESS is
			// sent per analysed app. Trusted apps send no progress message.
			activity.sendMessage(Scan.START_SCAN_APPLICATIONS);
		}

		// An empty stored list skips the loop; both branches return the same list object.
		if (listAppInfo.size() > 0)
		{
			for (SuperAppInfo info : listAppInfo)
			{
				// Trusted entries stay in the returned list but get no permission flags and are
				// not analysed.
				if (!APPCacheManager.INSTANCE.isTrustApp(info.packageName))
				{
					ApplicationScanner.getAppPermissions(packageManager, info.packageName, info);
					// Permission flags are set on info before analysis receives it.
					summary.analysis(info);
					if (activity != null)
					{
						activity.setStatusDetail(info.packageName);
						activity.sendMessage(Scan.START_SCAN_ONE_ITEM_SUCCESS);
					}
				}
			}

			return listAppInfo;
		}
		else
		{
			return listAppInfo;
		}

	}

	public static List<SuperAppInfo> scanApplication(Scan activity, ScanSummeryInfo summary)
	{

		LoggerFactory.logger.error(ApplicationScanner.class, "scanApplication");
		// Initialises ApplicationDBHelper with the activity before resetAppInfo is called at the
		// end.
		ApplicationDBHelper.init(activity);

		PackageManager packageManager = activity.getPackageManager();

		// As in AppManager.refreshAll, this list also includes packages that were uninstalled but
		// kept their data.
		List<ApplicationInfo> apps = packageManager.getInstalledApplications(PackageManager.GET_UNINSTALLED_PACKAGES);

		if (activity != null)
		{
			// 设置进度条的上限为程序个数
			activity.setAppCount(apps.size());
			activity.sendMessage(Scan.START_SCAN_APPLICATIONS);
		}

		List<SuperAppInfo> listAppInfo = new LinkedList<SuperAppInfo>();

		if (apps != null)
		{

			int count = apps.size();

			LoggerFactory.logger.error(ApplicationScanner.class, "app count:" + count);

			for (int i = 0; i < count; i++)
			{
				ApplicationInfo info = apps.get(i);
				SuperAppInfo item = new SuperAppInfo();

				item.name = info.loadLabel(packageManager).toString();
				item.packageName = info.packageName;

				boolean bSystemApp = false;
				if ((info.flags & ApplicationInfo.FLAG_SYSTEM) != 0)
				{
					bSystemApp = true;
				}

				// System apps are dropped here, and, unlike in AppManager.refreshAll, trusted apps
				// are dropped on the next line, both before any file lookup.
				if (bSystemApp) continue;

				if (APPCacheManager.INSTANCE.isTrustApp(item.packageName)) continue;

				File file = AppInfoUtil.getFileByPackageName(item.packageName);

				// Packages whose APK AppInfoUtil.getFileByPackageName cannot find are left out.
				if (!file.exists()) continue;

				Pair<Long, String> pair = AppInfoUtil.getSizeString(file.length());

				item.size = pair.key;
				// E.g. a 900-byte file gives size 900 and sizewithUnit "900B".
				item.sizewithUnit = pair.key + "" + pair.value;
				item.lastModified = file.lastModified();
				item.date = AppInfoUtil.getDateString(item.lastModified);
				item.bitmap = AppInfoUtil.drawableToBitmap(info.loadIcon(packageManager));

				// Permissions are read only for apps that passed every filter above.
				ApplicationScanner.getAppPermissions(packageManager, item.packageName, item);

				listAppInfo.add(item);
				// Each kept item is both added to the result and analysed, so the summary covers
				// exactly the returned list.
				summary.analysis(item);

				// Only kept apps send START_SCAN_ONE_ITEM_SUCCESS, so skipped packages leave the
				// progress short of apps.size().
				if (activity != null)
				{
					activity.setStatusDetail(item.packageName);
					activity.sendMessage(Scan.START_SCAN_ONE_ITEM_SUCCESS);
				}

			}
		}

		// The list passed on excludes system apps, trusted apps and packages without an APK, and
		// the same list is returned to the caller.
		ApplicationDBHelper.resetAppInfo(listAppInfo);

		return listAppInfo;
	}

}
