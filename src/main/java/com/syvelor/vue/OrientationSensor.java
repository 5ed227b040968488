/*
 * Turns the raw degree readings of an OrientationEventListener into one of four display rotations
 * and calls the listener only when that rotation changes. mLastRotation starts at -1, so the first
 * known reading always reports. enable starts listening only where the sensor can detect
 * orientation; otherwise, as with enable(false), it stops listening.
 */
package com.syvelor.vue;

import android.app.Activity;
import android.content.res.Configuration;
import android.hardware.SensorManager;
import android.view.OrientationEventListener;
import android.view.Surface;

/**
 * Reports the device's orientation to its listener as it turns: landscape or portrait, the
 * nearest display rotation, and whether it is upside down (rotation 180 or 270).
 */
public class OrientationSensor {

    public interface OrientationListener {
        void orientationChanged(int orientation, int rotation, Boolean isUpsideDown);
    }

    private final OrientationEventListener mEventListener;
    private int mLastRotation = -1;

    public OrientationSensor(Activity activity, final OrientationListener listener) {
        mEventListener = new OrientationEventListener(activity, SensorManager.SENSOR_DELAY_NORMAL) {
            @Override
            public void onOrientationChanged(int degrees) {
                // An unknown reading is ignored and leaves the last rotation in place, so no
                // change is reported.
                if (degrees == ORIENTATION_UNKNOWN) {
                    return;
                }
                // 0 degrees is the natural position; the display turns against the device.
                int rotation;
                // Readings fall into 90-degree sectors centred on 0, 90, 180 and 270. For example,
                // 100 degrees lies in [45, 135) and maps to ROTATION_270, while 350 wraps to
                // ROTATION_0.
                if (degrees >= 315 || degrees < 45) {
                    rotation = Surface.ROTATION_0;
                } else if (degrees < 135) {
                    rotation = Surface.ROTATION_270;
                } else if (degrees < 225) {
                    rotation = Surface.ROTATION_180;
                } else {
                    rotation = Surface.ROTATION_90;
                }
                if (rotation == mLastRotation) {
                    return;
                }
                mLastRotation = rotation;
                // Only rotations 90 and 270 count as landscape, and upside down holds for 180 and
                // 270. A reading of 100 degrees therefore reports landscape, ROTATION_270 and
                // upside down.
                int orientation = rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270
                        ? Configuration.ORIENTATION_LANDSCAPE : Configuration.ORIENTATION_PORTRAIT;
                listener.orientationChanged(orientation, rotation,
                        rotation == Surface.ROTATION_180 || rotation == Surface.ROTATION_270);
            }
        };
    }

    public void enable(boolean enable) {
        if (enable && mEventListener.canDetectOrientation()) {
            mEventListener.enable();
        } else {
            mEventListener.disable();
        }
    }
}
