/*
 * Groups a host, port and access key into one immutable value, stored as given.
 */
package com.lantarex.android.appliance.connect;

public class ConnectParams {
	
	public final String host;
	public final int port;
	public final String accessKey;
	
	public ConnectParams(String host, int port, String accessKey) {
		this.host = host;
		this.port = port;
		this.accessKey = accessKey;
	}
	
}
