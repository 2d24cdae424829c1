/*
 * Checks TaskManager against real processes. Each test starts sleep processes renamed to a package
 * name through bash's exec -a, installs matching packages in the shadow package manager, and lets
 * the screen's AsyncTask scan run on a paused executor. The list, the memory bar and its text, and
 * the checked boxes are read through freshly built adapter rows. A kill is seen through the
 * package the shadow ActivityManager records, after which the test ends the process itself and
 * runs the reload. Every process started is destroyed and waited for after the test.
 */
package com.galmera.security2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowStatFs;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * The task manager through its screen, over this machine's real processes as /system/bin/ps
 * (stubs/ps) lists them: processes started here with an installed package as their argv[0].
 */
@RunWith(RobolectricTestRunner.class)
public class TaskManagerTest {
	private final List<Process> _processes = new ArrayList<Process>();

	@After
	public void endProcesses() throws Exception {
		for (Process p : _processes) {
			p.destroy();
			p.waitFor();
		}
	}

	@Test
	public void listsRunningAppsAndKillsTheCheckedOnes() throws Exception {
		Context ctx = RuntimeEnvironment.getApplication();
		ActivityManager am = (ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE);
		// 512 MB free and flagged low, which must turn the memory text red.
		setMemory(am, 512, true);
		ShadowStatFs.registerStats(Environment.getDataDirectory(), 262144, 0, 0); // 1024 MB
		ActivityManager.RunningServiceInfo service = new ActivityManager.RunningServiceInfo();
		service.process = "com.example.e.mail";
		// Mail runs as a service; its row must start unchecked, unlike the row for Notes.
		shadowOf(am).setServices(Collections.singletonList(service));
		install("com.example.e.notes", "Notes", 0);
		install("com.example.e.mail", "Mail", 0);
		// A system app is running too, but it must not be listed.
		install("com.example.e.system", "System", ApplicationInfo.FLAG_SYSTEM);
		Process notes = run("com.example.e.notes");
		Process mail = run("com.example.e.mail");
		run("com.example.e.system");

		PausedExecutorService bg = new PausedExecutorService();
		ShadowPausedAsyncTask.overrideExecutor(bg);
		TaskManager tm = Robolectric.buildActivity(TaskManager.class).setup().get();
		bg.runAll();
		shadowOf(Looper.getMainLooper()).idle();

		ProgressBar bar = (ProgressBar) tm.findViewById(R.id.mem_progress_bar);
		// 51200 of 102400 is half, just as 512 MB free is half of the 1024 MB data size set above.
		assertEquals(102400, bar.getMax());
		assertEquals(51200, bar.getProgress());
		TextView memInfo = (TextView) tm.findViewById(R.id.mem_info);
		assertEquals("Available memory: 512.0MB", memInfo.getText().toString());
		// Opaque red, for the low-memory flag.
		assertEquals(0xffff0000, memInfo.getCurrentTextColor());

		ListView list = tm.getListView();
		// Two rows, because the system app is left out.
		assertEquals(2, list.getAdapter().getCount());
		int notesRow = row(list, "Notes"), mailRow = row(list, "Mail");
		// The shown memory must equal the kernel's VmRSS for the Notes process, in MB to one
		// decimal.
		assertEquals("Memory: " + rssInMB(notes) + "MB", text(list, notesRow, R.id.info));
		assertNotNull(((ImageView) list.getAdapter().getView(notesRow, null, list).findViewById(R.id.icon)).getDrawable());
		// Each box is read from a freshly built row, so it shows what the adapter holds rather
		// than a reused view's state.
		assertTrue(box(list, notesRow).isChecked());
		assertFalse(box(list, mailRow).isChecked());

		// Clicking the row toggles its box, here unchecking Notes; clicking Mail's box itself
		// checks it.
		list.performItemClick(list.getAdapter().getView(notesRow, null, list), notesRow, notesRow);
		box(list, mailRow).performClick();
		assertFalse(box(list, notesRow).isChecked());
		assertTrue(box(list, mailRow).isChecked());

		tm.findViewById(R.id.kill_task).performClick();
		// The kill went to Mail, the one checked package.
		assertEquals("com.example.e.mail", shadowOf(am).getBackgroundPackage());
		// Robolectric's ActivityManager only records the kill: the phone's part is done here
		mail.destroy();
		mail.waitFor();
		// More memory, and no longer low, after the kill, for the reload to show.
		setMemory(am, 768, false);
		// runAll runs the reload that the kill queued.
		bg.runAll();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Available memory: 768.0MB", memInfo.getText().toString());
		assertEquals(1, list.getAdapter().getCount());
		assertEquals("Notes", text(list, 0, R.id.name));
	}

	@Test
	public void killEndsCheckedTasksWhoseRowsWereNeverDrawn() throws Exception {
		install("com.example.e.below", "Below", 0);
		run("com.example.e.below");
		PausedExecutorService bg = new PausedExecutorService();
		ShadowPausedAsyncTask.overrideExecutor(bg);
		TaskManager tm = Robolectric.buildActivity(TaskManager.class).setup().get();
		tm.getListView().setVisibility(View.GONE); // as rows scrolled out of sight: none is drawn
		bg.runAll();
		shadowOf(Looper.getMainLooper()).idle();
		tm.findViewById(R.id.kill_task).performClick();
		ActivityManager am = (ActivityManager) tm.getSystemService(Context.ACTIVITY_SERVICE);
		// The kill still reaches the package, so the checked set comes from the adapter's data,
		// not from drawn rows.
		assertEquals("com.example.e.below", shadowOf(am).getBackgroundPackage());
	}

	@Test
	public void scanAndReloadChangeTheListOnlyOnTheUIThread() throws Exception {
		install("com.example.e.notes", "Notes", 0);
		Process notes = run("com.example.e.notes");
		PausedExecutorService bg = new PausedExecutorService();
		ShadowPausedAsyncTask.overrideExecutor(bg);
		TaskManager tm = Robolectric.buildActivity(TaskManager.class).setup().get();
		ListView list = tm.getListView();
		bg.runAll(); // the scan, on its own thread
		// until the UI thread runs, the adapter holds what the list was told (else its layout throws)
		assertEquals(list.getCount(), list.getAdapter().getCount());
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, list.getAdapter().getCount());

		// The kill queues the reload; the process is ended before it runs, so the reload no longer
		// finds it.
		tm.findViewById(R.id.kill_task).performClick();
		notes.destroy();
		notes.waitFor();
		bg.runAll(); // the reload
		// Again the adapter is unchanged until the UI thread runs.
		assertEquals(list.getCount(), list.getAdapter().getCount());
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(0, list.getAdapter().getCount());
	}

	private static void setMemory(ActivityManager am, int availMB, boolean low) {
		ActivityManager.MemoryInfo mem = new ActivityManager.MemoryInfo();
		// Bytes from MB, computed as a long; for example, 512 gives 536870912.
		mem.availMem = availMB * 1024L * 1024L;
		mem.lowMemory = low;
		shadowOf(am).setMemoryInfo(mem);
	}

	private static void install(String packageName, String label, int flags) {
		PackageInfo info = new PackageInfo();
		info.packageName = packageName;
		info.applicationInfo = new ApplicationInfo();
		info.applicationInfo.packageName = packageName;
		info.applicationInfo.nonLocalizedLabel = label;
		info.applicationInfo.flags = flags;
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
	}

	/** A process whose argv[0] is name, once it shows in /proc. */
	private Process run(String name) throws Exception {
		// exec -a replaces bash with sleep, running under argv[0] = name; sleep 60 outlives the
		// test, which destroys the process itself.
		Process p = new ProcessBuilder("bash", "-c", "exec -a " + name + " sleep 60").start();
		_processes.add(p);
		// The exec can finish after start returns, so this polls every 10 ms until cmdline begins
		// with the name and its NUL terminator; the NUL stops a longer name that shares the prefix
		// from matching.
		while (!new String(Files.readAllBytes(Paths.get("/proc/" + p.pid() + "/cmdline"))).startsWith(name + "\0")) {
			Thread.sleep(10);
		}
		return p;
	}

	/** The process's resident size as the kernel gives it, in MB to one decimal. */
	private static String rssInMB(Process p) throws Exception {
		for (String line : Files.readAllLines(Paths.get("/proc/" + p.pid() + "/status"))) {
			if (line.startsWith("VmRSS:")) {
				// VmRSS is given in kB, so the second field is divided by 1024; for example, 3072
				// kB gives 3.0.
				return String.format("%.1f", Long.parseLong(line.split("\\s+")[1]) / 1024.0d);
			}
		}
		throw new AssertionError("no VmRSS");
	}

	/**
	 * Position of the row whose name text equals label; fails the test if there is none.
	 */
	private static int row(ListView list, String label) {
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			if (label.equals(text(list, i, R.id.name))) {
				return i;
			}
		}
		throw new AssertionError(label + " not listed");
	}

	/**
	 * Builds a fresh row for position and reads one text view from it.
	 */
	private static String text(ListView list, int position, int id) {
		View row = list.getAdapter().getView(position, null, list);
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	private static CheckBox box(ListView list, int position) {
		return (CheckBox) list.getAdapter().getView(position, null, list).findViewById(R.id.check_box);
	}
}
