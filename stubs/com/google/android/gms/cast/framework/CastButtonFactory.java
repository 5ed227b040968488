package com.google.android.gms.cast.framework;

import android.content.Context;
import android.support.v7.app.MediaRouteButton;

/** Stand-in for the Cast framework's CastButtonFactory (Google Play services, not served). */
public final class CastButtonFactory {
    private CastButtonFactory() {
    }

    /** Starts the framework, so that a device picked through the button starts a session. */
    public static void setUpMediaRouteButton(Context context, MediaRouteButton button) {
        CastContext.getSharedInstance(context);
    }
}
