package com.draratro.snei.np.android.sso.share.service;

import android.os.IBinder;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * Carries the response binder of a request to the SSO service app.
 */
public class SsoServiceResponse implements Parcelable {

    private final IBinder binder;

    public SsoServiceResponse(SsoResponseStub stub) {
        this.binder = stub;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeStrongBinder(binder);
    }
}
