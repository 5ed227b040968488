package com.draratro.snei.np.android.sso.client;

import java.util.Set;

/**
 * Permissions the chosen way to sign in needs are not granted.
 */
public class SsoPermissionException extends SsoInitializationException {

    private final String[] revokedPermissions;

    public SsoPermissionException(Set<String> revokedPermissions) {
        this.revokedPermissions = revokedPermissions.toArray(new String[0]);
    }

    @Override
    public String[] getRevokedPermissions() {
        return revokedPermissions.clone();
    }
}
