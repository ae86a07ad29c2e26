package com.alrafen.communicator.mail;

public class MessagingException extends Exception {
	public MessagingException(String message, Throwable cause) {
		super(message, cause);
	}
}
