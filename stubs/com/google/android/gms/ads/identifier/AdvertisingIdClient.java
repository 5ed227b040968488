// Stand-in for Google Play services' advertising id client (com.google.android.gms.ads.identifier).
package com.google.android.gms.ads.identifier;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;

import java.io.IOException;
import java.util.UUID;

/**
 * Answers as the device GoogleApiAvailability describes, with Play services present: the device's
 * advertising id, made at random on the first request and kept in the device's settings, and
 * limit-ad-tracking off.
 */
public class AdvertisingIdClient {
    public static final class Info {
        private final String id;
        private final boolean limitAdTracking;

        public Info(String id, boolean limitAdTracking) {
            this.id = id;
            this.limitAdTracking = limitAdTracking;
        }

        public String getId() { return id; }
        public boolean isLimitAdTrackingEnabled() { return limitAdTracking; }
    }

    public static synchronized Info getAdvertisingIdInfo(Context context)
            throws IOException, GooglePlayServicesNotAvailableException, GooglePlayServicesRepairableException {
        SharedPreferences settings = context.getSharedPreferences("gms_adid_settings", Context.MODE_PRIVATE);
        String id = settings.getString("adid", null);
        if (id == null) {
            id = UUID.randomUUID().toString();
            settings.edit().putString("adid", id).commit();
        }
        return new Info(id, false);
    }
}
