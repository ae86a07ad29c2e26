package com.alrafen.communicator;

import android.content.Context;
import android.content.SharedPreferences;

public class Constants {
	/**
	 * The app's settings: mobile_no, server_url, accountUuids and each account's own.
	 */
	public static SharedPreferences pref(Context context) {
		return context.getSharedPreferences("AlraFen", Context.MODE_PRIVATE);
	}
}
