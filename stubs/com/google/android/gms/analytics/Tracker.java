package com.google.android.gms.analytics;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/** Stand-in for a Google Analytics tracker (play-services analytics, not served): keeps the hits it is sent. */
public class Tracker {
    /** Every hit sent through any tracker, in order. */
    public static final List<Map<String, String>> hits = new CopyOnWriteArrayList<>();
    public final String trackingId;

    Tracker(String trackingId) {
        this.trackingId = trackingId;
    }

    public void send(Map<String, String> hit) {
        hits.add(hit);
    }
}
