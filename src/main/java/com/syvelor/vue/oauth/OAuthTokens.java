/*
 * Builds requests for an OAuth token endpoint and turns replies and failures into JSON and
 * AuthException values. token(baseUrl) yields a TokenEndpoint. Its get and refresh methods build
 * form POSTs with Basic credentials whose JSON replies pass through a JsonResponseParser subclass,
 * and delete builds a DELETE with Bearer auth. AbstractCallback maps Promise results and failures
 * to typed success and fail methods.
 */
package com.syvelor.vue.oauth;

import com.syvelor.vue.error.AuthException;
import com.syvelor.vue.core.util.Logger2;
import com.syvelor.vue.network.DeleteRequest;
import com.syvelor.vue.network.PostRequest;
import com.syvelor.vue.parsing.ResponseParser;
import com.syvelor.vue.promise.Promise;

import org.json.JSONException;
import org.json.JSONObject;

public class OAuthTokens {

    public static TokenEndpoint token(String baseUrl) {
        return new TokenEndpoint(baseUrl);
    }

    /**
     * execute passes the result to success and returns this callback; always does nothing.
     */
    public static abstract class AbstractCallback<Result> implements Promise<Result, Void> {

        @Override
        public Promise<Result, Void> execute(Result result) {
            success(result);
            return this;
        }

        /**
         * Rethrowing inside try lets the catch clauses sort by type: an AuthException passes
         * through unchanged, and anything else is wrapped with code -1340. The last call has the
         * static type AuthException, so it picks the abstract overload rather than this method.
         */
        @Override
        public void fail(Exception exception) {
            AuthException authException;
            try {
                throw exception;
            } catch (AuthException e) {
                authException = e;
            } catch (Exception e) {
                authException = new AuthException(e);
            }

            fail(authException);
        }

        @Override
        public void always() {

        }

        public abstract void success(Result result);
        public abstract void fail(AuthException exception);
    }

    /**
     * Ignores both success and failure.
     */
    public static class NoOpCallback<Result> extends AbstractCallback<Result> {
        @Override
        public void success(Result result) {

        }

        @Override
        public void fail(AuthException exception) {

        }
    }

    public static class JsonResponseParser implements ResponseParser<JSONObject> {

        @Override
        public JSONObject parse(String responseBody, int statusCode) throws AuthException {
            Logger2.i("endpoint", "parse");
            // A null or zero-length body returns null rather than throwing.
            if (responseBody == null || responseBody.length() == 0) {
                return null;
            }

            try {
                JSONObject json = new JSONObject(responseBody);

                // A server error_code becomes an AuthException with isNp set and the
                // error_description text, or null, as its message. The catch below takes only
                // JSONException, so this exception escapes it, while a non-numeric error_code
                // makes getInt throw and ends in UNEXPECTED_RESPONSE.
                if (json.has("error_code")) {
                    String errorDescription = null;

                    if (json.has("error_description")) {
                        errorDescription = json.getString("error_description");
                    }

                    throw new AuthException(errorDescription, json.getInt("error_code"), true);
                }

                // Adds the HTTP status to the returned object under networkStatusCode.
                json.put("networkStatusCode", statusCode);
                return json;
            } catch (JSONException e) {
                throw new AuthException(AuthException.ErrorCode.UNEXPECTED_RESPONSE)
                        .networkStatusCode(statusCode);
            }
        }
    }

    public static class TokenEndpoint {

        private String mUrl;

        TokenEndpoint(String baseUrl) {
            // Appends a fixed path, so a base of "X" gives "X/2.0/oauth/token".
            mUrl = baseUrl + "/2.0/oauth/token";
        }

        /**
         * Shared POST setup for both grant types: a 20-second timeout, form encoding and Basic
         * auth with credentials the caller has already encoded.
         */
        private PostRequest<JSONObject> request(String encodedCredentials) {
            return new PostRequest<JSONObject>()
                    .uri(mUrl)
                    .timeout(20 * 1000)
                    .header("Content-Type", "application/x-www-form-urlencoded")
                    .header("Authorization", "Basic " + encodedCredentials)
                    .parse(new JsonResponseParser() {
                        @Override
                        public JSONObject parse(String responseBody, int statusCode) throws AuthException {
                            final JSONObject json = super.parse(responseBody, statusCode);
                            // super.parse runs first, so a server error_code takes precedence over
                            // these checks; the exceptions thrown here keep network status 0.
                            if (json != null && !json.has("access_token")) {
                                throw new AuthException(AuthException.ErrorCode.MISSING_ACCESS_TOKEN);
                            } else if (json == null) {
                                throw new AuthException(AuthException.ErrorCode.EMPTY_RESPONSE);
                            }

                            return json;
                        }
                    });
        }

        public PostRequest<JSONObject> get(String code, String encodedCredentials) {
            Logger2.i("endpoint", "Token.get");
            return request(encodedCredentials)
                            .data("grant_type", "authorization_code")
                            .data("code", code);
        }

        /**
         * Targets the token URL plus "/" and tokenId, with Bearer auth; no parser is set here.
         */
        public DeleteRequest<Void> delete(String accessToken, String tokenId) {
            Logger2.i("endpoint", "Token.delete");
            return new DeleteRequest<Void>()
                    .uri(mUrl + "/" + tokenId)
                    .timeout(20 * 1000)
                    .header("Authorization", "Bearer " + accessToken);
        }

        public PostRequest<JSONObject> refresh(String refreshToken, String encodedCredentials) {
            return request(encodedCredentials)
                            .data("grant_type", "refresh_token")
                            .data("refresh_token", refreshToken);
        }
    }
}
