/*
 * Opens SMSViewActivity with the same extras SMSListActivity sends, then checks what it shows and
 * that it marks the stored SMS read. The screen shows the Message extra ("Hello") rather than the
 * stored body. The stored row is still needed so the activity can find it by Id and update it.
 */
package com.alrafen.communicator.activity;

import static com.alrafen.communicator.Fixtures.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.alrafen.communicator.AlraFenApp;
import com.alrafen.communicator.Fixtures;
import com.alrafen.communicator.mail.store.LocalStore;
import com.alrafen.mobisync.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.text.SimpleDateFormat;
import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class SMSViewActivityTest {

	@Test
	public void showsTheSmsAndMarksItRead() throws Exception {
		LocalStore store = Fixtures.store(25, "http://127.0.0.1:1");
		long date = System.currentTimeMillis();
		int id = Fixtures.sms(1, "INBOX", "5550001", Fixtures.MOBILE_NO, date, "name", "Ann");
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), SMSViewActivity.class).putExtra("From", "5550001")
				.putExtra("Name", "Ann").putExtra("Message", "Hello").putExtra("Date", String.valueOf(date))
				.putExtra("Id", id).putExtra("FolderId", 1).putExtra("accountUuid", Fixtures.UUID);
		SMSViewActivity activity = Robolectric.buildActivity(SMSViewActivity.class, intent).setup().get();

		// The name and number are joined as "Name <number>".
		assertEquals("Ann <5550001>", text(activity.getWindow().getDecorView(), R.id.txtFrom));
		// The expected text is formatted with the same pattern, locale and time zone as the
		// activity, so it holds in any of them; hh and a give a 12-hour clock.
		assertEquals(new SimpleDateFormat("dd/MM/yyyy hh:mm a").format(new Date(date)),
				text(activity.getWindow().getDecorView(), R.id.txtDate));
		assertEquals("Hello", text(activity.getWindow().getDecorView(), R.id.txtMessage));
		// Marking read lands later, so it is polled. The limit of 1 fetches just this one row.
		Fixtures.waitFor(() -> store.getMessageList(1, AlraFenApp.app, Fixtures.account(), 1).get(0).isRead());
	}
}
