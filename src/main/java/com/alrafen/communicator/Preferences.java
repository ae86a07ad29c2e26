package com.alrafen.communicator;

import android.content.Context;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class Preferences {
	private static Preferences preferences;
	private final Context context;
	private final Map<String, Account> accounts = new HashMap<String, Account>();

	private Preferences(Context context) {
		this.context = context;
	}

	/**
	 * One instance for the running application.
	 */
	public static synchronized Preferences getPreferences(Context context) {
		Context app = context.getApplicationContext();
		if (preferences == null || preferences.context != app) {
			preferences = new Preferences(app);
		}
		return preferences;
	}

	/**
	 * The account whose uuid the setting accountUuids (comma separated) lists, else null.
	 */
	public synchronized Account getAccount(String uuid) {
		String uuids = Constants.pref(context).getString("accountUuids", "");
		if (!Arrays.asList(uuids.split(",")).contains(uuid)) {
			return null;
		}
		Account account = accounts.get(uuid);
		if (account == null) {
			account = new Account(context, uuid);
			accounts.put(uuid, account);
		}
		return account;
	}
}
