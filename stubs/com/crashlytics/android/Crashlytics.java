package com.crashlytics.android;

import com.crashlytics.android.core.CrashlyticsCore;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import io.fabric.sdk.android.Kit;

/** Stand-in for Crashlytics (crash-reporting SDK, not served): keeps the crash keys the app sets. */
public class Crashlytics extends Kit {
    public static final Map<String, Object> keys = new ConcurrentHashMap<>();
    public final CrashlyticsCore core;

    Crashlytics(CrashlyticsCore core) {
        this.core = core;
    }

    /**
     * Keys only go into the static map and never into crash reports as in Crashlytics, and a null
     * value becomes "null".
     */
    public static void setString(String key, String value) {
        keys.put(key, String.valueOf(value));
    }

    public static void setLong(String key, long value) {
        keys.put(key, value);
    }

    public static void setBool(String key, boolean value) {
        keys.put(key, value);
    }

    public static class Builder {
        private CrashlyticsCore core;

        public Builder core(CrashlyticsCore core) {
            this.core = core;
            return this;
        }

        public Crashlytics build() {
            return new Crashlytics(core);
        }
    }
}
