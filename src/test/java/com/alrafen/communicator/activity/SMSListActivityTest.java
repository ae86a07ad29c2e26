/*
 * Robolectric tests of SMSListActivity against a LocalStore built by Fixtures. Each test inserts
 * SMS rows with Fixtures.sms, giving folder id, folder name, from, to and date, then optional
 * column/value pairs. It opens the list with smsList(folderId, title) and reads the shown rows
 * back through rows and text. Dialogs are answered with tap, and results that appear later, such
 * as clears and deletes, are polled with Fixtures.waitFor instead of being asserted at once.
 */
package com.alrafen.communicator.activity;

import static com.alrafen.communicator.Fixtures.dialog;
import static com.alrafen.communicator.Fixtures.rows;
import static com.alrafen.communicator.Fixtures.sms;
import static com.alrafen.communicator.Fixtures.smsList;
import static com.alrafen.communicator.Fixtures.tap;
import static com.alrafen.communicator.Fixtures.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.view.View;

import com.alrafen.communicator.AlraFenApp;
import com.alrafen.communicator.Fixtures;
import com.alrafen.communicator.mail.store.LocalStore;
import com.alrafen.mobisync.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SMSListActivityTest {
	/**
	 * One minute in milliseconds (60 000), used to place SMS dates relative to now.
	 */
	private static final long MINUTE = 60 * 1000;
	/**
	 * JUnit makes a new instance for each test, so each test reads the clock once and all its
	 * dates share one base.
	 */
	private final long now = System.currentTimeMillis();
	private LocalStore store;

	@Before
	public void setUp() throws Exception {
		// The first argument is the page size; theFooterLoadsOneMorePage calls Fixtures.store
		// again with 1 to get one row per page. The server URL points at port 1 on the loopback
		// address, and no test here waits on a server reply.
		store = Fixtures.store(25, "http://127.0.0.1:1");
	}

	/**
	 * Only works while rows use a ColorDrawable background; any other drawable makes the cast
	 * throw ClassCastException.
	 */
	private static int background(View row) {
		return ((ColorDrawable) row.getBackground()).getColor();
	}

	@Test
	public void showsTheFoldersSmsNewestFirst() throws Exception {
		// The trailing pairs set the contact name, which is shown instead of the number, and mark
		// the SMS read.
		sms(1, "INBOX", "5550001", Fixtures.MOBILE_NO, now - 2 * MINUTE, "name", "Ann", "read", 1);
		// 5 min 20 s ago is 320 000 ms, shown as "5 min ago", so the seconds are dropped rather
		// than rounded.
		sms(1, "INBOX", "5550002", Fixtures.MOBILE_NO, now - 5 * MINUTE - 20 * 1000);
		// Folder 2 must not appear, so the count of 2 proves the list shows only folder 1.
		sms(2, "SENT", Fixtures.MOBILE_NO, "5550003", now - MINUTE);
		SMSListActivity activity = smsList(1, "Inbox");

		assertEquals("Inbox", activity.getTitle().toString());
		List<View> rows = rows(activity);
		assertEquals(2, rows.size());
		// The SMS from 2 minutes ago comes before the one from 5 min 20 s ago: newest first.
		assertEquals("Ann", text(rows.get(0), R.id.txtFrom));
		// The body here is the text Fixtures.sms writes from the sender, since no message column
		// was given.
		assertEquals("Text from 5550001", text(rows.get(0), R.id.txtMessage));
		assertEquals("5550002", text(rows.get(1), R.id.txtFrom));
		assertEquals("5 min ago", text(rows.get(1), R.id.txtDate));
	}

	@Test
	public void sentSmsShowTheRecipientAndUnreadOnesStandApart() throws Exception {
		sms(3, "SENT", Fixtures.MOBILE_NO, "5550003", now - MINUTE, "read", 1);
		sms(3, "SENT", Fixtures.MOBILE_NO, "5550004", now - 2 * MINUTE);
		List<View> rows = rows(smsList(3, "Sent"));

		// In the sent folder the from field shows the recipient (to) number, 5550003.
		assertEquals("5550003", text(rows.get(0), R.id.txtFrom));
		// The read row gets 0xFFDDDDDD and the unread one 0xFFFFFFFF.
		assertEquals(0xFFDDDDDD, background(rows.get(0)));
		assertEquals(0xFFFFFFFF, background(rows.get(1)));
	}

	@Test
	public void theFooterLoadsOneMorePage() throws Exception {
		Fixtures.store(1, "http://127.0.0.1:1");
		sms(1, "INBOX", "5550001", Fixtures.MOBILE_NO, now - MINUTE);
		sms(1, "INBOX", "5550002", Fixtures.MOBILE_NO, now - 2 * MINUTE);
		SMSListActivity activity = smsList(1, "Inbox");
		assertEquals(1, rows(activity).size());

		// One footer tap appends exactly one page: 1 row becomes 2.
		Fixtures.tapFooter(activity);
		assertEquals(2, rows(activity).size());
	}

	@Test
	public void clearAllClearsTheFolder() throws Exception {
		sms(1, "INBOX", "5550001", Fixtures.MOBILE_NO, now - MINUTE);
		sms(2, "SENT", Fixtures.MOBILE_NO, "5550003", now - MINUTE);
		SMSListActivity activity = smsList(1, "Inbox");

		shadowOf(activity).clickMenuItem(R.id.clear_all);
		// The clear goes through a confirmation dialog and only runs after its positive button.
		tap(DialogInterface.BUTTON_POSITIVE);
		Fixtures.waitFor(() -> rows(activity).isEmpty());
		// Folder 2 still holds its one SMS, so the clear only touches the shown folder.
		assertEquals(1, store.getMessageList(2, AlraFenApp.app, Fixtures.account(), 25).size());
	}

	@Test
	public void deletingAnSmsHereLeavesTheOthers() throws Exception {
		sms(1, "INBOX", "5550001", Fixtures.MOBILE_NO, now - MINUTE);
		sms(1, "INBOX", "5550002", Fixtures.MOBILE_NO, now - 2 * MINUTE, "synched", 1);
		sms(1, "INBOX", "5550003", Fixtures.MOBILE_NO, now - 3 * MINUTE);
		SMSListActivity activity = smsList(1, "Inbox");

		// The first row is the unsynched 5550001, so the dialog warns that it is not synched yet.
		rows(activity).get(0).findViewById(R.id.btnDelete).performClick();
		assertEquals("Do you want to delete?\nThis is not synched yet!", shadowOf(dialog()).getMessage());
		tap(DialogInterface.BUTTON_POSITIVE);
		Fixtures.waitFor(() -> rows(activity).size() == 2);

		// After that delete, row 0 is the synched 5550002, whose dialog asks about the server
		// instead.
		rows(activity).get(0).findViewById(R.id.btnDelete).performClick();
		assertEquals("Do you want to delete from server too?", shadowOf(dialog()).getMessage());
		// The neutral button removes it from this list without any server reply being needed.
		tap(DialogInterface.BUTTON_NEUTRAL);
		Fixtures.waitFor(() -> rows(activity).size() == 1);
		assertEquals("5550003", text(rows(activity).get(0), R.id.txtFrom));
	}

	@Test
	public void tappingAnSmsOpensIt() throws Exception {
		sms(1, "INBOX", "5550001", Fixtures.MOBILE_NO, now - MINUTE, "name", "Ann");
		int id = sms(1, "INBOX", "5550002", Fixtures.MOBILE_NO, now - 2 * MINUTE);
		SMSListActivity activity = smsList(1, "Inbox");

		Fixtures.list(activity).performItemClick(rows(activity).get(1), 2, 2);
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(SMSViewActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals("5550002", intent.getStringExtra("From"));
		// An SMS without a name column gives an empty Name extra, not a missing one.
		assertEquals("", intent.getStringExtra("Name"));
		assertEquals("Text from 5550002", intent.getStringExtra("Message"));
		// The date travels as the epoch milliseconds written as a string.
		assertEquals(String.valueOf(now - 2 * MINUTE), intent.getStringExtra("Date"));
		assertEquals(id, intent.getIntExtra("Id", 0));
		assertEquals(1, intent.getIntExtra("FolderId", 0));
		assertEquals(Fixtures.UUID, intent.getStringExtra("accountUuid"));
	}
}
