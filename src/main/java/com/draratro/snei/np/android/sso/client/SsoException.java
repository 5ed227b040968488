package com.draratro.snei.np.android.sso.client;

/**
 * Base of the errors of the SSO client API.
 */
public class SsoException extends Exception {

    public SsoException() {
    }

    public SsoException(String message) {
        super(message);
    }
}
