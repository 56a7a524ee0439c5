package com.lantarex.android.appliance.connect;

public class SslConfig {
	public final boolean validateCertificates;
	public final String host;
	
	public SslConfig(boolean validateCertificates, String host) {
		this.validateCertificates = validateCertificates;
		this.host = host;
	}
}
