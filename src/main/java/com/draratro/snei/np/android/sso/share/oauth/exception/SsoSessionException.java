package com.draratro.snei.np.android.sso.share.oauth.exception;

/**
 * Base of the errors a session task can end with.
 */
public class SsoSessionException extends Exception {

    public SsoSessionException(String message, Throwable cause) {
        super(message, cause);
    }
}
