/*
 * build() returns the builder's live object; the framework's build() makes a new one.
 */
package com.google.android.gms.cast.framework.media;

/** Stand-in for the Cast framework's CastMediaOptions (Google Play services, not served). */
public class CastMediaOptions {
    public NotificationOptions notificationOptions;
    public String expandedControllerActivityClassName;

    public static class Builder {
        private final CastMediaOptions options = new CastMediaOptions();

        public Builder setNotificationOptions(NotificationOptions notificationOptions) {
            options.notificationOptions = notificationOptions;
            return this;
        }

        public Builder setExpandedControllerActivityClassName(String className) {
            options.expandedControllerActivityClassName = className;
            return this;
        }

        public CastMediaOptions build() {
            return options;
        }
    }
}
