package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

/** Stand-in for Google Analytics hit builders (play-services analytics, not served): a hit is a map of its fields. */
public class HitBuilders {

    public static class HitBuilder<T extends HitBuilder<T>> {
        /**
         * Keys here lack the leading & the real builders use, so a hit type is t, not &t.
         */
        protected final Map<String, String> fields = new HashMap<>();

        @SuppressWarnings("unchecked")
        protected T set(String key, String value) {
            fields.put(key, value);
            return (T) this;
        }

        public T setCustomDimension(int index, String value) {
            return set("cd" + index, value);
        }

        public Map<String, String> build() {
            return new HashMap<>(fields);
        }
    }

    public static class EventBuilder extends HitBuilder<EventBuilder> {
        public EventBuilder() {
            set("t", "event");
        }

        public EventBuilder setCategory(String category) {
            return set("ec", category);
        }

        public EventBuilder setAction(String action) {
            return set("ea", action);
        }

        public EventBuilder setLabel(String label) {
            return set("el", label);
        }

        public EventBuilder setValue(long value) {
            return set("ev", Long.toString(value));
        }
    }

    public static class ExceptionBuilder extends HitBuilder<ExceptionBuilder> {
        public ExceptionBuilder() {
            set("t", "exception");
        }

        public ExceptionBuilder setDescription(String description) {
            return set("exd", description);
        }

        public ExceptionBuilder setFatal(boolean fatal) {
            return set("exf", fatal ? "1" : "0");
        }
    }
}
