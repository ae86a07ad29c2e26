package com.alrafen.communicator.mail.store;

import com.alrafen.communicator.mail.MessagingException;

/**
 * The local store's database can't be opened.
 */
public class UnavailableStorageException extends MessagingException {
	public UnavailableStorageException(String message, Throwable cause) {
		super(message, cause);
	}
}
