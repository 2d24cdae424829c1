/*
 * A JUnit rule that sets up the phone for each strongbox test. before() registers the fake media
 * store, mounts /sdcard, runs AsyncTasks inline and reopens the private database. The file helpers
 * record each original path in _paths. after() uses that list to delete the hidden copies, which
 * live under INIConstants.ROOT_DIR and outside the test folder. The static UI helpers drive the
 * bucket and file-list screens, asserting as they go, so a test only states what should happen
 * after confirming.
 */
package com.galmera.security2.strongbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.math.BigInteger;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.TreeMap;
import java.util.UUID;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.InlineExecutorService;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.app.ListActivity;
import android.content.ContentValues;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.galmera.security2.R;
import com.galmera.security2.db.DBHelper;
import com.galmera.security2.db.PrivateMediaDBHelper;
import com.galmera.security2.strongbox.inifile.INIConstants;
import com.galmera.security2.strongbox.inifile.INIHandler;
import com.galmera.stubs.phone.MediaStoreStub;

/**
 * What a strongbox run needs from the phone: the media store stand-in for "media", mounted storage
 * at /sdcard, a fresh private database (a new app process), AsyncTasks run inline. Files made
 * through it sit in a folder of a unique name under /sdcard/ and go, with their hidden copies,
 * afterwards.
 */
public class StrongboxRun extends ExternalResource {
	/**
	 * This is assigned in before(), so it is null until the rule has run. Tests must read it
	 * inside test methods only.
	 */
	public File folder;
	/**
	 * Original paths, with any xxoo suffix removed, whose hidden copies after() deletes.
	 */
	private final List<String> _paths = new ArrayList<String>();

	@Override
	protected void before() throws Exception {
		Robolectric.setupContentProvider(MediaStoreStub.class, "media");
		ShadowEnvironment.setExternalStorageDirectory(Paths.get("/sdcard"));
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		folder = new File("/sdcard/strongbox-test-" + UUID.randomUUID());
		folder.mkdirs();
		// Background work now runs on the calling thread, so StrongboxRun.idle() only has
		// main-looper posts left to run.
		ShadowPausedAsyncTask.overrideExecutor(new InlineExecutorService());
		// The static _db handle can outlive a test in the same JVM. Closing it and clearing it
		// makes DBHelper.init open the database again for this test's application.
		Field db = PrivateMediaDBHelper.class.getDeclaredField("_db");
		db.setAccessible(true);
		if (db.get(null) != null) {
			((SQLiteDatabase) db.get(null)).close();
		}
		db.set(null, null);
		DBHelper.init(RuntimeEnvironment.getApplication());
	}

	@Override
	protected void after() {
		// Hidden copies are deleted first, because deleting folder does not reach ROOT_DIR.
		for (String path : _paths) {
			hidden(".dg4", path).delete();
			hidden(".bs2", path).delete();
		}
		delete(folder);
		new File(INIConstants.ROOT_DIR, ".dg4").delete();
		new File(INIConstants.ROOT_DIR, ".bs2").delete();
		// File.delete fails silently on a non-empty directory, so ROOT_DIR stays if anything other
		// than the two indexes is still in it.
		new File(INIConstants.ROOT_DIR).delete();
	}

	/**
	 * Deletes depth first. listFiles returns null for a plain file or a missing path, so recursion
	 * stops there.
	 */
	private static void delete(File f) {
		File[] children = f.listFiles();
		if (children != null) {
			for (File child : children) {
				delete(child);
			}
		}
		f.delete();
	}

	/** Makes folder/name (a small PNG picture), remembered for removal with its hidden copies. */
	public File file(String name) throws IOException {
		File f = new File(folder, name);
		png(f, 8);
		// Strips a trailing .xxoo or .vxxoo. For example, photos/b.jpg.xxoo is recorded as
		// photos/b.jpg, the path the strongbox hides and restores it under.
		_paths.add(f.getPath().replaceAll("\\.v?xxoo$", ""));
		return f;
	}

	/** Writes a PNG picture width pixels wide. */
	public static void png(File f, int width) throws IOException {
		f.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(f)) {
			// Every picture is 8 pixels high. Tests tell pictures apart by width only.
			Bitmap.createBitmap(width, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}

	/** Adds key = value to the index file (".dg4" or ".bs2") of a folder. */
	public static void index(String folder, String kind, String key, String value) throws IOException {
		INIHandler ini = new INIHandler(folder + "/" + kind);
		HashMap<String, String> map = ini.read();
		// read() gives null when the index file does not exist yet, so the entry goes into a new
		// map.
		map = map == null ? new HashMap<String, String>() : map;
		map.put(key, value);
		// writeTo writes the whole merged map back, keeping the keys that were already there.
		ini.writeTo(map);
	}

	/** Makes the file and puts it in the media store's images or video table. */
	public File media(Uri table, String name) throws IOException {
		File f = file(name);
		ContentValues row = new ContentValues();
		// The row points at the real file, so moving or deleting that file can be checked against
		// the store.
		row.put(MediaStore.MediaColumns.DATA, f.getPath());
		row.put(MediaStore.MediaColumns.DISPLAY_NAME, f.getName());
		row.put(MediaStore.MediaColumns.TITLE, f.getName());
		row.put(MediaStore.MediaColumns.SIZE, f.length());
		RuntimeEnvironment.getApplication().getContentResolver().insert(table, row);
		return f;
	}

	/**
	 * Where the strongbox hides a file: named by the lower-case hex MD5 of its original path, in
	 * ".dg4" (photos) or ".bs2" (videos) of its root folder.
	 */
	public File hidden(String kind, String originalPath) {
		// Registering the path here means after() also deletes a hidden copy that the app made
		// rather than the test.
		if (!_paths.contains(originalPath)) {
			_paths.add(originalPath);
		}
		try {
			byte[] md5 = MessageDigest.getInstance("MD5").digest(originalPath.getBytes("UTF-8"));
			// The signum of 1 keeps the digest positive, and %032x pads with leading zeros, so the
			// name is always 32 hex digits.
			return new File(INIConstants.ROOT_DIR + "/" + kind + "/" + String.format("%032x", new BigInteger(1, md5)));
		} catch (Exception e) {
			// Every Java platform must provide MD5 and UTF-8, so this only fails the test when
			// that requirement is broken.
			throw new AssertionError(e);
		}
	}

	/**
	 * Checks the bucket screen's rows ("folder (count)", any order) and taps the first by name;
	 * gives the intent it starts.
	 */
	public static Intent openBucket(ListView list, String rows) {
		// The TreeMap sorts the labels, so the expected string does not depend on adapter order,
		// and firstEntry is the alphabetically first row. For example, "[cam (2), trip (1)]" taps
		// cam. With duplicate labels, only the last index is kept.
		TreeMap<String, Integer> shown = new TreeMap<String, Integer>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			shown.put(((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.dirname)).getText().toString(), i);
		}
		assertEquals(rows, shown.keySet().toString());
		int first = shown.firstEntry().getValue();
		// The view is null and the id is the position. Only the position reaches the click
		// handler.
		list.performItemClick(null, first, first);
		return shadowOf((Activity) list.getContext()).getNextStartedActivity();
	}

	/** The add button: the "sdcard not available" toast while unmounted, else the screen it starts. */
	public static Intent add(Activity box) {
		// While storage is unmounted, the tap must only show the toast, and starting nothing there
		// keeps getNextStartedActivity for the mounted tap.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
		box.findViewById(R.id.add_to_private).performClick();
		assertEquals(box.getString(R.string.sdcard_not_available), ShadowToast.getTextOfLatestToast());
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		box.findViewById(R.id.add_to_private).performClick();
		return shadowOf(box).getNextStartedActivity();
	}

	/**
	 * A bucket's list of files (of two): cancel and back return to the buckets, confirming nothing
	 * checked toasts, select all and clear all flip; then the first row checked and confirmed.
	 */
	public static void confirmFirst(Class<? extends ListActivity> screen, Intent open, Class<?> buckets) {
		// Cancel and back both finish the screen, so each check builds a fresh one from the same
		// intent.
		ListActivity files = Robolectric.buildActivity(screen, open).setup().get();
		files.findViewById(R.id.cancel).performClick();
		assertStarted(files, buckets);
		files = Robolectric.buildActivity(screen, open).setup().get();
		files.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertStarted(files, buckets);

		files = Robolectric.buildActivity(screen, open).setup().get();
		// Lets the list finish loading before its rows are counted.
		idle();
		ListView rows = files.getListView();
		assertEquals(2, rows.getAdapter().getCount());
		files.findViewById(R.id.confirm).performClick();
		assertEquals(files.getString(R.string.select_nothing), ShadowToast.getTextOfLatestToast());
		Button all = (Button) files.findViewById(R.id.select_all);
		all.performClick();
		assertEquals(files.getString(R.string.clear_all), all.getText().toString());
		all.performClick();
		assertEquals(files.getString(R.string.select_all), all.getText().toString());
		// Builds a fresh view for row 0 and clicks its box. Confirm then has to act on that one
		// check, which is why the screen must finish.
		rows.getAdapter().getView(0, null, rows).findViewById(R.id.check_box).performClick();
		files.findViewById(R.id.confirm).performClick();
		idle();
		assertTrue(files.isFinishing());
	}

	private static void assertStarted(Activity from, Class<?> next) {
		assertTrue(from.isFinishing());
		assertEquals(next.getName(), shadowOf(from).getNextStartedActivity().getComponent().getClassName());
	}

	/**
	 * Runs everything queued on the main looper, including what finished tasks posted back.
	 */
	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}
}
