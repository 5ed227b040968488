package com.draratro.snei.np.android.sso.client;

/**
 * One candidate way to sign in, with the capability version this client needs of it.
 */
public class SsoSpec {

    private static final int CAPABILITY_VERSION = 1;

    private final SsoType ssoType;

    public SsoSpec(SsoType ssoType) {
        this.ssoType = ssoType;
    }

    public SsoType getSsoType() {
        return ssoType;
    }

    public int getCapabilityVersion() {
        return CAPABILITY_VERSION;
    }
}
