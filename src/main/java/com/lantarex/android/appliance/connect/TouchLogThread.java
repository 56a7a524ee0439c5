/*
 * Background thread that opens and connects a connection to a fixed address. The query string
 * carries device, client and instance details, and the thread disconnects once done. An
 * IOException is only logged, so the thread never reports failure.
 */
package com.lantarex.android.appliance.connect;

import android.content.Context;

import com.lantarex.android.util.DeviceInfo;
import com.lantarex.android.util.Logger;
import com.lantarex.android.util.UrlParams;

import java.io.IOException;
import java.net.HttpURLConnection;

public class TouchLogThread extends Thread {
	
	private String instanceId;
	private String clientId;
	private Context context;
	
	public TouchLogThread(Context context, String instanceId, String clientId) {
		this.setName("Touch Log Thread");
		this.instanceId = instanceId;
		this.clientId = clientId;
		this.context = context;
	}
	
	public void run() {
		HttpURLConnection conn = null;
		try {
			conn = ConnectionFactory.openHttpConnection(buildTouchUrl("http://license.vantix.example/"));
			conn.connect();
		} catch (IOException e) {
			Logger.logWarning(this.getName(), e);
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}
	
	/**
	 * Adds "?" only when it is missing, then appends the UrlParams string. A base that already
	 * ends in "?" is left as it is, so the result never gets "??".
	 */
	protected String buildTouchUrl(String url) {
		String newUrl = url;
		if(!newUrl.endsWith("?")) {
			newUrl = newUrl + "?";
		}
		UrlParams params = new UrlParams();
		params.put("a", DeviceInfo.getCpuAbi());
		params.put("c", clientId);
		params.put("i", instanceId);
		params.put("O", DeviceInfo.getConstantId());
		params.put("o", DeviceInfo.getOsVersion());
		params.put("l", DeviceInfo.getLocaleName());
		params.put("v", DeviceInfo.getAppVersion(context));
		
		newUrl += params.toString();
		
		return newUrl;
	}
}
