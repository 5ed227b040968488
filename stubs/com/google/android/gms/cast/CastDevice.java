package com.google.android.gms.cast;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for a Cast receiver device (Google Play services' Cast API, not served): the receiver
 * apps it can launch, by application id, each getting what a sender sends it.
 */
public class CastDevice {
    public final String friendlyName;
    public final Map<String, Cast.MessageReceivedCallback> apps = new HashMap<>();
    /** How long launching a receiver app takes, in milliseconds. */
    public long launchMillis;

    public CastDevice(String friendlyName) {
        this.friendlyName = friendlyName;
    }
}
