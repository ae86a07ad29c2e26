package com.alrafen.communicator;

import android.content.Context;

import com.alrafen.communicator.mail.MessagingException;
import com.alrafen.communicator.mail.store.LocalStore;

public class Account {
	private final Context context;
	private final String uuid;
	private LocalStore localStore;

	Account(Context context, String uuid) {
		this.context = context;
		this.uuid = uuid;
	}

	public String getUuid() {
		return uuid;
	}

	public synchronized LocalStore getLocalStore() throws MessagingException {
		if (localStore == null) {
			localStore = new LocalStore(this, context);
		}
		return localStore;
	}

	/**
	 * The page size of the lists: setting "uuid.displayCount".
	 */
	public int getDisplayCount() {
		return Constants.pref(context).getInt(uuid + ".displayCount", 25);
	}

	/**
	 * The colour that marks this account's rows: setting "uuid.chipColor".
	 */
	public int getChipColor() {
		return Constants.pref(context).getInt(uuid + ".chipColor", 0xFF1565C0);
	}
}
