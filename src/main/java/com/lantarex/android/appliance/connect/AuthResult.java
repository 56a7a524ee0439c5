package com.lantarex.android.appliance.connect;

public class AuthResult {
	public final boolean success;
	public final String message;
	
	public AuthResult(boolean success, String message) {
		this.success = success;
		this.message = message;
	}
}
