/*
 * Response models turn themselves back into body text through serialize.
 */
package com.lantarex.android.api.model.response;

public abstract class BaseResponse {
	public abstract String serialize();
}
