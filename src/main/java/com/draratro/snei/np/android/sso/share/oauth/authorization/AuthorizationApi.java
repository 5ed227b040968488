/*
 * Builds authorization URLs for the server chosen by setEnvironment and runs two HTTP exchanges
 * with it: a GET to the authorize endpoint that sends a session cookie and yields an authorization
 * code, and a DELETE to the session endpoint that signs the session out. setEnvironment must be
 * called first, because every URL starts from server(), which throws IllegalStateException while
 * no http(s) environment is set. Both exchanges go through execute, which turns an IOException
 * into an ApiErrorException. Error responses go through error, which reads the JSON body into the
 * most specific SsoRequestException it can.
 */
package com.draratro.snei.np.android.sso.share.oauth.authorization;

import android.net.Uri;
import android.text.TextUtils;

import com.draratro.snei.np.android.sso.share.method.DeleteRequest;
import com.draratro.snei.np.android.sso.share.method.GetRequest;
import com.draratro.snei.np.android.sso.share.net.http.HttpRequest;
import com.draratro.snei.np.android.sso.share.oauth.exception.ApiErrorException;
import com.draratro.snei.np.android.sso.share.oauth.exception.ResponseParseException;
import com.draratro.snei.np.android.sso.share.oauth.exception.SsoAuthException;
import com.draratro.snei.np.android.sso.share.oauth.exception.SsoRequestException;
import com.draratro.snei.np.android.sso.share.response.AuthUrlBuilder;
import com.draratro.snei.np.android.sso.share.response.ClientConfig;
import com.draratro.snei.np.android.sso.share.response.JsonResponse;
import com.draratro.snei.np.android.sso.share.response.ResponseParser;
import com.draratro.snei.np.android.sso.share.response.ResponseParsers;

import java.io.IOException;

/**
 * Calls of the authorization server: the authorize endpoint, which answers a signed-in session
 * (npsso cookie) with a redirect carrying a code, and the session endpoint, which signs it out.
 */
public final class AuthorizationApi {

    /** Reason code of a request that needs the sign-in page. */
    private static final int ACTIVITY_REQUIRED = 0x80F00004;

    /**
     * Base URL without trailing slashes, or null when the environment is not an http or https URL.
     * It is volatile so that a value set on one thread is seen by the threads that make requests.
     */
    private static volatile String server;
    /**
     * The raw value last passed to setEnvironment, read only by server() for its error message.
     */
    private static volatile String environment;

    private AuthorizationApi() {
    }

    /**
     * Selects the server. The server addresses of the named environments are not part of this
     * library, so the environment is given as the server's absolute http(s) URL.
     */
    public static void setEnvironment(String env) {
        environment = env;
        String scheme = env != null ? Uri.parse(env).getScheme() : null;
        server = "http".equals(scheme) || "https".equals(scheme)
                ? env.replaceAll("/+$", "") : null;
    }

    public static Uri getAuthorizationUri(String pdrToken) {
        // Throws IllegalStateException through server() until an http(s) environment has been set.
        return Uri.parse(server() + "/2.0/oauth/authorize");
    }

    public static Uri createAuthorizationUri(String pdrToken, String responseType,
            ClientConfig client, AuthorizationParams params, String state) {
        return builder(pdrToken, responseType, client, params, state).build();
    }

    /** The same request, with the sign-in page shown even when a session exists. */
    public static Uri createAuthorizationPromptUri(String pdrToken, String responseType,
            ClientConfig client, AuthorizationParams params, String state) {
        return builder(pdrToken, responseType, client, params, state)
                .appendQueryParameter("prompt", "login").build();
    }

    public static String retrieveAuthCodeByCookie(String pdrToken, ClientConfig client,
            AuthorizationParams params, String cookie) throws SsoRequestException {
        // No state is passed, so the builder appends none; the code is read from the server's own
        // redirect.
        Uri uri = createAuthorizationUri(pdrToken, "code", client, params, null);
        // The session travels only in the Cookie header, and the code is taken from the Location
        // of the direct answer.
        HttpRequest.Response response = execute(new GetRequest(uri.toString()).setHeader("Cookie", cookie));
        // Any 4xx or 5xx status is decoded from its body by error; statuses below 400 fall through
        // to the redirect check.
        if (response.status >= 400) {
            throw error(response);
        }
        // This covers 2xx pages, 3xx statuses other than 302, and a 302 whose Location is missing
        // or empty. ReasonCodeSpec.isReturnIntentInAuthenticator compares against the same value,
        // so callers can recognise this case.
        if (response.status != 302 || TextUtils.isEmpty(response.location)) {
            // the server shows its sign-in page instead of redirecting
            throw new SsoRequestException(ACTIVITY_REQUIRED);
        }
        // The redirect target is parsed as the response and checked by verifyFromAccountWebApp
        // before any code is read.
        ResponseParser parser = ResponseParsers.newParser(Uri.parse(response.location));
        ResponseParsers.verifyFromAccountWebApp(parser, response.status);
        try {
            String code = parser.getCode();
            // An empty code and an unreadable one both end as ApiErrorException with status 302
            // and type 2, the type that error also uses for unreadable bodies.
            if (TextUtils.isEmpty(code)) {
                throw new ApiErrorException(302, 2);
            }
            return code;
        } catch (ResponseParseException e) {
            throw new ApiErrorException(302, 2, e);
        }
    }

    /** Signs out the session that the cookie names. */
    public static void revokeCookie(String pdrToken, ClientConfig client, String cookie)
            throws SsoRequestException {
        // The session to end is named by the cookie together with client_id.
        Uri uri = Uri.parse(server() + "/2.0/oauth/session").buildUpon()
                .appendQueryParameter("client_id", client.getClientId()).build();
        HttpRequest request = new DeleteRequest(uri.toString());
        // Without a cookie the DELETE is still sent, only without the header.
        if (!TextUtils.isEmpty(cookie)) {
            request.setHeader("Cookie", cookie);
        }
        HttpRequest.Response response = execute(request);
        // Integer division keeps only 2xx statuses: 204 / 100 is 2, while 302 / 100 is 3 and goes
        // to error.
        if (response.status / 100 != 2) {
            throw error(response);
        }
    }

    private static AuthUrlBuilder builder(String pdrToken, String responseType,
            ClientConfig client, AuthorizationParams params, String state) {
        // Parameters are appended in a fixed order: response type, client id, redirect URI, scope,
        // then state when given, then the extras of params.toQuery in their insertion order. Both
        // client and params must be non-null.
        AuthUrlBuilder builder = new AuthUrlBuilder(getAuthorizationUri(pdrToken))
                .appendResponseType(responseType)
                .appendClientId(client.getClientId())
                .appendRedirectUri(client.getRedirectUriString())
                .appendScope(client.getScope());
        if (state != null) {
            builder.appendState(state);
        }
        return builder.appendQueryParameters(params.toQuery());
    }

    private static String server() {
        // The message names the raw environment, so a missing or non-URL value can be traced.
        if (server == null) {
            throw new IllegalStateException("No authorization server for environment " + environment);
        }
        return server;
    }

    /** The error that a JSON error body describes. */
    private static SsoRequestException error(HttpRequest.Response response) {
        // A 401 with a readable body becomes an SsoAuthException whose error_code defaults to 0.
        // Other statuses go to ResponseParsers.verify, and the SsoRequestException it throws is
        // returned here rather than thrown. An unreadable body gives an ApiErrorException of type
        // 2 with the parse failure as its cause. A body that verify accepts still yields a plain
        // ApiErrorException carrying the status.
        try {
            JsonResponse json = new JsonResponse(response.body);
            if (response.status == 401) {
                Integer errorCode = json.opt("error_code", 0);
                return new SsoAuthException(errorCode, json.<String>opt("error", null),
                        json.optErrorDescription(null));
            }
            ResponseParsers.verify(json, response.status);
        } catch (ResponseParseException e) {
            return new ApiErrorException(response.status, 2, e);
        } catch (SsoRequestException e) {
            return e;
        }
        return new ApiErrorException(response.status, 2);
    }

    private static HttpRequest.Response execute(HttpRequest request) throws ApiErrorException {
        try {
            return request.execute();
        } catch (IOException e) {
            // Status 0 and type 1 mark a transport failure in which no HTTP status was received.
            throw new ApiErrorException(0, 1, e);
        }
    }
}
