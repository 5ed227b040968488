package com.draratro.snei.np.android.sso.share.oauth.exception;

/**
 * An error of a request to the authorization server.
 */
public class SsoRequestException extends SsoServiceException {

    public SsoRequestException(int reasonCode) {
        super(reasonCode);
    }

    public SsoRequestException(int reasonCode, String message, Throwable cause) {
        super(reasonCode, message, cause);
    }
}
