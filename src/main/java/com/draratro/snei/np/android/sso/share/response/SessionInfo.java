/*
 * Holds a user ID plus access and refresh tokens, all initially null.
 */
package com.draratro.snei.np.android.sso.share.response;

/**
 * @hide
 */
public class SessionInfo {
    private String userId = null;
    private String accessToken = null;
    private String refreshToken = null;
}
