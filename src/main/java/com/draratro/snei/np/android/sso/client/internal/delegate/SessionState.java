package com.draratro.snei.np.android.sso.client.internal.delegate;

/**
 * Enumerates state of a client session.
 */
public enum SessionState {
    /**
     * Signed out state.
     */
    SignedOut,

    /**
     * Signed in state.
     */
    SignedIn,

    /**
     * Session is invalidated.
     */
    Invalidated,

    /**
     * Client instance and session are disposed.
     */
    Disposed
}
