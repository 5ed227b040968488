package com.kochava.base;

import android.content.Context;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Stand-in for the Kochava attribution tracker (not served): keeps its configuration and the events sent to it. */
public final class Tracker {
    public static volatile Configuration configuration;
    /** Each sent event as {name, JSON info}. */
    public static final List<String[]> events = new CopyOnWriteArrayList<>();

    private Tracker() {
    }

    public static void configure(Configuration config) {
        configuration = config;
    }

    public static void sendEvent(String name, String info) {
        events.add(new String[] {name, info});
    }

    public static class Configuration {
        public final Context context;
        public String appGuid;

        public Configuration(Context context) {
            this.context = context;
        }

        public Configuration setAppGuid(String appGuid) {
            this.appGuid = appGuid;
            return this;
        }
    }
}
