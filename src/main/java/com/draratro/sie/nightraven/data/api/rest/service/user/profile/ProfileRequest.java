/*
 * Builds two requests against the environment's user base URL: one lists profile ids, the other
 * fetches the details of one profile. Both attach the request and response hooks inherited from
 * RequestFilters. The info request uses its own parser, which writes the parsed details into the
 * Profile passed in and returns that same object, so the caller needs a Profile whose profileId is
 * already set.
 */
package com.draratro.sie.nightraven.data.api.rest.service.user.profile;

import com.jsoniter.JsonIterator;
import com.jsoniter.any.Any;
import com.draratro.sie.http.model.DefaultModel;
import com.draratro.sie.http.request.RequestBuilder;
import com.draratro.sie.http.request.impl.JsonRequest;
import com.draratro.sie.net.response.ApiResult;
import com.draratro.sie.nightraven.data.api.rest.response.ApiResponse;
import com.draratro.sie.nightraven.data.api.rest.response.ProfilesResponse;
import com.draratro.sie.nightraven.data.api.rest.service.RequestFilters;
import com.draratro.sie.nightraven.data.environment.Environment;
import com.draratro.sie.nightraven.data.model.Profile;
import com.draratro.sie.nightraven.data.model.ProfileInfo;
import com.draratro.sie.nightraven.data.model.Profiles;

public class ProfileRequest extends RequestFilters {
    public static RequestBuilder<Profiles, DefaultModel> get(final Environment env) {
        return new JsonRequest<Profiles, DefaultModel>()
                .get()
                .url(env.USER() + "/profile/ids")
                .type(ProfilesResponse.class)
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

    /**
     * The profile is captured by the parser below and changed there only on success; on an error
     * body its info field is left as it was.
     */
    public static RequestBuilder<Profile, DefaultModel> info(final Environment env, final Profile profile) {
        return new JsonRequest<Profile, DefaultModel>()
                .get()
                .url(env.USER() + "/profile/" + profile.profileId)
                .parser(new RequestBuilder.Parser<Profile, DefaultModel>() {
                    @Override
                    public ApiResult<Profile, DefaultModel> parse(String json) {
                        // Parses once into an Any tree, binds it to ProfileInfoResult, then
                        // attaches the tree so the result can pull out its own error and model
                        // parts.
                        Any out = JsonIterator.deserialize(json);
                        ProfileInfoResult result = out.as(ProfileInfoResult.class);
                        result.setJson(out);
                        DefaultModel error = result.getErrorModel(DefaultModel.class);
                        // An error in the body wins: the result carries only the error, and the
                        // profile is not touched.
                        if (error != null) return new ApiResult<Profile, DefaultModel>(null, error);
                        profile.info = result.getModel();
                        return new ApiResult<Profile, DefaultModel>(profile, null);
                    }
                })
                .type((Class) ProfileInfoResult.class)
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

    /**
     * Binding target for the info response, pairing a ProfileInfo model with a DefaultModel error.
     */
    public static class ProfileInfoResult extends ApiResponse<ProfileInfo, DefaultModel> {}
}
