package com.draratro.snei.np.android.sso.client.internal.delegate.state;

import android.os.Bundle;

import com.draratro.snei.np.android.sso.client.internal.delegate.SessionListener;
import com.draratro.snei.np.android.sso.client.internal.delegate.SessionState;

/**
 * The state of a session, read and changed from the task thread and the main thread; each change
 * is passed to the listener with its data.
 */
public class SessionStateHolder {

    private final SessionListener listener;
    private SessionState state;

    public SessionStateHolder(SessionState initial, SessionListener listener) {
        this.state = initial;
        this.listener = listener;
    }

    public synchronized SessionState getState() {
        return state;
    }

    public void set(SessionState state, Bundle data) {
        setState(state, data);
    }

    public void setState(SessionState state, Bundle data) {
        SessionState old;
        synchronized (this) {
            old = this.state;
            this.state = state;
        }
        if (listener != null) {
            listener.onSessionStateChanged(old, state, data);
        }
    }
}
