/*
 * Builds GET requests for stream descriptors from the media service, keyed by a stream type and an
 * id, with the shared reqPayload filters attached. airing and channel fix the type to "airing" or
 * "channel" and pass the channel id as the stream id.
 */
package com.draratro.sie.nightraven.data.api.rest.service.media;

import com.draratro.sie.http.model.DefaultModel;
import com.draratro.sie.http.request.RequestBuilder;
import com.draratro.sie.http.request.impl.JsonRequest;
import com.draratro.sie.net.response.ApiResult;
import com.draratro.sie.nightraven.data.api.rest.response.ApiResponse;
import com.draratro.sie.nightraven.data.api.rest.service.RequestFilters;
import com.draratro.sie.nightraven.data.environment.Environment;
import com.draratro.sie.nightraven.data.model.Stream;

@SuppressWarnings({"WeakerAccess", "unused"})
public class MediaRequests extends RequestFilters {
	
	// streamType goes into the request unchanged, under the parameter named after the {type}
	// placeholder, and streamId goes in as a string under {id}.
	public static RequestBuilder<Stream, DefaultModel> request(Environment env, String streamType, int streamId) {
		return new JsonRequest<Stream, DefaultModel>()
				.get()
				.url(env.MEDIA_FW() + "/stream/{type}/{id}")
				.parameter("type", streamType)
				.parameter("id", "" + streamId)
				.type(StreamResponse.class)
				.errorType(DefaultModel.class)
				.filter(new RequestBuilder.RequestFilter() {
					@Override
					public void onRequest(RequestBuilder builder) {
						requestFilter(builder);
					}
				})
				.filter(new RequestBuilder.ResponseCallback() {
					@Override
					public void onResponse(ApiResult result) {
						responseFilter(result);
					}
				});
	}
	
	public static RequestBuilder<Stream, DefaultModel> airing(Environment env, int epgChannelId) {
		return request(env, "airing", epgChannelId);
	}
	
	public static RequestBuilder<Stream, DefaultModel> channel(Environment env, int epgChannelId) {
		return request(env, "channel", epgChannelId);
	}
	
	// A plain header/body envelope with a Stream body; VuefilesApi uses it to parse the CDN stream
	// files too.
	public static final class StreamResponse extends ApiResponse<Stream, DefaultModel> {
	}
	
}
