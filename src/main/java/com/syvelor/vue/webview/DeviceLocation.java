package com.syvelor.vue.webview;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import com.syvelor.vue.webview.bridge.LocationHandler;

import java.util.ArrayList;
import java.util.List;

/**
 * Answers the page's location requests from the device's network location: a request gets the
 * next fix, the persistent listener every fix after it, at most once a minute. Without the
 * location permission or with the provider off, the listener is told the lookup failed.
 */
public class DeviceLocation implements LocationHandler.LocationRequestHandler {
    private static final long UPDATE_MILLIS = 60 * 1000;
    private final LocationManager mManager;
    private final List<android.location.LocationListener> mUpdates = new ArrayList<>();

    public DeviceLocation(Context context) {
        mManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    @Override
    public LocationHandler.LocationListener getLocation(final LocationHandler.LocationListener listener) {
        final android.location.LocationListener fixes = new android.location.LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                listener.provideLocation((float) location.getLatitude(), (float) location.getLongitude(), (int) location.getAccuracy());
            }

            @Override
            public void onStatusChanged(String provider, int status, Bundle extras) {
            }

            @Override
            public void onProviderEnabled(String provider) {
            }

            @Override
            public void onProviderDisabled(String provider) {
            }
        };
        try {
            if (!mManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                listener.provideLocationFailure();
            } else if (listener.isPersistent()) {
                mManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, UPDATE_MILLIS, 0, fixes, Looper.getMainLooper());
                mUpdates.add(fixes);
            } else {
                mManager.requestSingleUpdate(LocationManager.NETWORK_PROVIDER, fixes, Looper.getMainLooper());
            }
        } catch (SecurityException e) {
            listener.provideLocationFailure();
        }
        return listener;
    }

    /** Ends the persistent updates. */
    public void stop() {
        for (android.location.LocationListener fixes : mUpdates) {
            mManager.removeUpdates(fixes);
        }
        mUpdates.clear();
    }
}
