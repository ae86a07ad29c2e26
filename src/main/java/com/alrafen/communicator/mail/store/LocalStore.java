package com.alrafen.communicator.mail.store;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Handler;
import android.os.Looper;

import com.alrafen.communicator.Account;
import com.alrafen.communicator.CallBean;
import com.alrafen.communicator.MessageBean;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * One account's call logs, SMS and exception numbers, in an SQLite database of its own. Other parts
 * of the phone app fill the call_logs and sms tables. After every change the registered listeners
 * are called on the main thread.
 */
public class LocalStore {

	public interface LogDBChangeListener {
		void onChange();
	}

	private static final String CALL_COLUMNS =
			"id, name, call_from, call_to, call_type, duration, date, file_path, rec_synch_status, synched";
	private static final String SMS_COLUMNS = "id, name, sms_from, sms_to, message, date, type, read, synched";
	/** The calls of one type, or of every type for ALL; the type is bound twice. */
	private static final String CALL_TYPE = "(? = 'ALL' OR call_type = ?)";

	private final SQLiteOpenHelper helper;
	private final List<LogDBChangeListener> listeners = new ArrayList<LogDBChangeListener>();
	private final Handler mainHandler = new Handler(Looper.getMainLooper());

	public LocalStore(Account account, Context context) throws UnavailableStorageException {
		helper = new SQLiteOpenHelper(context, account.getUuid() + ".db", null, 1) {
			@Override
			public void onCreate(SQLiteDatabase db) {
				db.execSQL("CREATE TABLE call_logs (id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT DEFAULT '',"
						+ " call_from TEXT, call_to TEXT, call_type TEXT, duration TEXT, date INTEGER,"
						+ " file_path TEXT DEFAULT '', rec_synch_status INTEGER DEFAULT 0, synched INTEGER DEFAULT 0)");
				db.execSQL("CREATE TABLE sms (id INTEGER PRIMARY KEY AUTOINCREMENT, folder_id INTEGER, type TEXT,"
						+ " name TEXT DEFAULT '', sms_from TEXT, sms_to TEXT, message TEXT, date INTEGER,"
						+ " read INTEGER DEFAULT 0, synched INTEGER DEFAULT 0)");
				db.execSQL("CREATE TABLE exception_numbers (number TEXT PRIMARY KEY, date TEXT)");
			}

			@Override
			public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			}
		};
		open();
	}

	private SQLiteDatabase open() throws UnavailableStorageException {
		try {
			return helper.getWritableDatabase();
		} catch (SQLiteException e) {
			throw new UnavailableStorageException("Unable to open the local store", e);
		}
	}

	private void write(String sql, Object... args) throws UnavailableStorageException {
		open().execSQL(sql, args);
		notifyChange();
	}

	private void notifyChange() {
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				for (LogDBChangeListener listener : listeners) {
					listener.onChange();
				}
			}
		});
	}

	public void setLogDbChangeListener(LogDBChangeListener listener) {
		listeners.add(listener);
	}

	public void removeLogDbChangeListener(LogDBChangeListener listener) {
		listeners.remove(listener);
	}

	/**
	 * At most count calls of callType (or of every type for ALL), newest first, leaving out those
	 * whose other party (the callee of an outgoing call, else the caller) is an exception number.
	 */
	public ArrayList<CallBean> getCallList(Context context, Account account, int count, String callType) {
		Cursor c = helper.getReadableDatabase().rawQuery("SELECT " + CALL_COLUMNS + " FROM call_logs WHERE " + CALL_TYPE
				+ " AND (CASE call_type WHEN 'OUTGOING' THEN call_to ELSE call_from END)"
				+ " NOT IN (SELECT number FROM exception_numbers) ORDER BY date DESC LIMIT ?",
				new String[] { callType, callType, String.valueOf(count) });
		ArrayList<CallBean> calls = new ArrayList<CallBean>();
		try {
			while (c.moveToNext()) {
				calls.add(new CallBean(c.getInt(0), c.getString(1), c.getString(2), c.getString(3), c.getString(4),
						c.getString(5), c.getString(6), c.getString(7), c.getInt(8), c.getInt(9) != 0));
			}
		} finally {
			c.close();
		}
		return calls;
	}

	public void setRecSynchedStaus(Context context, Account account, int callId, int status)
			throws UnavailableStorageException {
		write("UPDATE call_logs SET rec_synch_status = ? WHERE id = ?", status, callId);
	}

	/**
	 * The call's recording file is not found: the call keeps no recording.
	 */
	public void updateFilePathOnNF(Context context, Account account, int callId) throws UnavailableStorageException {
		write("UPDATE call_logs SET file_path = '' WHERE id = ?", callId);
	}

	/**
	 * Deletes the recording files of callType's calls (every type for ALL), and with all the calls
	 * too; else the calls stay without their recordings.
	 */
	public void clearAllCallLogs(String callType, Context context, Account account, boolean all)
			throws UnavailableStorageException {
		SQLiteDatabase db = open();
		Cursor c = db.rawQuery("SELECT file_path FROM call_logs WHERE " + CALL_TYPE + " AND file_path <> ''",
				new String[] { callType, callType });
		try {
			while (c.moveToNext()) {
				new File(c.getString(0)).delete();
			}
		} finally {
			c.close();
		}
		write(all ? "DELETE FROM call_logs WHERE " + CALL_TYPE : "UPDATE call_logs SET file_path = '' WHERE " + CALL_TYPE,
				callType, callType);
	}

	public void deleteCallLog(Context context, Account account, int callId) throws UnavailableStorageException {
		write("DELETE FROM call_logs WHERE id = ?", callId);
	}

	public void insertExceptionNumbers(String number, String date, Context context, Account account)
			throws UnavailableStorageException {
		write("INSERT OR REPLACE INTO exception_numbers (number, date) VALUES (?, ?)", number, date);
	}

	public boolean isExpNumber(String number, Context context, Account account) throws UnavailableStorageException {
		Cursor c = open().rawQuery("SELECT 1 FROM exception_numbers WHERE number = ?", new String[] { number });
		try {
			return c.moveToFirst();
		} finally {
			c.close();
		}
	}

	/**
	 * At most count SMS of the folder, newest first.
	 */
	public ArrayList<MessageBean> getMessageList(int folderId, Context context, Account account, int count) {
		Cursor c = helper.getReadableDatabase().rawQuery("SELECT " + SMS_COLUMNS
				+ " FROM sms WHERE folder_id = ? ORDER BY date DESC LIMIT ?",
				new String[] { String.valueOf(folderId), String.valueOf(count) });
		ArrayList<MessageBean> messages = new ArrayList<MessageBean>();
		try {
			while (c.moveToNext()) {
				messages.add(new MessageBean(c.getInt(0), c.getString(1), c.getString(2), c.getString(3), c.getString(4),
						c.getString(5), c.getString(6), c.getInt(7) != 0, c.getInt(8) != 0));
			}
		} finally {
			c.close();
		}
		return messages;
	}

	public void clearAllSms(int folderId, Context context, Account account) throws UnavailableStorageException {
		write("DELETE FROM sms WHERE folder_id = ?", folderId);
	}

	public void deleteMessages(Context context, Account account, int folderId, int messageId)
			throws UnavailableStorageException {
		write("DELETE FROM sms WHERE folder_id = ? AND id = ?", folderId, messageId);
	}

	public void markRead(Context context, Account account, int id) throws UnavailableStorageException {
		write("UPDATE sms SET read = 1 WHERE id = ?", id);
	}
}
