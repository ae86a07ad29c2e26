package com.alrafen.communicator.activity;

import static com.alrafen.communicator.Fixtures.call;
import static com.alrafen.communicator.Fixtures.callList;
import static com.alrafen.communicator.Fixtures.dialog;
import static com.alrafen.communicator.Fixtures.recording;
import static com.alrafen.communicator.Fixtures.rows;
import static com.alrafen.communicator.Fixtures.tap;
import static com.alrafen.communicator.Fixtures.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import com.alrafen.communicator.AlraFenApp;
import com.alrafen.communicator.CallBean;
import com.alrafen.communicator.Fixtures;
import com.alrafen.communicator.mail.store.LocalStore;
import com.alrafen.mobisync.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CallListActivityTest {
	private static final long MINUTE = 60 * 1000;
	private final long now = System.currentTimeMillis();
	private LocalStore store;

	@Before
	public void setUp() throws Exception {
		store = Fixtures.store(25, "http://127.0.0.1:1");
	}

	private static String title(CallListActivity activity) {
		return text(activity.getSupportActionBar().getCustomView(), R.id.actionbar_title_first);
	}

	@Test
	public void showsTheCallsNewestFirstUnderTheTitleOfTheirType() throws Exception {
		call("INCOMING", "5550001", Fixtures.MOBILE_NO, now - 3 * MINUTE, "name", "Ann", "synched", 1);
		call("OUTGOING", Fixtures.MOBILE_NO, "5550002", now - 2 * MINUTE, "duration", "00:42",
				"file_path", recording("out.amr").getPath(), "rec_synch_status", 1);
		CallListActivity activity = callList("ALL");

		assertEquals("All Calls", title(activity));
		List<View> rows = rows(activity);
		assertEquals(2, rows.size());
		View outgoing = rows.get(0);
		assertEquals("5550002", text(outgoing, R.id.txtNumber));
		assertEquals("OUTGOING", text(outgoing, R.id.txtCallType));
		assertEquals(View.VISIBLE, outgoing.findViewById(R.id.txtCallType).getVisibility());
		assertEquals("00:42", text(outgoing, R.id.txtDuration));
		assertEquals(View.VISIBLE, outgoing.findViewById(R.id.progressSync).getVisibility());
		assertEquals(View.GONE, outgoing.findViewById(R.id.btnCloud).getVisibility());
		assertEquals("Ann", text(rows.get(1), R.id.txtNumber));
		assertEquals(Color.BLACK, ((TextView) rows.get(1).findViewById(R.id.txtNumber)).getCurrentTextColor());
		assertNotEquals(Color.BLACK, ((TextView) outgoing.findViewById(R.id.txtNumber)).getCurrentTextColor());
		assertEquals("Load up to 25 more", text(activity.findViewById(R.layout.message_list_item_footer), R.id.main_text));
	}

	@Test
	public void aTypeShowsOnlyItsCallsAndMissedCallsNoDuration() throws Exception {
		call("INCOMING", "5550001", Fixtures.MOBILE_NO, now - MINUTE);
		call("MISSED", "5550003", Fixtures.MOBILE_NO, now - 2 * MINUTE, "duration", "00:00");
		CallListActivity activity = callList("MISSED");

		assertEquals("Missed Calls", title(activity));
		List<View> rows = rows(activity);
		assertEquals(1, rows.size());
		assertEquals("5550003", text(rows.get(0), R.id.txtNumber));
		assertEquals(View.GONE, rows.get(0).findViewById(R.id.txtCallType).getVisibility());
		assertEquals(View.GONE, rows.get(0).findViewById(R.id.txtDuration).getVisibility());
	}

	@Test
	public void theFooterLoadsOneMorePageAndAStoreChangeReloads() throws Exception {
		Fixtures.store(2, "http://127.0.0.1:1");
		for (int i = 1; i <= 3; i++) {
			call("INCOMING", "555000" + i, Fixtures.MOBILE_NO, now - i * MINUTE);
		}
		CallListActivity activity = callList("INCOMING");
		assertEquals(2, rows(activity).size());

		Fixtures.tapFooter(activity);
		assertEquals(3, rows(activity).size());
		assertEquals("Load up to 2 more", text(activity.findViewById(R.layout.message_list_item_footer), R.id.main_text));

		store.deleteCallLog(AlraFenApp.app, Fixtures.account(), store.getCallList(AlraFenApp.app, Fixtures.account(), 1, "ALL").get(0).getId());
		Fixtures.waitFor(() -> rows(activity).size() == 2);
		assertEquals("5550002", text(rows(activity).get(0), R.id.txtNumber));
	}

	@Test
	public void callsOfTodayShowHowLongAgoAndOlderCallsTheirDate() throws Exception {
		long lastWeek = now - 7 * 24 * 60 * MINUTE;
		long[] dates = { now - 20 * 1000, now - 5 * MINUTE - 20 * 1000, now - 90 * MINUTE, now - 190 * MINUTE, lastWeek };
		for (long date : dates) {
			call("INCOMING", "5550001", Fixtures.MOBILE_NO, date);
		}
		List<View> rows = rows(callList("ALL"));

		assertTrue(text(rows.get(0), R.id.txtDate).matches("\\d+ sec ago"));
		assertEquals("5 min ago", text(rows.get(1), R.id.txtDate));
		assertEquals("1 hour ago", text(rows.get(2), R.id.txtDate));
		assertEquals("3 hours ago", text(rows.get(3), R.id.txtDate));
		assertEquals(new SimpleDateFormat("dd MMM yy").format(new Date(lastWeek)), text(rows.get(4), R.id.txtDate));
	}

	@Test
	public void clearAllOfMissedCallsClearsThemAll() throws Exception {
		call("MISSED", "5550003", Fixtures.MOBILE_NO, now - MINUTE);
		call("INCOMING", "5550001", Fixtures.MOBILE_NO, now - 2 * MINUTE);
		CallListActivity activity = callList("MISSED");

		shadowOf(activity).clickMenuItem(R.id.clear_all);
		assertEquals("Are you sure you want to clear logs?", shadowOf(dialog()).getMessage());
		tap(DialogInterface.BUTTON_POSITIVE);

		Fixtures.waitFor(() -> rows(activity).isEmpty());
		assertEquals("INCOMING", store.getCallList(AlraFenApp.app, Fixtures.account(), 25, "ALL").get(0).getCallType());
	}

	@Test
	public void clearAllOffersTheRecordingsOnlyOrAll() throws Exception {
		File first = recording("first.amr");
		File second = recording("second.amr");
		call("INCOMING", "5550001", Fixtures.MOBILE_NO, now - MINUTE, "file_path", first.getPath());
		call("INCOMING", "5550002", Fixtures.MOBILE_NO, now - 2 * MINUTE, "file_path", second.getPath());
		CallListActivity activity = callList("INCOMING");

		shadowOf(activity).clickMenuItem(R.id.clear_all);
		tap(DialogInterface.BUTTON_POSITIVE);
		assertFalse(first.exists() || second.exists());
		List<CallBean> calls = store.getCallList(AlraFenApp.app, Fixtures.account(), 25, "ALL");
		assertEquals(2, calls.size());
		assertEquals("", calls.get(0).getFilePath());
		Fixtures.waitFor(() -> rows(activity).get(0).findViewById(R.id.btn_play).getVisibility() == View.GONE);

		shadowOf(activity).clickMenuItem(R.id.clear_all);
		tap(DialogInterface.BUTTON_NEUTRAL);
		Fixtures.waitFor(() -> rows(activity).isEmpty());
	}

	@Test
	public void deletingARecordedCallOffersToStopRecordingTheNumber() throws Exception {
		File file = recording("call.amr");
		call("INCOMING", "5550001", Fixtures.MOBILE_NO, now - MINUTE, "file_path", file.getPath());
		call("INCOMING", "5550001", Fixtures.MOBILE_NO, now - 2 * MINUTE);
		call("OUTGOING", Fixtures.MOBILE_NO, "5550002", now - 3 * MINUTE);
		CallListActivity activity = callList("ALL");

		rows(activity).get(0).findViewById(R.id.btnDelete).performClick();
		assertEquals("Do you want to delete?\nThis is not synched yet!", shadowOf(dialog()).getMessage());
		tap(DialogInterface.BUTTON_POSITIVE);
		Fixtures.waitFor(() -> shadowOf(dialog()).getTitle().equals("Move To.."));
		assertFalse(file.exists());
		assertEquals(2, store.getCallList(AlraFenApp.app, Fixtures.account(), 25, "ALL").size());

		tap(DialogInterface.BUTTON_POSITIVE);
		Fixtures.waitFor(() -> rows(activity).size() == 1);
		assertEquals("5550002", text(rows(activity).get(0), R.id.txtNumber));
		assertTrue(store.isExpNumber("5550001", AlraFenApp.app, Fixtures.account()));
	}

	@Test
	public void playOpensTheRecordingAsAudio() throws Exception {
		File file = recording("call.amr");
		call("INCOMING", "5550001", Fixtures.MOBILE_NO, now - MINUTE, "file_path", file.getPath());
		CallListActivity activity = callList("ALL");

		rows(activity).get(0).findViewById(R.id.btn_play).performClick();
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals(Uri.fromFile(file), intent.getData());
		assertEquals("audio/*", intent.getType());
	}
}
