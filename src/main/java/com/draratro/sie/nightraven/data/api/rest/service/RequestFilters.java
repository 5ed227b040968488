/*
 * Relays a reqPayload header from the latest response into the next request. responseFilter stores
 * it in one static field shared by every subclass, and requestFilter copies it onto an outgoing
 * builder whenever one is stored.
 */
package com.draratro.sie.nightraven.data.api.rest.service;

import com.draratro.sie.http.request.RequestBuilder;
import com.draratro.sie.net.response.ApiResult;

@SuppressWarnings({"WeakerAccess", "unused"})
public class RequestFilters {
	private static String mReqPayload;
	
	protected static void responseFilter(ApiResult<?, ?> result) {
		// A null result, or a response without the header, clears the stored value.
		mReqPayload = (result == null || result.response == null) ? null : result.response.headers.get("reqPayload");
	}
	
	public static void requestFilter(RequestBuilder<?, ?> builder) {
		String reqPayload = mReqPayload;
		if(reqPayload != null) {
			builder.header("reqPayload", reqPayload);
		}
	}
	
}
