package com.google.android.gms.cast;

/** Stand-in for Google Play services' Cast API (not served): the custom-namespace message callback. */
public final class Cast {
    private Cast() {
    }

    public interface MessageReceivedCallback {
        void onMessageReceived(CastDevice castDevice, String namespace, String message);
    }
}
