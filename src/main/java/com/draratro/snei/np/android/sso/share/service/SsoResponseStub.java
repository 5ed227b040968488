package com.draratro.snei.np.android.sso.share.service;

import android.os.Binder;
import android.os.Bundle;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Binder through which the SSO service app answers a request: one transaction carrying the
 * request info and the result.
 */
public abstract class SsoResponseStub extends Binder {

    static final String DESCRIPTOR = "com.draratro.snei.np.android.sso.share.service.SsoResponse";

    public abstract void onResponse(Bundle info, Bundle result);

    @Override
    protected boolean onTransact(int code, Parcel data, Parcel reply, int flags)
            throws RemoteException {
        if (code != FIRST_CALL_TRANSACTION) {
            return super.onTransact(code, data, reply, flags);
        }
        data.enforceInterface(DESCRIPTOR);
        ClassLoader loader = getClass().getClassLoader();
        onResponse(data.readBundle(loader), data.readBundle(loader));
        if (reply != null) {
            reply.writeNoException();
        }
        return true;
    }
}
