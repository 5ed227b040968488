/*
 * build() returns the builder's live object; the framework's makes new ones.
 */
package com.google.android.gms.cast.framework.media;

/** Stand-in for the Cast framework's NotificationOptions (Google Play services, not served). */
public class NotificationOptions {
    public String targetActivityClassName;
    public int forward30DrawableResId;

    public static class Builder {
        private final NotificationOptions options = new NotificationOptions();

        public Builder setTargetActivityClassName(String className) {
            options.targetActivityClassName = className;
            return this;
        }

        public Builder setForward30DrawableResId(int resId) {
            options.forward30DrawableResId = resId;
            return this;
        }

        public NotificationOptions build() {
            return options;
        }
    }
}
