/*
 * JUnit rule that registers packages with Robolectric's package manager, optionally writes a sized
 * and dated apk file for each one, and deletes those files after the test. Its static broadcast
 * hands a package intent directly to the matching receivers.
 */
package com.galmera.security2;

import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.List;

import org.junit.rules.ExternalResource;
import org.robolectric.RuntimeEnvironment;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.Uri;

/** Apps put in Robolectric's package manager, with their apks in /data/app removed after the test. */
public class InstalledApps extends ExternalResource {
	/**
	 * Only files this rule created, so after() deletes nothing else in /data/app.
	 */
	private final List<File> _apks = new ArrayList<File>();

	/** With kb > 0 the app also gets its apk of that size, last changed on day (yyyy-mm-dd). */
	public void install(String pkg, String label, int kb, String day, int flags, String... permissions)
			throws Exception {
		PackageInfo p = new PackageInfo();
		p.packageName = pkg;
		p.applicationInfo = new ApplicationInfo();
		p.applicationInfo.packageName = pkg;
		p.applicationInfo.nonLocalizedLabel = label;
		p.applicationInfo.flags = flags;
		// With no permissions passed, this is an empty array, not null.
		p.requestedPermissions = permissions;
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(p);
		if (kb > 0) {
			File apk = new File("/data/app/" + pkg + ".apk");
			apk.getParentFile().mkdirs();
			RandomAccessFile f = new RandomAccessFile(apk, "rw");
			// The multiplication is done as long so large sizes cannot overflow int; 3 kb gives
			// 3072 bytes.
			f.setLength(kb * 1024L);
			f.close();
			// day is read by java.sql.Date.valueOf as local midnight and is needed only when kb >
			// 0; a null or malformed day here throws IllegalArgumentException.
			apk.setLastModified(java.sql.Date.valueOf(day).getTime());
			_apks.add(apk);
		}
	}

	/**
	 * Hands a package broadcast to the receivers the manifest registers for its action. Robolectric
	 * registers them without their data scheme, so sendBroadcast would not deliver a "package:" intent.
	 */
	public static void broadcast(String action, String pkg) {
		Application app = RuntimeEnvironment.getApplication();
		Intent intent = new Intent(action, Uri.parse("package:" + pkg));
		for (BroadcastReceiver receiver : shadowOf(app).getReceiversForIntent(intent)) {
			// onReceive runs synchronously on the calling thread, so its effects are visible as
			// soon as broadcast returns.
			receiver.onReceive(app, intent);
		}
	}

	@Override
	protected void after() {
		// The package entries stay registered; only the apk files are removed.
		for (File f : _apks) {
			f.delete();
		}
	}
}
