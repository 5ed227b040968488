package com.draratro.snei.np.android.sso.share.oauth.exception;

/**
 * The server refused the client's credentials (HTTP 401).
 */
public class SsoAuthException extends ServerErrorException {

    public SsoAuthException(int errorCode, String error, String errorDescription) {
        super(401, errorCode, error, errorDescription);
    }
}
