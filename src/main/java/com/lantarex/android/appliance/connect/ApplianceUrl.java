/*
 * Wraps a URL string for an appliance; the package-private factory builds the portal-info address
 * from a host name.
 */
package com.lantarex.android.appliance.connect;

public class ApplianceUrl {
	
	private String url;
	
	private ApplianceUrl(UrlType type, String url) {
		this.url = url;
	}
	
	public String getUrl() {
		return url;
	}
	
	static ApplianceUrl portalInfoUrl(String host) {
		return new ApplianceUrl(UrlType.PORTAL_INFO, "https://" + host + "/get_portal_info.ns?version=1");
	}
	
	enum UrlType {
		MECH_LIST(0),
		PORTAL_INFO(1),
		SUBMIT_ACCESS_KEY(2);
		
		private int code;
		
		private UrlType(int code) {
			this.code = code;
		}
	}
}
