/*
 * Robolectric tests that drive the call and SMS lists against a LogServer on a free loopback port.
 * setUp starts a new server and tearDown stops it, so each test starts with empty logs. Rows are
 * seeded with Fixtures.call and Fixtures.sms, and the cloud or delete buttons are clicked. The
 * outcome is awaited with waitFor on the local store, server.logs and the latest dialog. Recording
 * sync status goes from 1 right after the tap to 2 after a good upload, or back to 0 after a
 * failed one.
 */
package com.alrafen.communicator.activity;

import static com.alrafen.communicator.Fixtures.call;
import static com.alrafen.communicator.Fixtures.callList;
import static com.alrafen.communicator.Fixtures.dialog;
import static com.alrafen.communicator.Fixtures.recording;
import static com.alrafen.communicator.Fixtures.rows;
import static com.alrafen.communicator.Fixtures.tap;
import static com.alrafen.communicator.Fixtures.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;

import com.alrafen.communicator.AlraFenApp;
import com.alrafen.communicator.CallBean;
import com.alrafen.communicator.Fixtures;
import com.alrafen.communicator.Webservice;
import com.alrafen.communicator.mail.store.LocalStore;
import com.alrafen.mobisync.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

import stubs.LogServer;

/**
 * What the lists do on the app's server, uploads and deletes, here the stand-in in stubs/.
 */
@RunWith(RobolectricTestRunner.class)
public class ServerTest {
	/**
	 * One minute in the past, so the seeded row is not dated in the future.
	 */
	private final long date = System.currentTimeMillis() - 60 * 1000;
	/**
	 * Formatted as yyyy-MM-dd HH:mm:ss on a 24-hour clock, the same text the app sends as date.
	 * The LogServer keys and messages can then be built and compared exactly.
	 */
	private String serverDate;
	private LogServer server;
	private LocalStore store;

	@Before
	public void setUp() throws Exception {
		// Port 0 lets the system pick a free port, which port() reads back for the store URL.
		server = new LogServer(0);
		store = Fixtures.store(25, "http://127.0.0.1:" + server.port());
		serverDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(date));
	}

	@After
	public void tearDown() {
		server.stop();
	}

	/**
	 * Each test seeds exactly one call, so index 0 of the "ALL" list is that call.
	 */
	private CallBean onlyCall() {
		return store.getCallList(AlraFenApp.app, Fixtures.account(), 25, "ALL").get(0);
	}

	private void tapCloud(CallListActivity activity) throws Exception {
		rows(activity).get(0).findViewById(R.id.btnCloud).performClick();
		// Status 1 is checked right after the click, before waitFor, so the click sets it before
		// the upload ends.
		assertEquals(1, onlyCall().getRecSynchStatus());
	}

	@Test
	public void uploadingARecordingMarksItSynched() throws Exception {
		File file = recording("call.amr");
		call("INCOMING", "5550001", Fixtures.MOBILE_NO, date, "file_path", file.getPath(), "duration", "00:42");
		tapCloud(callList("ALL"));

		waitFor(() -> onlyCall().getRecSynchStatus() == 2);
		// The key order is mobile_no, from, to, date, type, log_type, as in LogServer.key. For
		// this incoming call, from is 5550001 and to is MOBILE_NO.
		String log = String.join("|", Fixtures.MOBILE_NO, "5550001", Fixtures.MOBILE_NO, serverDate, "INCOMING", "CALL");
		// The assertion expects the file made by recording("call.amr") to hold the UTF-8 bytes of
		// its name, sent as the upload body.
		assertArrayEquals("call.amr".getBytes("UTF-8"), server.logs.get(log));
	}

	@Test
	public void aFailedUploadLeavesTheRecordingToUploadAgain() throws Exception {
		// With the server stopped the upload fails, and the status returns to 0 so the recording
		// can be sent again.
		server.stop();
		call("INCOMING", "5550001", Fixtures.MOBILE_NO, date, "file_path", recording("call.amr").getPath());
		tapCloud(callList("ALL"));

		waitFor(() -> onlyCall().getRecSynchStatus() == 0);
	}

	@Test
	public void uploadingAMissingRecordingSaysSoAndForgetsIt() throws Exception {
		call("INCOMING", "5550001", Fixtures.MOBILE_NO, date, "file_path", "/missing/call.amr");
		tapCloud(callList("ALL"));

		// A path to no file makes the app clear file_path and show "File is missing!".
		waitFor(() -> onlyCall().getFilePath().isEmpty());
		assertEquals("File is missing!", shadowOf(dialog()).getMessage());
	}

	@Test
	public void deletingASynchedCallOnTheServerShowsItsReplyThenDeletesItHere() throws Exception {
		// Uploading straight through Webservice puts a matching log on the server before the
		// delete; the arguments are mobile, imei, from, to, duration, date, type, log_type and
		// file path.
		Webservice.uploadLogsOnServer(Fixtures.MOBILE_NO, null, Fixtures.MOBILE_NO, "5550002", "00:42", serverDate,
				"OUTGOING", "CALL", recording("call.amr").getPath());
		call("OUTGOING", Fixtures.MOBILE_NO, "5550002", date, "duration", "00:42", "synched", 1);
		CallListActivity activity = callList("ALL");

		rows(activity).get(0).findViewById(R.id.btnDelete).performClick();
		tap(DialogInterface.BUTTON_POSITIVE);
		// A successful server delete shows a "SUCCESS" dialog with the server's message and keeps
		// the row until that dialog is dismissed.
		waitFor(() -> "SUCCESS".equals(shadowOf(dialog()).getTitle()));
		assertEquals("Deleted CALL log from " + Fixtures.MOBILE_NO + " to 5550002 at " + serverDate,
				shadowOf(dialog()).getMessage());
		assertTrue(server.logs.isEmpty());

		// The neutral button of the SUCCESS dialog is what deletes the call here.
		tap(DialogInterface.BUTTON_NEUTRAL);
		waitFor(() -> rows(activity).isEmpty());
	}

	@Test
	public void aDeleteTheServerRefusesShowsItsErrorAndKeepsTheCall() throws Exception {
		// Nothing was uploaded, so the server answers result false with its "No CALL log" message.
		call("INCOMING", "5550001", Fixtures.MOBILE_NO, date, "synched", 1);
		CallListActivity activity = callList("ALL");

		rows(activity).get(0).findViewById(R.id.btnDelete).performClick();
		tap(DialogInterface.BUTTON_POSITIVE);
		waitFor(() -> "Error!".equals(shadowOf(dialog()).getTitle()));
		assertEquals("No CALL log from 5550001 to " + Fixtures.MOBILE_NO + " at " + serverDate,
				shadowOf(dialog()).getMessage());
		// A refused delete keeps the row in the list.
		assertEquals(1, rows(activity).size());
	}

	@Test
	public void deletingASynchedSmsOnTheServerDeletesItHereAfterOk() throws Exception {
		Webservice.uploadLogsOnServer(Fixtures.MOBILE_NO, null, "5550001", Fixtures.MOBILE_NO, "Hello", serverDate,
				"INBOX", "SMS", recording("empty").getPath());
		Fixtures.sms(1, "INBOX", "5550001", Fixtures.MOBILE_NO, date, "synched", 1);
		SMSListActivity activity = Fixtures.smsList(1, "Inbox");

		rows(activity).get(0).findViewById(R.id.btnDelete).performClick();
		tap(DialogInterface.BUTTON_POSITIVE);
		waitFor(() -> "SUCCESS".equals(shadowOf(dialog()).getTitle()));
		assertTrue(server.logs.isEmpty());

		tap(DialogInterface.BUTTON_NEUTRAL);
		waitFor(() -> rows(activity).isEmpty());
	}
}
