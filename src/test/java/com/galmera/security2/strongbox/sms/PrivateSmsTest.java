/*
 * Tests the SMS strongbox: the PrivateSms thread list, adding from the phone through
 * SmsThreadsActivity, the thread view, restore or delete, mailed backups, and importing XML
 * backups from StrongboxMenu. setUp registers SmsStoreStub as the phone's store and queues
 * AsyncTasks in the paused executor _bg. Tests drain that queue with runTasks, which lets them act
 * between tapping confirm and the background work. hide() writes strongbox threads straight into
 * the private database, while SecurityUtil.insertSms writes to the phone's store. The shared clock
 * _when ties expected dates to the order of those writes.
 */
package com.galmera.security2.strongbox.sms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.galmera.security2.R;
import com.galmera.security2.db.DBHelper;
import com.galmera.security2.db.PrivateMediaDBHelper;
import com.galmera.security2.strongbox.StrongboxMenu;
import com.galmera.security2.strongbox.sms.data.SmsMessageItem;
import com.galmera.security2.strongbox.sms.data.SmsThreadItem;
import com.galmera.security2.util.SecurityUtil;
import com.galmera.stubs.phone.SmsStoreStub;
import com.galmera.util.DateUtil;

/**
 * The SMS strongbox, with the phone's SMS/MMS store stand-in registered for "mms-sms" and "sms".
 * No contacts provider answers, so numbers show where names would.
 */
@RunWith(RobolectricTestRunner.class)
public class PrivateSmsTest {
	/**
	 * Bare numbers are used as addresses. With no contacts provider, they appear wherever names
	 * would.
	 */
	private static final String ANN = "5550101";
	private static final String BOB = "5550102";
	/**
	 * Reads the phone's conversation list, so the tests can count threads and read their message
	 * count and snippet columns.
	 */
	private static final Uri CONVERSATIONS = Uri.parse("content://mms-sms/conversations?simple=true");

	/**
	 * Background tasks wait here until runAll, so a second tap or a cancel can happen while one is
	 * still queued.
	 */
	private final PausedExecutorService _bg = new PausedExecutorService();
	private ContentResolver _phone;
	/**
	 * Starts an hour ago, and each message hide() writes moves it on by 60000 ms. After a hide it
	 * holds the last message's time.
	 */
	private long _when = System.currentTimeMillis() - 3600000;

	@Before
	public void setUp() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ProviderInfo info = new ProviderInfo();
		// One stub provider answers under both authorities, separated by a semicolon.
		info.authority = "mms-sms;sms";
		Robolectric.buildContentProvider(SmsStoreStub.class).create(info);
		_phone = RuntimeEnvironment.getApplication().getContentResolver();
		ShadowPausedAsyncTask.overrideExecutor(_bg);
		// The strongbox database is opened once per process and outlives a test: start empty.
		DBHelper.init(RuntimeEnvironment.getApplication());
		// Column 0 is the thread id. A thread's messages are deleted before the thread itself.
		Cursor c = PrivateMediaDBHelper.fetchSmsThreadItemCursor();
		while (c.moveToNext()) {
			PrivateMediaDBHelper.deleteSmsMessageItemByTid(c.getLong(0));
			PrivateMediaDBHelper.deleteSmsThreadItemById(c.getLong(0));
		}
		c.close();
	}

	@After
	public void removeFiles() {
		backupFile(ANN).delete();
		backupFile(BOB).delete();
	}

	private static File backupFile(String number) {
		return new File(XMLStrongBoxUtil.DEFAULT_SECURITY_SMS_BACKUP_DIRECTORY, number + XMLStrongBoxUtil.SECURITY_SMS_XML_EXT);
	}

	/** A strongbox thread whose messages alternate received and sent, a minute apart. */
	private long hide(String number, String... bodies) {
		// The thread row takes _when before the loop moves it, along with the message count and
		// the last body as its snippet. An empty bodies array fails on the index -1.
		long tid = PrivateMediaDBHelper.addSmsThreadItem(new SmsThreadItem(_when, bodies.length, number, bodies[bodies.length - 1]));
		for (int i = 0; i < bodies.length; i++) {
			// Type 1 is received and type 2 is sent. For example, "hi", "hello" gives hi received
			// at _when+60000 and hello sent at _when+120000.
			PrivateMediaDBHelper.addSmsMessageItem(new SmsMessageItem(tid, number, _when += 60000, i % 2 == 0 ? 1 : 2, bodies[i], 1));
		}
		return tid;
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	private static View row(ListView list, int position) {
		return list.getAdapter().getView(position, null, list);
	}

	/** Checks the row's box and confirms, as the user does in the remove and backup modes. */
	private static void checkAndConfirm(PrivateSms a, int position) {
		row(a.getListView(), position).findViewById(R.id.thread_check_box).performClick();
		a.findViewById(R.id.confirm).performClick();
	}

	/** The add screen, once its background load has shown the phone's conversations. */
	private static SmsThreadsActivity addScreen() throws InterruptedException {
		SmsThreadsActivity add = Robolectric.buildActivity(SmsThreadsActivity.class).setup().get();
		// The adapter stays null until the load delivers the conversations. Sleeping and idling
		// are enough here, without runAll, so this load does not wait on _bg.
		for (int i = 0; i < 500 && add.getListView().getAdapter() == null; i++) {
			Thread.sleep(10);
			idle();
		}
		return add;
	}

	private void runTasks() {
		_bg.runAll();
		idle();
	}

	@Test
	public void listShowsTheStrongboxThreads() {
		// Captured before hide() moves _when on. This is the date stored on Ann's thread.
		long threadDate = _when;
		hide(ANN, "hi", "hello", "bye");
		hide(BOB, "one");
		PrivateSms box = Robolectric.buildActivity(PrivateSms.class).setup().get();

		ListView list = box.getListView();
		assertEquals(2, list.getAdapter().getCount());
		View ann = row(list, 0);
		assertEquals(ANN, text(ann, R.id.field_name));
		assertEquals("bye", text(ann, R.id.content));
		// Several messages show their count in parentheses, and a single message shows an empty
		// count, as the last assertion checks.
		assertEquals(" (3)", text(ann, R.id.count));
		assertEquals(DateUtil.formatTimeStampString(box, threadDate, false), text(ann, R.id.date));
		assertEquals(View.GONE, ann.findViewById(R.id.thread_check_box).getVisibility());
		assertEquals("", text(row(list, 1), R.id.count));
	}

	@Test
	public void addCopiesCheckedConversationsIntoTheStrongbox() throws Exception {
		// The phone's "hi" from Ann matches this hidden one, so after the add her thread must hold
		// two messages, not three.
		hide(ANN, "hi"); // already hidden: not copied twice
		SecurityUtil.insertSms(_phone, ANN, _when, 1, "hi", 1);
		SecurityUtil.insertSms(_phone, ANN, _when + 60000, 1, "hello", 2);
		SecurityUtil.insertSms(_phone, BOB, _when + 120000, 1, "yo", 1);
		ActivityController<PrivateSms> box = Robolectric.buildActivity(PrivateSms.class).setup();
		box.get().findViewById(R.id.add_to_private).performClick();
		SmsThreadsActivity add = Robolectric.buildActivity(SmsThreadsActivity.class,
				shadowOf(box.get()).getNextStartedActivity()).setup().get();
		ListView list = add.getListView();
		for (int i = 0; i < 500 && list.getAdapter() == null; i++) {
			Thread.sleep(10);
			idle();
		}

		// newest first: Bob, then Ann with her two messages
		assertEquals(BOB, text(row(list, 0), R.id.field_name));
		assertEquals("", text(row(list, 0), R.id.count));
		assertEquals(ANN, text(row(list, 1), R.id.field_name));
		assertEquals("hello", text(row(list, 1), R.id.content));
		assertEquals(" (2)", text(row(list, 1), R.id.count));

		add.findViewById(R.id.confirm).performClick();
		// Confirming with nothing checked only shows a toast.
		assertEquals(add.getString(R.string.select_nothing), ShadowToast.getTextOfLatestToast());
		Button selectAll = (Button) add.findViewById(R.id.select_all);
		selectAll.performClick();
		assertEquals(add.getString(R.string.clear_all), selectAll.getText().toString());
		assertTrue(((CheckBox) row(list, 0).findViewById(R.id.thread_check_box)).isChecked());
		selectAll.performClick();
		assertFalse(((CheckBox) row(list, 0).findViewById(R.id.thread_check_box)).isChecked());

		row(list, 1).findViewById(R.id.thread_check_box).performClick();
		add.findViewById(R.id.confirm).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1); // and delete the originals
		runTasks();

		assertTrue(add.isFinishing());
		assertEquals(1, PrivateMediaDBHelper.getSmsThreadItemSize());
		long tid = PrivateMediaDBHelper.getSmsThreadItemIdByAddress(ANN);
		// The count is two and not three, which shows that the duplicate "hi" was skipped.
		assertEquals(2, PrivateMediaDBHelper.fetchSmsThreadItemById(tid).messageCount);
		assertEquals(2, PrivateMediaDBHelper.getSmsMessageItemSizeById(tid));
		assertTrue(backupFile(ANN).exists());
		Cursor phone = _phone.query(CONVERSATIONS, null, null, null, null);
		// Ann's original was deleted, so only Bob's conversation remains on the phone.
		assertEquals(1, phone.getCount());
		phone.close();

		// Resuming reloads the list from the private database.
		box.pause().resume();
		ListView shown = box.get().getListView();
		assertEquals(1, shown.getAdapter().getCount());
		assertEquals(" (2)", text(row(shown, 0), R.id.count));
	}

	@Test
	public void addShowsEachConversationsProgress() throws Exception {
		SecurityUtil.insertSms(_phone, ANN, _when, 1, "hi", 1);
		SecurityUtil.insertSms(_phone, ANN, _when + 60000, 1, "hello", 2);
		SecurityUtil.insertSms(_phone, BOB, _when + 120000, 1, "yo", 1);
		SmsThreadsActivity add = addScreen();
		add.findViewById(R.id.select_all).performClick();
		add.findViewById(R.id.confirm).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		// The background work has run, and its progress updates wait on the main looper. Running
		// them one at a time captures each dialog while it is showing, before the next one
		// replaces it.
		_bg.runAll();

		// each dialog as it shows: its message and maximum
		Set<String> shown = new HashSet<String>();
		ShadowLooper main = shadowOf(Looper.getMainLooper());
		while (!main.isIdle()) {
			main.runOneTask();
			Dialog d = ShadowDialog.getLatestDialog();
			if (d instanceof ProgressDialog && d.isShowing()) {
				ProgressDialog p = (ProgressDialog) d;
				shown.add(shadowOf(p).getMessage() + " of " + p.getMax());
			}
		}
		String processing = add.getString(R.string.processing) + " ";
		// A set, so the order in which the threads are processed does not matter. The maximum is
		// each conversation's message count.
		assertEquals(new HashSet<String>(Arrays.asList(processing + ANN + " of 2", processing + BOB + " of 1")), shown);
	}

	@Test
	public void addShowsNoSubjectForAnEmptyMmsSnippet() throws Exception {
		// Ann, as elsewhere: the phone's address id 1, which the address cache keeps across tests
		SecurityUtil.insertSms(_phone, ANN, _when, 1, null, 1);
		// Opens the stub's database file directly, to change the thread's snippet charset.
		SQLiteDatabase store = SQLiteDatabase.openDatabase(RuntimeEnvironment.getApplication()
				.getDatabasePath("sms-store-stub.db").getPath(), null, SQLiteDatabase.OPEN_READWRITE);
		store.execSQL("UPDATE threads SET snippet_cs=106"); // UTF-8, as an MMS's
		store.close();
		SmsThreadsActivity add = addScreen();
		// A null snippet whose charset marks it as an MMS must show the no-subject text, not an
		// empty one.
		assertEquals(add.getString(R.string.no_subject), text(row(add.getListView(), 0), R.id.content));
	}

	@Test
	public void tapOnAThreadShowsItsMessages() {
		hide(ANN, "hi", "hello");
		PrivateSms box = Robolectric.buildActivity(PrivateSms.class).setup().get();
		ListView list = box.getListView();
		list.performItemClick(row(list, 0), 0, list.getAdapter().getItemId(0));

		PrivateSmsMessage thread = Robolectric.buildActivity(PrivateSmsMessage.class,
				shadowOf(box).getNextStartedActivity()).setup().get();
		assertEquals(ANN, ((TextView) thread.findViewById(R.id.from)).getText().toString());
		ListView messages = thread.getListView();
		// After hide, _when is the time of hello. The received hi, one minute earlier, is labelled
		// with the number, and the sent hello is labelled with the "me" string.
		assertEquals(ANN + ": hi\n\n" + DateUtil.formatTimeStampString(thread, _when - 60000, false),
				text(row(messages, 0), R.id.forum_message_content));
		assertEquals(thread.getString(R.string.me) + ": hello\n\n" + DateUtil.formatTimeStampString(thread, _when, false),
				text(row(messages, 1), R.id.forum_message_content));
	}

	@Test
	public void removeRestoresToThePhoneOrOnlyDeletes() throws Exception {
		long ann = hide(ANN, "hi", "hello");
		hide(BOB, "yo");
		// Empty backup files are created so the test can see that both removal choices delete
		// them.
		backupFile(ANN).getParentFile().mkdirs();
		assertTrue(backupFile(ANN).createNewFile() && backupFile(BOB).createNewFile());
		PrivateSms box = Robolectric.buildActivity(PrivateSms.class).setup().get();

		box.findViewById(R.id.remove_from_private).performClick();
		checkAndConfirm(box, 0);
		// After the restore, the phone's conversation holds two messages (column 2) with hello as
		// its snippet (column 4). Ann's thread, her messages and her backup file are all gone.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0); // restore to the phone
		runTasks();
		// The finished task puts the screen back in its normal mode.
		assertEquals(View.VISIBLE, box.findViewById(R.id.buttons1).getVisibility());
		assertEquals(-1, PrivateMediaDBHelper.getSmsThreadItemIdByAddress(ANN));
		assertEquals(0, PrivateMediaDBHelper.getSmsMessageItemSizeById(ann));
		assertFalse(backupFile(ANN).exists());
		Cursor phone = _phone.query(CONVERSATIONS, null, null, null, null);
		assertTrue(phone.moveToFirst());
		assertEquals(2, phone.getInt(2));
		assertEquals("hello", phone.getString(4));
		phone.close();

		box.findViewById(R.id.remove_from_private).performClick();
		// Ann has been removed, so Bob's thread is now at position 0.
		checkAndConfirm(box, 0);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1); // delete only
		runTasks();
		assertEquals(0, PrivateMediaDBHelper.getSmsThreadItemSize());
		assertFalse(backupFile(BOB).exists());
		phone = _phone.query(CONVERSATIONS, null, null, null, null);
		// Delete only leaves the phone untouched: just Ann's restored conversation is there.
		assertEquals(1, phone.getCount());
		phone.close();
	}

	@Test
	public void backupMailsTheChatLog() {
		hide(ANN, "hi", "hello");
		PrivateSms box = Robolectric.buildActivity(PrivateSms.class).setup().get();
		box.findViewById(R.id.backup).performClick();
		checkAndConfirm(box, 0);
		runTasks();

		// The started activity wraps the send intent in EXTRA_INTENT, as a chooser does.
		Intent mail = shadowOf(box).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		// The log is a header followed by each message as "sender date:" and then the body, with
		// blank lines between. Ann is named by her number and the sent message by the "me" string.
		assertEquals("\n\nChat Log With " + ANN + "\n\n"
				+ ANN + " " + new Date(_when - 60000).toLocaleString() + ":\nhi\n\n"
				+ box.getString(R.string.me) + " " + new Date(_when).toLocaleString() + ":\nhello\n\n",
				mail.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void confirmRunsOneTaskThatCancelCannotStop() {
		hide(ANN, "hi");
		PrivateSms box = Robolectric.buildActivity(PrivateSms.class).setup().get();
		box.findViewById(R.id.backup).performClick();
		checkAndConfirm(box, 0);
		// A second tap must not queue a second task. Exactly one mail intent is allowed.
		box.findViewById(R.id.confirm).performClick(); // a second tap
		runTasks();
		assertNotNull(shadowOf(box).getNextStartedActivity());
		assertNull(shadowOf(box).getNextStartedActivity());

		box.findViewById(R.id.backup).performClick();
		checkAndConfirm(box, 0);
		// Cancel comes after confirm but while the task is still queued in _bg. The task still
		// runs and mails the log.
		box.findViewById(R.id.cancel).performClick(); // before the task begins
		runTasks();
		assertNotNull(shadowOf(box).getNextStartedActivity());
	}

	@Test
	public void rescanImportsBackupFilesOnce() throws Exception {
		// Ampersand, quotes and an angle bracket check that the body survives being written as XML
		// and read back.
		String body = "Tom & \"Jerry\" <3";
		StrongBoxSMSXML out = new StrongBoxSMSXML();
		out.createXMLFile(ANN);
		out.insertRecord(new SmsMessageItem(0, ANN, 1000, 1, body, 1));
		// A duplicate record. The import keeps one copy, so the thread ends up with two messages.
		out.insertRecord(new SmsMessageItem(0, ANN, 1000, 1, body, 1));
		out.insertRecord(new SmsMessageItem(0, ANN, 2000, 2, "ok", 1));
		out.closeXMLFile();

		StrongboxMenu menu = Robolectric.buildActivity(StrongboxMenu.class).setup().get();
		// Tapping ok starts the first-run scan, which imports the backup files.
		menu.findViewById(R.id.ok).performClick();
		runTasks();
		// Row 2 of the menu is the SMS thread count.
		assertEquals(" (1)", text(row(menu.getListView(), 2), R.id.count));
		long tid = PrivateMediaDBHelper.getSmsThreadItemIdByAddress(ANN);
		assertEquals(2, PrivateMediaDBHelper.fetchSmsThreadItemById(tid).messageCount);
		Cursor c = PrivateMediaDBHelper.fetchSmsMessageItemCursorById(tid);
		assertTrue(c.moveToFirst());
		assertEquals(body, PrivateMediaDBHelper.buildSmsMessageItem(c).body);
		c.close();

		// Reading the same file again must not add the thread or its messages a second time.
		new StrongBoxSMSXML().readXML(false, backupFile(ANN).getPath());
		assertEquals(1, PrivateMediaDBHelper.getSmsThreadItemSize());
		assertEquals(2, PrivateMediaDBHelper.getSmsMessageItemSizeById(tid));
	}
}
