/*
 * Exception for a failed exchange with the authorization server, carrying the HTTP status and,
 * optionally, the OAuth error and its description. Every constructor funnels into the private one,
 * which fixes the reason code at 0x8F0000FF and builds the message. The message is the error
 * string, or "status=" plus the status when there is none, followed by the type, so new
 * ApiErrorException(302, 2) reads "status=302 (type 2)".
 */
package com.draratro.snei.np.android.sso.share.oauth.exception;

/**
 * The server answered with an OAuth error, or with a response that could not be read; type
 * tells which part of the exchange failed.
 */
public class ApiErrorException extends SsoRequestException {

    private final int statusCode;
    private final String error;
    private final String errorDescription;

    public ApiErrorException(int statusCode, int type) {
        this(statusCode, null, null, type, null);
    }

    public ApiErrorException(int statusCode, int type, Throwable cause) {
        this(statusCode, null, null, type, cause);
    }

    public ApiErrorException(int statusCode, String error, String errorDescription, int type) {
        this(statusCode, error, errorDescription, type, null);
    }

    private ApiErrorException(int statusCode, String error, String errorDescription, int type,
            Throwable cause) {
        super(0x8F0000FF, (error != null ? error : "status=" + statusCode) + " (type " + type + ")",
                cause);
        this.statusCode = statusCode;
        this.error = error;
        this.errorDescription = errorDescription;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public String getError() {
        return error;
    }

    public String getErrorDescription() {
        return errorDescription;
    }
}
