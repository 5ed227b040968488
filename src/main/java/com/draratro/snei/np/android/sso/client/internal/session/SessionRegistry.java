package com.draratro.snei.np.android.sso.client.internal.session;

/**
 * Registry of the process's SSO session; it holds nothing yet.
 */
public class SessionRegistry {
}
