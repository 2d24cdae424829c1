/*
 * Feeds hand-written ps output to ProcessScanner.extractProcessInfo against packages registered
 * with the shadow package manager and a shadow running service, then checks which rows become
 * ProcessInfo entries and with what pid, package, memory and service flag. The second test
 * switches the default locale to one that writes decimals with a comma and checks that the memory
 * figures still come out as plain numbers. Each test calls install before scanning, so the package
 * lookups made during the scan can find those packages.
 */
package com.galmera.security2.scanner.process;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;

import com.galmera.security2.data.ProcessInfo;

/** How ps output is read: rows before the header, columns, short rows, RSS, services, system apps. */
@RunWith(RobolectricTestRunner.class)
public class ProcessScannerTest {

	@Test
	public void readsRowsByTheHeadersColumns() {
		Context ctx = RuntimeEnvironment.getApplication();
		install("com.example.e.notes", 0);
		install("com.example.e.mail", 0);
		install("com.example.e.system", ApplicationInfo.FLAG_SYSTEM);
		ActivityManager.RunningServiceInfo service = new ActivityManager.RunningServiceInfo();
		service.process = "com.example.e.mail";
		shadowOf((ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE))
				.setServices(Collections.singletonList(service));
		// The first row comes before the header and must be ignored. The rows for an uninstalled
		// package, for a row with no name, for a row with too few columns and for the FLAG_SYSTEM
		// package must all be dropped. Memory is RSS divided by 1024: 20480 gives 20.0 MB and 1536
		// gives 1.5 MB.
		String ps = "root 1 0 100 2048 0 0 S com.example.e.notes\n"
				+ "USER PID RSS NAME\n"
				+ "app 101 20480 S com.example.e.notes\n"
				+ "app 102 big S com.example.e.mail\n"
				+ "app 103 1024 S com.example.e.system\n"
				+ "app 104 1024 S com.example.e.other\n"
				+ "app 105 1024 S\n"
				+ "app 106\n"
				+ "app 107 1536 S com.galmera.security2\n";
		final List<ProcessInfo> added = new ArrayList<ProcessInfo>();
		List<ProcessInfo> found = ProcessScanner.extractProcessInfo(ps, ctx, new ProcessScanner.OnProcessAddListener() {
			public void onAdd(ProcessInfo info) {
				added.add(info);
			}
		});

		// The listener must receive exactly the entries that are returned, in the same order.
		assertEquals(found, added);
		assertEquals(3, found.size());
		assertProcess(found.get(0), 101, "com.example.e.notes", 20.0, false);
		// Mail is a service because its process name matches the RunningServiceInfo set above. Its
		// unreadable RSS "big" gives 0.0 MB, and the row is still kept.
		assertProcess(found.get(1), 102, "com.example.e.mail", 0.0, true);
		// The app's own package is expected to appear with service set to true, although install
		// never registers it and no RunningServiceInfo names it.
		assertProcess(found.get(2), 107, "com.galmera.security2", 1.5, true);
	}

	@Test
	public void readsMemoryWhereTheDecimalSeparatorIsAComma() {
		Context ctx = RuntimeEnvironment.getApplication();
		install("com.example.e.notes", 0);
		ActivityManager.MemoryInfo mem = new ActivityManager.MemoryInfo();
		// This is 512 MiB in bytes, so getAvailMemInMB must return exactly 512.0 even under the
		// German locale.
		mem.availMem = 512L * 1024 * 1024;
		shadowOf((ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE)).setMemoryInfo(mem);
		Locale locale = Locale.getDefault();
		Locale.setDefault(Locale.GERMANY);
		// The finally block restores the previous default locale, so later tests in the same JVM
		// do not format under Locale.GERMANY.
		try {
			List<ProcessInfo> found = ProcessScanner.extractProcessInfo("USER PID RSS NAME\napp 101 20480 S com.example.e.notes\n", ctx, null);
			assertEquals(20.0, found.get(0).getMemoryInMB(), 0);
			assertEquals(512.0, ProcessScanner.getAvailMemInMB(ctx), 0);
		} finally {
			Locale.setDefault(locale);
		}
	}

	private static void assertProcess(ProcessInfo info, int pid, String packageName, double mb, boolean service) {
		assertEquals(pid, info.getPid());
		assertEquals(packageName, info.getPackageName());
		assertEquals(mb, info.getMemoryInMB(), 0);
		assertEquals(service, info.getIsService());
	}

	/**
	 * Registers a package whose ApplicationInfo carries the given flags. FLAG_SYSTEM is what marks
	 * a package that the scan must skip.
	 */
	private static void install(String packageName, int flags) {
		PackageInfo info = new PackageInfo();
		info.packageName = packageName;
		info.applicationInfo = new ApplicationInfo();
		info.applicationInfo.packageName = packageName;
		info.applicationInfo.flags = flags;
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
	}
}
