/*
 * Immutable pair of a success flag and a message string.
 */
package com.lantarex.android.appliance.connect;

public class SslConfig {
	public final boolean success;
	public final String message;
	
	public SslConfig(boolean success, String message) {
		this.success = success;
		this.message = message;
	}
}
