package com.draratro.snei.np.android.sso.client.internal.delegate;

import android.os.Bundle;

/**
 * Told of every change of a session's state.
 */
public interface SessionListener {
    void onSessionStateChanged(SessionState old, SessionState now, Bundle data);
}
