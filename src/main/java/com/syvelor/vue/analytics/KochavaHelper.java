package com.syvelor.vue.analytics;

import android.content.Context;

import com.kochava.base.Tracker;

import org.json.JSONObject;

public final class KochavaHelper {

    /**
     * Initialize the tracker upon startup
     * @param appContext    Application context.
     * @param appGuid       App Guid.
     */
    public static void init(final Context appContext,
                            final String appGuid) {
        // The application context is used so the tracker does not hold on to the caller's
        // activity.
        final Tracker.Configuration configuration =
                new Tracker.Configuration(appContext.getApplicationContext())

                        // Configure your tracker with app GUID:
                        .setAppGuid(appGuid);

        Tracker.configure(configuration);
    }

    /**
     * eventInfo must be non-null. It is sent as its JSON string form.
     */
    public static void sendEventToKochava(final String eventName, final JSONObject eventInfo) {
        Tracker.sendEvent(eventName, eventInfo.toString());
    }
}
