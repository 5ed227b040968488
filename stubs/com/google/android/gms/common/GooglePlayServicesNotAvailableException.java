package com.google.android.gms.common;

/** Stand-in for Google Play services' basement exception (not served): the services are missing. */
public class GooglePlayServicesNotAvailableException extends Exception {
    public final int errorCode;

    public GooglePlayServicesNotAvailableException(int errorCode) {
        this.errorCode = errorCode;
    }
}
