package com.alrafen.communicator;

import static com.alrafen.communicator.Fixtures.rows;
import static com.alrafen.communicator.Fixtures.text;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import com.alrafen.communicator.activity.CallListActivity;
import com.alrafen.communicator.activity.SMSListActivity;
import com.alrafen.communicator.activity.SMSViewActivity;
import com.alrafen.mobisync.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubs.LogServer;

/**
 * The start (README): opens the app's three screens with an account and a few calls and SMS as
 * input, and prints what each shows. Left out of the test run.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

	@Test
	public void start() throws Exception {
		LogServer server = new LogServer(0);
		Fixtures.store(25, "http://127.0.0.1:" + server.port());
		long now = System.currentTimeMillis();
		Fixtures.call("INCOMING", "5550001", Fixtures.MOBILE_NO, now - 5 * 60 * 1000, "name", "Ann", "duration",
				"00:42", "file_path", Fixtures.recording("call.amr").getPath(), "synched", 1);
		Fixtures.call("OUTGOING", Fixtures.MOBILE_NO, "5550002", now - 3 * 60 * 60 * 1000, "duration", "01:10");
		Fixtures.call("MISSED", "5550003", Fixtures.MOBILE_NO, now - 3 * 24 * 60 * 60 * 1000);
		Fixtures.sms(1, "INBOX", "5550001", Fixtures.MOBILE_NO, now - 60 * 1000, "name", "Ann");
		Fixtures.sms(1, "INBOX", "5550004", Fixtures.MOBILE_NO, now - 26 * 60 * 60 * 1000, "read", 1);

		CallListActivity calls = Fixtures.callList("ALL");
		System.out.println("== " + text(calls.getSupportActionBar().getCustomView(), R.id.actionbar_title_first));
		for (View row : rows(calls)) {
			System.out.println(text(row, R.id.txtNumber) + " | " + text(row, R.id.txtCallType) + " | "
					+ text(row, R.id.txtDuration) + " | " + text(row, R.id.txtDate));
		}

		SMSListActivity messages = Fixtures.smsList(1, "Inbox");
		System.out.println("== " + messages.getTitle());
		for (View row : rows(messages)) {
			System.out.println(text(row, R.id.txtFrom) + " | " + text(row, R.id.txtMessage) + " | "
					+ text(row, R.id.txtDate));
		}

		Fixtures.list(messages).performItemClick(rows(messages).get(0), 1, 1);
		Intent open = shadowOf(messages).getNextStartedActivity();
		View message = Robolectric.buildActivity(SMSViewActivity.class, open).setup().get().getWindow().getDecorView();
		System.out.println("== Message Detail");
		System.out.println(text(message, R.id.txtFrom) + " | " + text(message, R.id.txtDate) + " | "
				+ text(message, R.id.txtMessage));
		server.stop();
	}
}
