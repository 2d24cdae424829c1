/*
 * Tests the strongbox entry screen. The first test prepares files that have .xxoo or .vxxoo
 * suffixes, index entries for an old folder, a stale database row and a fake video frame. It then
 * opens StrongboxMenu, taps ok to run the first scan, and checks the hidden copies, the index
 * files, the database rows, the list counts, and that a second opening skips the ok prompt. The
 * second test checks that building a video thumbnail does not leave the video file open.
 */
package com.galmera.security2.strongbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import android.database.Cursor;
import android.graphics.Bitmap;
import android.view.KeyEvent;
import android.widget.ListAdapter;

import com.galmera.security2.R;
import com.galmera.security2.SetPassword;
import com.galmera.security2.db.PrivateMediaDBHelper;
import com.galmera.security2.strongbox.inifile.INIHandler;
import com.galmera.security2.strongbox.photo.data.PrivateMediaItem;
import com.galmera.security2.strongbox.video.data.PrivateVideoItem;
import com.galmera.security2.util.GetBitmapSDKPre5;

@RunWith(RobolectricTestRunner.class)
public class StrongboxMenuTest {
	@Rule
	public StrongboxRun run = new StrongboxRun();

	@Test
	public void firstOpenScansSdcardIntoTheStrongbox() throws Exception {
		// run.file strips the suffix when it records the path, so photoPath and videoPath are the
		// original names the scan is expected to restore and index these files under.
		File photo = run.file("photos/b.jpg.xxoo");
		File video = run.file("videos/clip.3gp.vxxoo");
		String photoPath = run.folder + "/photos/b.jpg", videoPath = run.folder + "/videos/clip.3gp";
		String oldPhoto = run.folder + "/old/a.jpg", oldVideo = run.folder + "/old/v.mp4";
		new File(run.folder, "old").mkdirs();
		// The old folder has only index entries, with no files on disk. The scan is still expected
		// to add database rows for them, titled a and v.
		StrongboxRun.index(run.folder + "/old", ".dg4", oldPhoto, run.hidden(".dg4", oldPhoto).getPath());
		StrongboxRun.index(run.folder + "/old", ".bs2", oldVideo, run.hidden(".bs2", oldVideo).getPath());
		// A row that already carries photoPath. After the scan there must be exactly two photo
		// rows, so this row is replaced and not duplicated.
		PrivateMediaItem stale = new PrivateMediaItem();
		stale.data = photoPath;
		stale.title = "stale";
		PrivateMediaDBHelper.addPrivateMediaItem(stale);
		// Every file-descriptor data source maps to the key "clip", so the 40×30 frame registered
		// next is returned for whichever video the scan opens by descriptor.
		DataSource.setFileDescriptorTransform((fd, offset) -> "clip");
		ShadowMediaMetadataRetriever.addFrame(DataSource.toDataSource("clip"), 1, Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888));

		StrongboxMenu menu = Robolectric.buildActivity(StrongboxMenu.class).setup().get();
		// On the first run, back is consumed and the screen stays open until ok is tapped.
		assertTrue(menu.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		assertFalse(menu.isFinishing());
		menu.findViewById(R.id.ok).performClick();
		// AsyncTasks already run inline through StrongboxRun. Idling runs what the scan posted to
		// the main looper.
		StrongboxRun.idle();
		menu.findViewById(R.id.password).performClick();
		assertEquals(SetPassword.class.getName(), shadowOf(menu).getNextStartedActivity().getComponent().getClassName());

		File hiddenPhoto = run.hidden(".dg4", photoPath), hiddenVideo = run.hidden(".bs2", videoPath);
		assertFalse(photo.exists() || video.exists());
		assertTrue(hiddenPhoto.exists() && hiddenVideo.exists());
		assertEquals(hiddenPhoto.getPath(), new INIHandler(run.folder + "/photos/.dg4").read().get(photoPath));
		assertEquals(hiddenVideo.getPath(), new INIHandler(run.folder + "/videos/.bs2").read().get(videoPath));

		Map<String, PrivateMediaItem> photos = new HashMap<String, PrivateMediaItem>();
		Cursor c = PrivateMediaDBHelper.fetchPrivateMediaItemCursor();
		while (c.moveToNext()) {
			// Column 10 of a photo row holds the original path, and column 6 of a video row holds
			// it, so both maps are keyed by the path the file came from.
			photos.put(c.getString(10), PrivateMediaDBHelper.buildPrivateMediaItem(c));
		}
		assertEquals(2, c.getCount());
		Map<String, PrivateVideoItem> videos = new HashMap<String, PrivateVideoItem>();
		c = PrivateMediaDBHelper.fetchPrivateVideoItemCursor();
		while (c.moveToNext()) {
			videos.put(c.getString(6), PrivateMediaDBHelper.buildPrivateVideoItem(c));
		}
		// The title is the file name without its extension: b.jpg gives b.
		assertEquals("b|b.jpg|" + hiddenPhoto, photos.get(photoPath).title + "|" + photos.get(photoPath).displayName + "|" + photos.get(photoPath).path);
		assertEquals("a|" + run.hidden(".dg4", oldPhoto), photos.get(oldPhoto).title + "|" + photos.get(oldPhoto).path);
		PrivateVideoItem clip = videos.get(videoPath);
		assertEquals("clip|video/3gp|" + hiddenVideo, clip.title + "|" + clip.mimeType + "|" + clip.path);
		// The 40-pixel frame is expected to come back scaled to a 100-pixel-wide thumbnail.
		assertEquals(100, clip.getThumbnails().getWidth());
		assertEquals("v|" + run.hidden(".bs2", oldVideo), videos.get(oldVideo).title + "|" + videos.get(oldVideo).path);

		ListAdapter list = menu.getListView().getAdapter();
		assertEquals(3, list.getCount());
		// The three list items are counts, of photos, videos and SMS threads, in that order.
		assertEquals(photos.size(), list.getItem(0));
		assertEquals(videos.size(), list.getItem(1));
		assertEquals(PrivateMediaDBHelper.getSmsThreadItemSize(), list.getItem(2));

		// A second launch must find the first scan recorded as done, so the ok prompt is gone but
		// the password button remains.
		menu = Robolectric.buildActivity(StrongboxMenu.class).setup().get();
		assertNull(menu.findViewById(R.id.ok));
		assertNotNull(menu.findViewById(R.id.password));
	}

	@Test
	public void videoThumbnailLeavesTheVideoClosed() throws Exception {
		File video = run.file("videos/clip.3gp");
		GetBitmapSDKPre5.getVideoThumbnails(RuntimeEnvironment.getApplication().getContentResolver(), video.getPath());
		// On Linux, /proc/self/fd holds one link per open descriptor of this JVM. A link that
		// resolves to the video means the file is still open.
		for (File fd : new File("/proc/self/fd").listFiles()) {
			assertFalse("still open as fd " + fd.getName(), video.getCanonicalFile().equals(fd.getCanonicalFile()));
		}
	}
}
