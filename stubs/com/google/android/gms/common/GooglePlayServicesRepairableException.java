package com.google.android.gms.common;

/** Stand-in for Google Play services' basement exception (not served): the services need repair. */
public class GooglePlayServicesRepairableException extends Exception {
    public final int connectionStatusCode;

    public GooglePlayServicesRepairableException(int connectionStatusCode, String message) {
        super(message);
        this.connectionStatusCode = connectionStatusCode;
    }
}
