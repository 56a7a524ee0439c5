/*
 * Checked exception that carries a ConnectionError; getMessage returns that error's localized
 * text, and falls back to the plain message only for errors without translations.
 */
package com.lantarex.android.appliance.connect;

public class ApplianceException extends Exception {
	private ConnectionError errorCode;

	public ApplianceException(ConnectionError error) {
		this.errorCode = error;
	}
	
	public ApplianceException(String message) {
		super(message);
		this.errorCode = ConnectionError.SERVER_MESSAGE;
	}
	
	public String getMessage() {
		return errorCode.hasMessages() ? errorCode.localizedMessage() : super.getMessage();
	}
}
