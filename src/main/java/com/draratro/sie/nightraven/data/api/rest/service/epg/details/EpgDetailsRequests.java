/*
 * Builds GET requests for a program's details from the EPG service, optionally for one airing, and
 * reads the program out of the response body. Every request attaches the shared filters, so the
 * reqPayload value is stored from each response and sent with the next request.
 */
package com.draratro.sie.nightraven.data.api.rest.service.epg.details;

import com.jsoniter.annotation.JsonIgnore;
import com.jsoniter.any.Any;
import com.jsoniter.spi.JsonException;
import com.draratro.sie.http.model.DefaultModel;
import com.draratro.sie.http.request.RequestBuilder;
import com.draratro.sie.http.request.impl.JsonRequest;
import com.draratro.sie.net.response.ApiResult;
import com.draratro.sie.nightraven.data.api.rest.response.ApiResponse;
import com.draratro.sie.nightraven.data.api.rest.service.RequestFilters;
import com.draratro.sie.nightraven.data.environment.Environment;
import com.draratro.sie.nightraven.data.model.Program;

@SuppressWarnings({"WeakerAccess", "unused"})
public class EpgDetailsRequests extends RequestFilters {
	
	public static RequestBuilder<Program, DefaultModel> details(Environment env, int programId) {
		return new JsonRequest<Program, DefaultModel>()
				.get()
				.url(env.EPG() + "/program/{id}")
				.parameter("id", "" + programId)
				.type(ProgramResponse.class)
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
	
	// Reuses the single-program builder, with its filters, types and id parameter, then sets the
	// airing URL and adds the airingId parameter.
	public static RequestBuilder<Program, DefaultModel> details(Environment env, int programId, int airingId) {
		return details(env, programId)
				.url(env.EPG() + "/program/{id}/airing/{airingId}")
				.parameter("airingId", "" + airingId);
	}
	
	// Reads the program from body.program rather than from the body field of ApiResponse. Parsing
	// happens lazily and once; if that path is missing or invalid, getModel returns null and tries
	// again on the next call.
	public static final class ProgramResponse extends ApiResponse<Program, DefaultModel> {
		@JsonIgnore
		private Program program;
		
		@Override
		public Program getModel() {
			if(program == null) {
				try {
					Any programNode = mJson.get("body", "program").mustBeValid();
					program = programNode.as(Program.class);
					program.setJson(programNode);
				} catch(JsonException ignored) {
				}
			}
			return program;
		}
		
	}
	
}
