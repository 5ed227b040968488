/*
 * Builds the JSON request that exchanges a device id, a device type id and an access token for a
 * Token from the user-auth base URL of the given environment. The static get method only
 * configures a RequestBuilder and sends nothing, so the caller runs it. Both filters route through
 * the hooks inherited from RequestFilters, so the request and its response get the same processing
 * as the profile requests.
 */
package com.draratro.sie.nightraven.data.api.rest.service.user.auth;

import com.draratro.sie.http.model.DefaultModel;
import com.draratro.sie.http.request.RequestBuilder;
import com.draratro.sie.http.request.impl.JsonRequest;
import com.draratro.sie.net.response.ApiResult;
import com.draratro.sie.nightraven.data.api.rest.response.TokenResponse;
import com.draratro.sie.nightraven.data.api.rest.service.RequestFilters;
import com.draratro.sie.nightraven.data.environment.Environment;
import com.draratro.sie.nightraven.data.model.Token;

public class TokenRequest extends RequestFilters {
    public static RequestBuilder<Token, DefaultModel> get(Environment env,
                                                          String device_id,
                                                          String device_type_id,
                                                          String access_token) {
        // Each {name} placeholder in the URL has a parameter call with the same key below, so
        // rename both together. A success body binds to TokenResponse and an error body to
        // DefaultModel.
        return new JsonRequest<Token, DefaultModel>()
                .url(env.USER_AUTH()
                        + "/auth2/token" +
                        "?device_id={device_id}" +
                        "&device_type_id={device_type_id}" +
                        "&access_token={access_token}")
                .parameter("device_id", device_id)
                .parameter("device_type_id", device_type_id)
                .parameter("access_token", access_token)
                .type(TokenResponse.class)
                .errorType(DefaultModel.class)
                .filter(new RequestBuilder.RequestFilter() {
                    @Override
                    public void onRequest(RequestBuilder request) {
                        requestFilter(request);
                    }
                })
                .filter(new RequestBuilder.ResponseCallback() {
                    @Override
                    public void onResponse(ApiResult result) {
                        responseFilter(result);
                    }
                });
    }
}
