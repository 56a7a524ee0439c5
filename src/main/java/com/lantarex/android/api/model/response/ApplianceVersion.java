package com.lantarex.android.api.model.response;

/**
 * The portal-info body: one line, the appliance's protocol version as a decimal number.
 */
public class ApplianceVersion extends BaseResponse {
	private final String version;

	public ApplianceVersion(String body) {
		version = body.trim();
	}

	public String getVersion() {
		return version;
	}

	/** The query asks for version 1 (ApplianceUrl); any later version still serves it. */
	public boolean isSupported() {
		return version.matches("[0-9]{1,9}") && Integer.parseInt(version) >= 1;
	}

	@Override
	public String serialize() {
		return version;
	}
}
