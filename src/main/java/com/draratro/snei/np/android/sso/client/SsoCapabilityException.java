package com.draratro.snei.np.android.sso.client;

/**
 * The SSO service app is older than this client needs.
 */
public class SsoCapabilityException extends SsoException {

    public SsoCapabilityException(int requiredVersion, SsoType ssoType) {
        super(ssoType + " needs capability version " + requiredVersion);
    }
}
