/*
 * Robolectric tests of the video strongbox, driven through its screens: hiding videos picked via
 * LocalVideoSummary and LocalVideoList, returning them from PrivateVideo, two failure cases, and
 * the grid's thumbnail and playback. Each test builds its files through the StrongboxRun rule and
 * calls StrongboxRun.idle() after every action before asserting. Results are checked in four
 * places: files on disk, the folder's .bs2 index read through INIHandler, the media store's video
 * rows, and the PrivateMediaDBHelper rows the grid shows. The hide helper sets up an already
 * hidden video directly, without going through the add screens.
 */
package com.galmera.security2.strongbox.video;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;

import com.galmera.security2.R;
import com.galmera.security2.db.PrivateMediaDBHelper;
import com.galmera.security2.strongbox.StrongboxRun;
import com.galmera.security2.strongbox.inifile.INIHandler;
import com.galmera.security2.strongbox.video.data.PrivateVideoItem;
import com.galmera.security2.util.SecurityUtil;

@RunWith(RobolectricTestRunner.class)
public class PrivateVideoTest {
	@Rule
	public StrongboxRun run = new StrongboxRun();

	@Test
	public void addMovesCheckedVideosOfABucketIntoTheStrongbox() throws Exception {
		// Two videos in cam and one in trip give the bucket list text "[cam (2), trip (1)]" that
		// openBucket expects below.
		File v1 = run.media(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, "cam/v1.mp4");
		File v2 = run.media(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, "cam/v2.mp4");
		run.media(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, "trip/v3.mp4");
		ActivityController<PrivateVideo> box = Robolectric.buildActivity(PrivateVideo.class).setup();
		StrongboxRun.idle();
		// Nothing is hidden yet, so the strongbox shows its empty view.
		assertEquals(View.VISIBLE, box.get().findViewById(R.id.empty).getVisibility());
		// The bucket screen is started with the intent StrongboxRun.add builds from the strongbox
		// activity, as the add button would start it.
		LocalVideoSummary buckets = Robolectric.buildActivity(LocalVideoSummary.class, StrongboxRun.add(box.get())).setup().get();
		StrongboxRun.idle();
		// Opening the cam bucket finishes the summary, and the returned intent's PATH extra is the
		// folder of v1 and v2.
		Intent open = StrongboxRun.openBucket(buckets.getListView(), "[cam (2), trip (1)]");
		assertTrue(buckets.isFinishing());
		assertEquals(v1.getParent(), open.getStringExtra(LocalVideoList.PATH));

		// Only v1 ends up hidden while v2 stays, so just the first video of the list is confirmed.
		StrongboxRun.confirmFirst(LocalVideoList.class, open, LocalVideoSummary.class);

		File hidden = run.hidden(".bs2", v1.getPath());
		// The original is moved rather than copied: v1 is gone, its hidden name exists, and its
		// neighbour v2 is untouched.
		assertTrue(!v1.exists() && hidden.exists() && v2.exists());
		// The folder's index maps the original path to the hidden path, which is how remove later
		// finds where to put the file back.
		assertEquals("{" + v1 + "=" + hidden + "}", new INIHandler(v1.getParent() + "/.bs2").read().toString());
		// Three rows were added to the media store and v1's row is deleted, leaving 2.
		assertEquals(2, buckets.getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, null, null, null, null).getCount());
		// The strongbox is paused and resumed before the grid is read, so the grid is read only
		// after the add has finished.
		box.pause().resume();
		StrongboxRun.idle();
		GridView grid = (GridView) box.get().findViewById(R.id.grid);
		assertEquals(View.VISIBLE, grid.getVisibility());
		// The adapter items are database cursors; buildPrivateVideoItem maps the row, where data
		// holds the original path and path the hidden one.
		PrivateVideoItem item = PrivateMediaDBHelper.buildPrivateVideoItem((Cursor) grid.getAdapter().getItem(0));
		assertEquals(1, grid.getAdapter().getCount());
		assertEquals(v1 + "|v1.mp4|" + hidden, item.data + "|" + item.displayName + "|" + item.path);
	}

	@Test
	public void removeReturnsCheckedVideosToTheirFolders() throws Exception {
		File r1 = hide("cam/r1.mp4"), r2 = hide("trip/r2.mp4");
		// An extra "kept" key in r1's index must survive the remove, showing that only the
		// returned video's key is deleted.
		StrongboxRun.index(r1.getParent(), ".bs2", "kept", "kept");
		PrivateVideo box = Robolectric.buildActivity(PrivateVideo.class).setup().get();
		StrongboxRun.idle();
		box.findViewById(R.id.remove_from_private).performClick();
		StrongboxRun.idle();
		GridView grid = (GridView) box.findViewById(R.id.grid);
		// After remove_from_private is tapped, the grid cells show their check boxes for
		// selection.
		assertEquals(View.VISIBLE, grid.getAdapter().getView(0, null, grid).findViewById(R.id.check_box).getVisibility());
		box.findViewById(R.id.select_all).performClick();
		box.findViewById(R.id.confirm).performClick();
		StrongboxRun.idle();

		// Both videos come back from two different folders.
		assertTrue(r1.exists() && r2.exists());
		assertFalse(run.hidden(".bs2", r1.getPath()).exists());
		assertEquals("{kept=kept}", new INIHandler(r1.getParent() + "/.bs2").read().toString());
		// r2's index held only its own key, so it ends up empty.
		assertEquals("{}", new INIHandler(r2.getParent() + "/.bs2").read().toString());
		Cursor store = box.getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, null,
				MediaStore.Video.Media.DATA + "=?", new String[] { r2.getPath() }, null);
		assertTrue(store.moveToNext());
		assertEquals("r2.mp4", store.getString(store.getColumnIndex(MediaStore.Video.Media.DISPLAY_NAME)));
		assertEquals(0, PrivateMediaDBHelper.getPrivateVideoItemSize());
		// After the remove the screen leaves selection mode, shows its normal buttons, and shows
		// the empty view again.
		assertEquals(View.VISIBLE, box.findViewById(R.id.buttons1).getVisibility());
		assertEquals(View.VISIBLE, box.findViewById(R.id.empty).getVisibility());
	}

	@Test
	public void addLeavesAVideoThatCannotBeMovedListed() throws Exception {
		File v1 = run.media(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, "stuck/v1.mp4");
		run.hidden(".bs2", v1.getPath()).mkdirs(); // a folder holds its hidden name, so the move fails
		LocalVideoSummary buckets = Robolectric.buildActivity(LocalVideoSummary.class).setup().get();
		StrongboxRun.idle();
		// The file list is opened directly with the bucket intent, without a strongbox activity
		// behind it.
		LocalVideoList files = Robolectric.buildActivity(LocalVideoList.class, StrongboxRun.openBucket(buckets.getListView(), "[stuck (1)]")).setup().get();
		StrongboxRun.idle();
		files.findViewById(R.id.select_all).performClick();
		files.findViewById(R.id.confirm).performClick();
		StrongboxRun.idle();

		// A failed move changes nothing: the file, its media row, no private row and no key in the
		// index.
		assertTrue(v1.exists());
		assertEquals(1, files.getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, null, null, null, null).getCount());
		assertEquals(0, PrivateMediaDBHelper.getPrivateVideoItemSize());
		assertEquals("{}", new INIHandler(v1.getParent() + "/.bs2").read().toString());
	}

	@Test
	public void removeKeepsAVideoWhoseFolderIsGone() throws Exception {
		File r1 = hide("gone/r1.mp4");
		// The index is deleted first, so the delete of the folder on the next line is not blocked
		// by a file inside it.
		new File(r1.getParent(), ".bs2").delete();
		r1.getParentFile().delete();
		PrivateVideo box = Robolectric.buildActivity(PrivateVideo.class).setup().get();
		StrongboxRun.idle();
		box.findViewById(R.id.remove_from_private).performClick();
		StrongboxRun.idle();
		box.findViewById(R.id.select_all).performClick();
		box.findViewById(R.id.confirm).performClick();
		StrongboxRun.idle();

		// With the original folder gone, remove keeps the hidden file and its row and adds no
		// media row.
		assertTrue(run.hidden(".bs2", r1.getPath()).exists());
		assertEquals(1, PrivateMediaDBHelper.getPrivateVideoItemSize());
		assertEquals(0, box.getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, null, null, null, null).getCount());
	}

	@Test
	public void gridShowsThumbnailsAndTapPlaysThroughTheAppsProvider() throws Exception {
		File original = hide("cam/play.mp4");
		File hidden = run.hidden(".bs2", original.getPath());
		PrivateVideo box = Robolectric.buildActivity(PrivateVideo.class).setup().get();
		StrongboxRun.idle();
		GridView grid = (GridView) box.findViewById(R.id.grid);
		ImageView icon = (ImageView) grid.getAdapter().getView(0, null, grid).findViewById(R.id.icon);
		// The width 100 is that of the thumbnail bitmap stored in hide, so the grid draws the
		// stored thumbnail.
		assertEquals(100, ((BitmapDrawable) icon.getDrawable()).getBitmap().getWidth());

		grid.performItemClick(null, 0, 0);
		Intent play = shadowOf(box).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, play.getAction());
		Uri uri = play.getData();
		// The play uri is the app's authority followed by the hidden file's absolute path.
		assertEquals("content://com.galmera.security2.strongbox.video" + hidden, uri.toString());
		assertEquals("video/*", box.getContentResolver().getType(uri));
		// The provider streams exactly the bytes of the hidden file.
		try (InputStream in = box.getContentResolver().openInputStream(uri)) {
			assertArrayEquals(Files.readAllBytes(hidden.toPath()), in.readAllBytes());
		}
		File outside = run.file("secret.png");
		// The first path names a file outside the strongbox directly, and the second reaches it by
		// ".." segments from the hidden file's folder; both must fail with FileNotFoundException.
		for (String other : new String[] { outside.getPath(), hidden.getParent() + "/../.." + outside.getPath().substring(7) }) {
			try {
				box.getContentResolver().openInputStream(Uri.parse("content://com.galmera.security2.strongbox.video" + other));
				fail(other);
			} catch (FileNotFoundException expected) {
			}
		}
	}

	/** A video the strongbox holds: its hidden file, its row with a thumbnail, its key in its folder's index. */
	private File hide(String name) throws Exception {
		// The original lives under the rule's folder and is never created, so the video exists
		// only under its hidden name.
		File original = new File(run.folder, name);
		File hidden = run.hidden(".bs2", original.getPath());
		StrongboxRun.png(hidden, 20);
		// Only the folder is made, because the index and remove need it even though the original
		// file is absent.
		original.getParentFile().mkdirs();
		StrongboxRun.index(original.getParent(), ".bs2", original.getPath(), hidden.getPath());
		PrivateVideoItem item = new PrivateVideoItem();
		item.displayName = original.getName();
		item.data = original.getPath();
		item.path = hidden.getPath();
		// A 100 by 100 bitmap is stored as the thumbnail, which the grid test checks by its width.
		item.thumbnails = SecurityUtil.Bitmap2Bytes(Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888));
		// This row is what the PrivateVideo grid lists and what remove and getPrivateVideoItemSize
		// count.
		PrivateMediaDBHelper.addPrivateVideoItem(item);
		return original;
	}
}
