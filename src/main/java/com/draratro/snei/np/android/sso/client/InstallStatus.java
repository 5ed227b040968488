package com.draratro.snei.np.android.sso.client;

/**
 * State of an installed SSO service app.
 */
public enum InstallStatus {
    INSTALLED_AVAILABLE,
    INSTALLED_UNAVAILABLE
}
