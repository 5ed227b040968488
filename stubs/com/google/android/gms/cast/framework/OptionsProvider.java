package com.google.android.gms.cast.framework;

import android.content.Context;

import java.util.List;

/** Stand-in for the Cast framework's OptionsProvider (Google Play services, not served). */
public interface OptionsProvider {
    CastOptions getCastOptions(Context context);

    List<SessionProvider> getAdditionalSessionProviders(Context context);
}
