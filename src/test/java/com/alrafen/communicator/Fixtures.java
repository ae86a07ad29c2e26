package com.alrafen.communicator;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.alrafen.communicator.activity.CallListActivity;
import com.alrafen.communicator.activity.SMSListActivity;
import com.alrafen.communicator.mail.store.LocalStore;
import com.alrafen.mobisync.R;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.Callable;

/**
 * The input the other parts of the phone app give these screens: an account in the settings and
 * rows in its store's tables; and the ways a person looks at and taps the screens.
 */
public final class Fixtures {
	public static final String UUID = "account-1";
	public static final String MOBILE_NO = "5550100";

	/**
	 * Writes the account into the settings and opens its store. The local time is set to about
	 * noon, so that a call made hours ago was made today.
	 */
	public static LocalStore store(int displayCount, String serverUrl) throws Exception {
		int hour = Calendar.getInstance(TimeZone.getTimeZone("UTC")).get(Calendar.HOUR_OF_DAY);
		TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT%+d", 12 - hour)));
		Constants.pref(RuntimeEnvironment.getApplication()).edit().putString("accountUuids", "other," + UUID)
				.putInt(UUID + ".displayCount", displayCount).putString("mobile_no", MOBILE_NO)
				.putString("server_url", serverUrl).commit();
		return account().getLocalStore();
	}

	public static Account account() {
		return Preferences.getPreferences(RuntimeEnvironment.getApplication()).getAccount(UUID);
	}

	/** A call row; more holds further column, value pairs. Returns its id. */
	public static int call(String type, String from, String to, long date, Object... more) {
		return row("call_logs", more, "call_type", type, "call_from", from, "call_to", to, "date", date);
	}

	/** An SMS row; more holds further column, value pairs. Returns its id. */
	public static int sms(int folderId, String type, String from, String to, long date, Object... more) {
		return row("sms", more, "folder_id", folderId, "type", type, "sms_from", from, "sms_to", to, "date", date,
				"message", "Text from " + from);
	}

	private static int row(String table, Object[] more, Object... columns) {
		ContentValues values = new ContentValues();
		for (Object[] pairs : new Object[][] { columns, more }) {
			for (int i = 0; i < pairs.length; i += 2) {
				values.put((String) pairs[i], String.valueOf(pairs[i + 1]));
			}
		}
		String path = RuntimeEnvironment.getApplication().getDatabasePath(UUID + ".db").getPath();
		SQLiteDatabase db = SQLiteDatabase.openDatabase(path, null, SQLiteDatabase.OPEN_READWRITE);
		try {
			return (int) db.insertOrThrow(table, null, values);
		} finally {
			db.close();
		}
	}

	/** A recording file of the app's, holding its name's bytes. */
	public static File recording(String name) throws IOException {
		File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), name);
		FileOutputStream out = new FileOutputStream(file);
		out.write(name.getBytes("UTF-8"));
		out.close();
		return file;
	}

	public static CallListActivity callList(String callType) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), CallListActivity.class)
				.putExtra("call_type", callType).putExtra("account_uid", UUID);
		return Robolectric.buildActivity(CallListActivity.class, intent).setup().get();
	}

	public static SMSListActivity smsList(int folderId, String from) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), SMSListActivity.class)
				.putExtra("folderId", folderId).putExtra("from", from).putExtra("account_uid", UUID);
		return Robolectric.buildActivity(SMSListActivity.class, intent).setup().get();
	}

	public static ListView list(Activity activity) {
		return ((PullToRefreshListView) activity.findViewById(R.id.message_list)).getRefreshableView();
	}

	/** The rows the list shows, without its header and footers. */
	public static List<View> rows(Activity activity) {
		ListView list = list(activity);
		ListAdapter adapter = ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
		List<View> rows = new ArrayList<View>();
		for (int i = 0; i < adapter.getCount(); i++) {
			rows.add(adapter.getView(i, null, list));
		}
		return rows;
	}

	public static String text(View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	/** Taps the footer that loads one more page. */
	public static void tapFooter(Activity activity) {
		ListView list = list(activity);
		for (int position = 0; position < list.getAdapter().getCount(); position++) {
			View view = list.getAdapter().getView(position, null, list);
			if (view.getId() == R.layout.message_list_item_footer) {
				list.performItemClick(view, position, position);
				return;
			}
		}
	}

	public static AlertDialog dialog() {
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	/** Taps a button of the dialog shown last: DialogInterface.BUTTON_POSITIVE and the like. */
	public static void tap(int button) {
		dialog().getButton(button).performClick();
		ShadowLooper.idleMainLooper();
	}

	/** Runs the main thread until done holds, while the app's threads work. */
	public static void waitFor(Callable<Boolean> done) throws Exception {
		for (int i = 0; i < 500; i++) {
			ShadowLooper.idleMainLooper();
			if (done.call()) {
				return;
			}
			Thread.sleep(10);
		}
		throw new AssertionError("timed out");
	}
}
