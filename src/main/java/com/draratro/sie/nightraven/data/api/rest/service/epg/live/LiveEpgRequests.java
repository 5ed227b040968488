/*
 * Fetches the live EPG timeline of one channel and reduces it to the program that is playing now.
 * The URL asks for zero watch-history and zero coming-up items. Instead of a response type, a
 * custom EpgParser maps the reply as a strands envelope, checks the header for an error, then
 * takes the first program of the strand whose id is now_playing. The shared filters carry
 * reqPayload between calls, as in the other request classes.
 */
package com.draratro.sie.nightraven.data.api.rest.service.epg.live;

import com.jsoniter.JsonIterator;
import com.jsoniter.any.Any;
import com.draratro.sie.http.model.DefaultModel;
import com.draratro.sie.http.request.RequestBuilder;
import com.draratro.sie.http.request.impl.JsonRequest;
import com.draratro.sie.net.response.ApiResult;
import com.draratro.sie.nightraven.data.api.rest.response.ApiResponse;
import com.draratro.sie.nightraven.data.api.rest.service.RequestFilters;
import com.draratro.sie.nightraven.data.environment.Environment;
import com.draratro.sie.nightraven.data.model.Program;
import com.draratro.sie.nightraven.data.model.Strand;
import com.draratro.sie.nightraven.data.model.Strands;

@SuppressWarnings({"WeakerAccess", "unused"})
public class LiveEpgRequests extends RequestFilters {
	
	public static RequestBuilder<Program, DefaultModel> currentProgram(Environment env, int epgChannelId) {
		return new JsonRequest<Program, DefaultModel>()
				.get()
				.url(env.EPG() + "/timeline/live/{id}/watch_history_size/0/coming_up_size/0")
				.parameter("id", "" + epgChannelId)
				.parser(new EpgParser())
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
	
	public static final class StrandsResponse extends ApiResponse<Strands, DefaultModel> {
	}
	
	private static final class EpgParser implements RequestBuilder.Parser<Program, DefaultModel> {
		
		@Override
		public ApiResult<Program, DefaultModel> parse(String json) {
			Any jsonAny = JsonIterator.deserialize(json);
			StrandsResponse response = jsonAny.as(StrandsResponse.class);
			// setJson runs after mapping so that the header can be read and the body node attached
			// before the error check.
			response.setJson(jsonAny);
			DefaultModel errorModel = response.getErrorModel(DefaultModel.class);
			// A header error is returned without looking at the body.
			if(errorModel != null) return new ApiResult<>(null, errorModel);
			Strands strands = response.getModel();
			if(strands != null
					&& strands.items != null
					&& strands.items.size() > 0) {
				for(int i = 0, n = strands.items.size(); i < n; i++) {
					Strand strand = strands.items.get(i);
					// Only the first strand with id now_playing counts; if it has no programs, the
					// loop stops and the result is empty.
					if(strand.id.equals("now_playing")) {
						if(strand.programs != null && strand.programs.size() > 0) {
							return new ApiResult<>(strand.programs.get(0), null);
						}
						break;
					}
				}
			}
			// Both values are null, meaning no error and no current program, for example with an
			// empty strand list or a now_playing strand that has no programs.
			return new ApiResult<>(null, null);
		}
		
	}
	
}
