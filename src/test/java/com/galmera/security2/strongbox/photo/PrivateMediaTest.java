/*
 * Tests the photo strongbox across PrivateMedia, the LocalMedia bucket screen, LocalFileList and
 * SlideShow. Photos to add go into the fake media store through StrongboxRun.media. Photos already
 * hidden are made by hide(), which writes the hidden PNG, the folder index entry and the database
 * row without using the UI. Picture width identifies each photo in the slide show. The tests cover
 * adding, removing, moves that fail, the fling order with wrap-around, and the closing of replaced
 * cursors.
 */
package com.galmera.security2.strongbox.photo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ViewFlipper;

import com.galmera.security2.R;
import com.galmera.security2.db.PrivateMediaDBHelper;
import com.galmera.security2.strongbox.StrongboxRun;
import com.galmera.security2.strongbox.inifile.INIHandler;
import com.galmera.security2.strongbox.photo.data.PrivateMediaItem;

@RunWith(RobolectricTestRunner.class)
public class PrivateMediaTest {
	@Rule
	public StrongboxRun run = new StrongboxRun();

	@Test
	public void addMovesCheckedPhotosOfABucketIntoTheStrongbox() throws Exception {
		// Three store rows in two folders: cam holds two and trip holds one.
		File p1 = run.media(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "cam/p1.png");
		File p2 = run.media(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "cam/p2.png");
		run.media(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "trip/p3.png");
		ActivityController<PrivateMedia> box = Robolectric.buildActivity(PrivateMedia.class).setup();
		StrongboxRun.idle();
		assertEquals(View.VISIBLE, box.get().findViewById(R.id.empty).getVisibility());
		LocalMedia buckets = Robolectric.buildActivity(LocalMedia.class, StrongboxRun.add(box.get())).setup().get();
		StrongboxRun.idle();
		Intent open = StrongboxRun.openBucket(buckets.getListView(), "[cam (2), trip (1)]");
		assertTrue(buckets.isFinishing());
		// The bucket's folder goes to LocalFileList in the PATH extra. cam sorts first and is the
		// one tapped.
		assertEquals(p1.getParent(), open.getStringExtra(LocalFileList.PATH));

		StrongboxRun.confirmFirst(LocalFileList.class, open, LocalMedia.class);

		File hidden = run.hidden(".dg4", p1.getPath());
		// confirmFirst checks only the first row, so p1 moves and p2 stays where it was.
		assertTrue(!p1.exists() && hidden.exists() && p2.exists());
		// The cam folder's index now maps p1's original path to its hidden path, and holds nothing
		// else.
		assertEquals("{" + p1 + "=" + hidden + "}", new INIHandler(p1.getParent() + "/.dg4").read().toString());
		// p1's row leaves the media store, so three rows drop to two.
		assertEquals(2, buckets.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null, null, null, null).getCount());
		// The grid reloads when the screen resumes, and shows the newly hidden photo.
		box.pause().resume();
		StrongboxRun.idle();
		GridView grid = (GridView) box.get().findViewById(R.id.grid);
		assertEquals(View.VISIBLE, grid.getVisibility());
		assertEquals(1, grid.getAdapter().getCount());
		PrivateMediaItem item = PrivateMediaDBHelper.buildPrivateMediaItem((Cursor) grid.getAdapter().getItem(0));
		assertEquals(p1 + "|p1.png|" + hidden, item.data + "|" + item.displayName + "|" + item.path);
	}

	@Test
	public void removeReturnsCheckedPhotosToTheirFolders() throws Exception {
		File r1 = hide("cam/r1.png", 8), r2 = hide("trip/r2.png", 8);
		// An entry that belongs to no photo. Removal must drop only the keys of restored photos
		// and keep this one.
		StrongboxRun.index(r1.getParent(), ".dg4", "kept", "kept");
		PrivateMedia box = Robolectric.buildActivity(PrivateMedia.class).setup().get();
		StrongboxRun.idle();
		// Remove mode shows the second button row and a checkbox on each cell.
		box.findViewById(R.id.remove_from_private).performClick();
		StrongboxRun.idle();
		assertEquals(View.VISIBLE, box.findViewById(R.id.buttons2).getVisibility());
		GridView grid = (GridView) box.findViewById(R.id.grid);
		assertEquals(View.VISIBLE, grid.getAdapter().getView(0, null, grid).findViewById(R.id.check_box).getVisibility());
		box.findViewById(R.id.select_all).performClick();
		box.findViewById(R.id.confirm).performClick();
		StrongboxRun.idle();

		assertTrue(r1.exists() && r2.exists());
		assertFalse(run.hidden(".dg4", r1.getPath()).exists());
		// The cam index keeps only the unrelated entry. The trip index still exists, but empty, so
		// it reads as {} and not null.
		assertEquals("{kept=kept}", new INIHandler(r1.getParent() + "/.dg4").read().toString());
		assertEquals("{}", new INIHandler(r2.getParent() + "/.dg4").read().toString());
		Cursor store = box.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null,
				MediaStore.Images.Media.DATA + "=?", new String[] { r1.getPath() }, null);
		assertTrue(store.moveToNext());
		assertEquals("r1.png", store.getString(store.getColumnIndex(MediaStore.Images.Media.DISPLAY_NAME)));
		// The restored store row takes its date from the dateTaken that hide() stored.
		assertEquals(1690000000000L, store.getLong(store.getColumnIndex(MediaStore.Images.Media.DATE_TAKEN)));
		assertEquals(0, PrivateMediaDBHelper.getPrivateMediaItemSize());
		assertEquals(View.VISIBLE, box.findViewById(R.id.buttons1).getVisibility());
		assertEquals(View.VISIBLE, box.findViewById(R.id.empty).getVisibility());
	}

	@Test
	public void addLeavesAPhotoThatCannotBeMovedListed() throws Exception {
		File p1 = run.media(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "stuck/p1.png");
		// The rename of p1 is expected to fail, and the test then checks that nothing changes.
		run.hidden(".dg4", p1.getPath()).mkdirs(); // a folder holds its hidden name, so the move fails
		LocalMedia buckets = Robolectric.buildActivity(LocalMedia.class).setup().get();
		StrongboxRun.idle();
		LocalFileList files = Robolectric.buildActivity(LocalFileList.class, StrongboxRun.openBucket(buckets.getListView(), "[stuck (1)]")).setup().get();
		StrongboxRun.idle();
		files.findViewById(R.id.select_all).performClick();
		files.findViewById(R.id.confirm).performClick();
		StrongboxRun.idle();

		assertTrue(p1.exists());
		assertEquals(1, files.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null, null, null, null).getCount());
		assertEquals(0, PrivateMediaDBHelper.getPrivateMediaItemSize());
		// The stuck folder's index must read as an empty map, so no key is left behind for the
		// photo that did not move.
		assertEquals("{}", new INIHandler(p1.getParent() + "/.dg4").read().toString());
	}

	@Test
	public void removeKeepsAPhotoWhoseFolderIsGone() throws Exception {
		File r1 = hide("gone/r1.png", 8);
		// Deleting the index first lets the folder delete succeed, which leaves the photo with no
		// folder to return to.
		new File(r1.getParent(), ".dg4").delete();
		r1.getParentFile().delete();
		PrivateMedia box = Robolectric.buildActivity(PrivateMedia.class).setup().get();
		StrongboxRun.idle();
		box.findViewById(R.id.remove_from_private).performClick();
		StrongboxRun.idle();
		box.findViewById(R.id.select_all).performClick();
		box.findViewById(R.id.confirm).performClick();
		StrongboxRun.idle();

		// The hidden copy and its row both stay, and nothing is added to the store.
		assertTrue(run.hidden(".dg4", r1.getPath()).exists());
		assertEquals(1, PrivateMediaDBHelper.getPrivateMediaItemSize());
		assertEquals(0, box.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null, null, null, null).getCount());
	}

	@Test
	public void tapOpensSlideShowWhichFlingsWithWrap() throws Exception {
		// Widths 10, 11 and 12 stand for a, b and c when the slide show is read.
		hide("s/a.png", 10);
		hide("s/b.png", 11);
		hide("s/c.png", 12);
		PrivateMedia box = Robolectric.buildActivity(PrivateMedia.class).setup().get();
		StrongboxRun.idle();
		((GridView) box.findViewById(R.id.grid)).performItemClick(null, 2, 0);
		SlideShow show = Robolectric.buildActivity(SlideShow.class, shadowOf(box).getNextStartedActivity()).setup().get();
		ViewFlipper flipper = (ViewFlipper) show.findViewById(R.id.flipper);
		assertEquals(12, shownWidth(flipper));
		// A leftward fling from x 400 to 100 moves forward and wraps from c to a. A rightward
		// fling goes back to c, and a second one goes on to b.
		fling(show, 400, 100);
		assertEquals(10, shownWidth(flipper));
		fling(show, 100, 400);
		assertEquals(12, shownWidth(flipper));
		fling(show, 100, 400);
		assertEquals(11, shownWidth(flipper));
	}

	@Test
	public void reloadClosesTheCursorItReplaces() throws Exception {
		hide("c/r1.png", 8);
		PrivateMedia box = Robolectric.buildActivity(PrivateMedia.class).setup().get();
		StrongboxRun.idle();
		// The cursor the grid was built from, read through the field directly.
		Cursor first = box._cursor;
		// Entering remove mode reloads the grid with a new cursor. The old one must be closed by
		// then.
		box.findViewById(R.id.remove_from_private).performClick();
		StrongboxRun.idle();
		assertTrue("the replaced cursor is still open", first.isClosed());
		assertEquals(1, ((GridView) box.findViewById(R.id.grid)).getAdapter().getCount());
	}

	@Test
	public void slideShowShowsNoRecycledPictureWhenAFileCannotBeRead() throws Exception {
		hide("s/a.png", 10);
		hide("s/b.png", 11);
		// c's hidden file is deleted, so the slide show cannot read it.
		run.hidden(".dg4", hide("s/c.png", 12).getPath()).delete();
		// Without an intent extra the show is expected to start at a, so one leftward fling shows
		// b and the next reaches the unreadable c.
		SlideShow show = Robolectric.buildActivity(SlideShow.class).setup().get();
		ViewFlipper flipper = (ViewFlipper) show.findViewById(R.id.flipper);
		fling(show, 400, 100);
		assertEquals(11, shownWidth(flipper));
		fling(show, 400, 100);
		Bitmap shown = ((BitmapDrawable) ((ImageView) flipper.getCurrentView()).getDrawable()).getBitmap();
		assertTrue("a recycled picture is shown", shown == null || !shown.isRecycled());
	}

	private static int shownWidth(ViewFlipper flipper) {
		return ((BitmapDrawable) ((ImageView) flipper.getCurrentView()).getDrawable()).getBitmap().getWidth();
	}

	/**
	 * Sends down, move and up events 10 ms apart along y 300, for 300 pixels of horizontal travel.
	 */
	private static void fling(Activity show, float fromX, float toX) {
		long t = SystemClock.uptimeMillis();
		show.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, 300, 0));
		show.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, (fromX + toX) / 2, 300, 0));
		show.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, toX, 300, 0));
	}

	/** A photo the strongbox holds: its hidden file, its row and its key in its folder's index. */
	private File hide(String name, int width) throws Exception {
		// Only the parent folder of the original is created, because a hidden photo's original
		// file no longer exists.
		File original = new File(run.folder, name);
		File hidden = run.hidden(".dg4", original.getPath());
		StrongboxRun.png(hidden, width);
		original.getParentFile().mkdirs();
		StrongboxRun.index(original.getParent(), ".dg4", original.getPath(), hidden.getPath());
		PrivateMediaItem item = new PrivateMediaItem();
		item.displayName = original.getName();
		item.data = original.getPath();
		item.path = hidden.getPath();
		item.dateTaken = 1690000000000L;
		PrivateMediaDBHelper.addPrivateMediaItem(item);
		return original;
	}
}
