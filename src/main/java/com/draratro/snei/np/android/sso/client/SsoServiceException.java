package com.draratro.snei.np.android.sso.client;

/**
 * No way to sign in is available.
 */
public class SsoServiceException extends SsoException {
}
