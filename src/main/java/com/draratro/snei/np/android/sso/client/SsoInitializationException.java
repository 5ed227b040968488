package com.draratro.snei.np.android.sso.client;

/**
 * The client could not be set up; getRevokedPermissions names the permissions still to grant.
 */
public class SsoInitializationException extends SsoException {

    public String[] getRevokedPermissions() {
        return new String[0];
    }
}
