/*
 * Shows one SMS whose sender, contact name, date, body and ids arrive as intent extras from
 * SMSListActivity. It then marks that message read both in the system SMS inbox provider and in
 * the account's local store.
 */
package com.alrafen.communicator.activity;

import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.widget.TextView;

import com.actionbarsherlock.view.MenuItem;
import com.alrafen.communicator.Account;
import com.alrafen.communicator.AlraFenApp;
import com.alrafen.communicator.Preferences;
import com.alrafen.communicator.mail.MessagingException;
import com.alrafen.communicator.mail.store.LocalStore;
import com.alrafen.mobisync.R;

import java.text.SimpleDateFormat;
import java.util.Date;

public class SMSViewActivity extends K9Activity {

	private TextView txtFrom;
	private TextView txtDate;
	private TextView txtMessage;
	String from;
	String name;
	String date;
	String message;
	private Context context;
	int id;
	int folderId;
	private LocalStore localStore;
	String accountUuid;
	private Account account;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.sms_view);
		context = this;

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		txtFrom = (TextView) findViewById(R.id.txtFrom);
		txtDate = (TextView) findViewById(R.id.txtDate);
		txtMessage = (TextView) findViewById(R.id.txtMessage);

		from = getIntent().getStringExtra("From");
		name = getIntent().getStringExtra("Name");
		date = getIntent().getStringExtra("Date");
		message = getIntent().getStringExtra("Message");
		setTitle("Message Detail");
		// Id and folder id default to 0 when absent.
		id = getIntent().getIntExtra("Id", 0);
		folderId = getIntent().getIntExtra("FolderId", 0);
		accountUuid = getIntent().getStringExtra("accountUuid");
		account = Preferences.getPreferences(this).getAccount(accountUuid);
		try {
			localStore = account.getLocalStore();
		} catch (MessagingException e) {
			e.printStackTrace();
		}

		// With a contact name the header reads name <number>, otherwise just the number.
		if (!name.equals(""))
			txtFrom.setText(name + " <" + from + ">");
		else
			txtFrom.setText(from);

		// The date extra is epoch milliseconds as text, shown on a 12-hour clock with AM/PM.
		Date dt = new Date(Long.parseLong(date));
		SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy hh:mm a");
		txtDate.setText(sdf.format(dt));

		txtMessage.setText(message);

		// Updates the provider row whose _id equals this message's id, then the local store. If
		// the provider update throws, markRead is skipped and the error is only printed.
		try {
			ContentValues values = new ContentValues();
			values.put("read", true);
			context.getContentResolver().update(Uri.parse("content://sms/inbox"), values, "_id=" + id, null);
			localStore.markRead(AlraFenApp.app, account, id);
		} catch (Exception ex) {
			ex.printStackTrace();
		}

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		switch (item.getItemId()) {

		case android.R.id.home:
			finish();
			return true;

		default:
			return super.onOptionsItemSelected(item);
		}
	}

}
