/*
 * Hand-written Binder interface with two calls, invoke and cancel, each of which sends one request
 * Bundle under the interface descriptor. A client gets an implementation from asInterface: in the
 * same process this is the stub itself, and in another process it is a Proxy that writes the token
 * and Bundle into a Parcel and transacts. On the service side, SsoServiceStub.onTransact checks
 * the token, reads the Bundle and dispatches by transaction code. It then writes back no exception
 * plus a result Bundle, which is null for cancel. Proxy and stub must agree on the codes, the
 * descriptor and the order of writes.
 */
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
    /**
     * Codes are offsets from FIRST_CALL_TRANSACTION, and both sides compare against these values,
     * so both must use the same ones.
     */
    int TRANSACTION_INVOKE = IBinder.FIRST_CALL_TRANSACTION;
    int TRANSACTION_CANCEL = IBinder.FIRST_CALL_TRANSACTION + 1;

    Bundle invoke(Bundle request) throws RemoteException;

    void cancel(Bundle request) throws RemoteException;

    abstract class SsoServiceStub extends Binder implements SsoServiceInterface {

        public SsoServiceStub() {
            // Registering this object under DESCRIPTOR lets queryLocalInterface return it to
            // in-process callers, so asInterface skips the Proxy.
            attachInterface(this, DESCRIPTOR);
        }

        /** The local implementation, or a proxy that calls the remote one. */
        public static SsoServiceInterface asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface local = binder.queryLocalInterface(DESCRIPTOR);
            // A binder from the same process gives back the stub; one from another process has no
            // local interface and is wrapped in a Proxy.
            if (local instanceof SsoServiceInterface) {
                return (SsoServiceInterface) local;
            }
            return new Proxy(binder);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        /** Unpacks a Proxy's call and hands it to invoke or cancel. */
        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // Other codes, including system ones such as INTERFACE_TRANSACTION, go to Binder's
            // default handling.
            if (code != TRANSACTION_INVOKE && code != TRANSACTION_CANCEL) {
                return super.onTransact(code, data, reply, flags);
            }
            // enforceInterface throws SecurityException when the caller wrote a different
            // descriptor, before any Bundle is read.
            data.enforceInterface(DESCRIPTOR);
            Bundle request = data.readBundle(getClass().getClassLoader());
            Bundle result = null;
            if (code == TRANSACTION_INVOKE) {
                result = invoke(request);
            } else {
                cancel(request);
            }
            // A cancel still writes a null Bundle, so the Proxy reads the same reply layout for
            // both codes.
            reply.writeNoException();
            reply.writeBundle(result);
            return true;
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
                // Flags 0 make the call synchronous, so transact blocks until the stub has written
                // its reply.
                remote.transact(code, data, reply, 0);
                // readException rethrows any exception the remote side wrote into the reply,
                // before the result Bundle is read.
                reply.readException();
                return reply.readBundle(getClass().getClassLoader());
            } finally {
                // Both parcels return to the pool on every path, including a thrown
                // RemoteException.
                reply.recycle();
                data.recycle();
            }
        }
    }
}
