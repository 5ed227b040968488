/*
 * A postable request that sends DELETE instead of POST, keeping form-body support.
 */
package com.syvelor.vue.network;

public class DeleteRequest<Result> extends PostableRequest<DeleteRequest<Result>, Result> {
	
	@Override
	public HttpMethod method() {
		return HttpMethod.DELETE;
	}
}
