package com.draratro.snei.np.android.sso.share.service;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Binder interface of the SSO service app: invoke starts a request, whose answer comes back later
 * through the SsoServiceResponse in the request; cancel drops an outstanding one.
 */
public interface SsoServiceInterface extends IInterface {

    String DESCRIPTOR = "com.draratro.snei.np.android.sso.share.service.SsoServiceInterface";
    int TRANSACTION_INVOKE = IBinder.FIRST_CALL_TRANSACTION;
    int TRANSACTION_CANCEL = IBinder.FIRST_CALL_TRANSACTION + 1;

    Bundle invoke(Bundle request) throws RemoteException;

    void cancel(Bundle request) throws RemoteException;

    abstract class SsoServiceStub extends Binder implements SsoServiceInterface {

        /** The local implementation, or a proxy that calls the remote one. */
        public static SsoServiceInterface asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface local = binder.queryLocalInterface(DESCRIPTOR);
            if (local instanceof SsoServiceInterface) {
                return (SsoServiceInterface) local;
            }
            return new Proxy(binder);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }

    final class Proxy implements SsoServiceInterface {
        private final IBinder remote;

        Proxy(IBinder remote) {
            this.remote = remote;
        }

        @Override
        public IBinder asBinder() {
            return remote;
        }

        @Override
        public Bundle invoke(Bundle request) throws RemoteException {
            return call(TRANSACTION_INVOKE, request);
        }

        @Override
        public void cancel(Bundle request) throws RemoteException {
            call(TRANSACTION_CANCEL, request);
        }

        private Bundle call(int code, Bundle request) throws RemoteException {
            Parcel data = Parcel.obtain();
            Parcel reply = Parcel.obtain();
            try {
                data.writeInterfaceToken(DESCRIPTOR);
                data.writeBundle(request);
                remote.transact(code, data, reply, 0);
                reply.readException();
                return reply.readBundle(getClass().getClassLoader());
            } finally {
                reply.recycle();
                data.recycle();
            }
        }
    }
}
