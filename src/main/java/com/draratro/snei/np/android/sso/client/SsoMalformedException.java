package com.draratro.snei.np.android.sso.client;

/**
 * An installed SSO service app is not the genuine one.
 */
public class SsoMalformedException extends SsoException {

    public SsoMalformedException(String message) {
        super(message);
    }
}
