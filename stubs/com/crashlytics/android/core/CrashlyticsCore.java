package com.crashlytics.android.core;

import io.fabric.sdk.android.Kit;

/** Stand-in for the Crashlytics core kit (crash-reporting SDK, not served). */
public class CrashlyticsCore extends Kit {
    public final boolean disabled;

    CrashlyticsCore(boolean disabled) {
        this.disabled = disabled;
    }

    public static class Builder {
        private boolean disabled;

        /**
         * Only stored; the real kit then stops crash reporting.
         */
        public Builder disabled(boolean disabled) {
            this.disabled = disabled;
            return this;
        }

        public CrashlyticsCore build() {
            return new CrashlyticsCore(disabled);
        }
    }
}
