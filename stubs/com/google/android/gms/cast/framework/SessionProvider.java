package com.google.android.gms.cast.framework;

/** Stand-in for the Cast framework's SessionProvider (Google Play services, not served): a type only. */
public abstract class SessionProvider {
}
