package com.google.android.gms.cast.framework;

/** Stand-in for the Cast framework's Session (Google Play services, not served). */
public abstract class Session {
    private final String sessionId;
    boolean connected;

    Session(String sessionId) {
        this.sessionId = sessionId;
    }

    public boolean isConnected() {
        return connected;
    }

    public String getSessionId() {
        return sessionId;
    }
}
