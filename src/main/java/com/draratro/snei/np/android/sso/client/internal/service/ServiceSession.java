/*
 * Turns the asynchronous SSO service into blocking calls. invoke binds the service on first use
 * and sends a request that carries a response callback pointing back to this object. It then waits
 * on a shared lock until onResponse delivers a result or the connection drops.
 * startServiceActivity passes the same callback to an activity and waits for onResponse alone. The
 * ServiceConnection callbacks and onResponse change the shared fields under that lock and call
 * notifyAll, which wakes the waiting thread. close cancels an outstanding request, unbinds and
 * forgets the service, so the next invoke binds again.
 */
package com.draratro.snei.np.android.sso.client.internal.service;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Pair;

import com.draratro.snei.np.android.sso.share.oauth.exception.SsoServiceException;
import com.draratro.snei.np.android.sso.share.log.Log2;
import com.draratro.snei.np.android.sso.share.service.SsoServiceInterface;
import com.draratro.snei.np.android.sso.share.service.SsoServiceResponse;
import com.draratro.snei.np.android.sso.share.service.SsoResponseStub;

/**
 * Service Call Session in SSO Client APK. This class manages service binding and unbinding.
 */
public class ServiceSession extends SsoResponseStub implements ServiceConnection {

    private final Context context;
    private final Intent intent;
    /**
     * Guards every mutable field below; the blocking calls wait on this monitor and the callbacks
     * notify it.
     */
    private final Object lock;

    /**
     * Set by onServiceConnected and reset by onServiceDisconnected and close; while it is
     * non-null, invoke reuses it without binding.
     */
    private SsoServiceInterface service = null;
    /**
     * The info and result bundles from the last onResponse; read only after hasResponse() is true.
     */
    private Pair<Bundle, Bundle> pendingResult = null;
    /**
     * Copy of the bundle the service returned for the request still waiting for its answer; close
     * passes it to the service's cancel.
     */
    private Bundle pendingResponse = null;

    /**
     * Wake-up flag set by both connection callbacks; waiters clear it first, so it marks a
     * connection event that happened after that point.
     */
    private boolean serviceConnected = false;
    /**
     * True between a successful bindService and close, so unbindService is only called for an
     * active binding.
     */
    private boolean bound = false;
    private boolean responseReceived = false;

    private Pair<Bundle, Bundle> getPendingResponse() {
        return this.pendingResult;
    }

    private void setResponse(final Pair<Bundle, Bundle> pendingResult) {
        this.pendingResult = pendingResult;
        this.responseReceived = true;
    }

    private void clearResponse() {
        this.pendingResult = null;
        this.responseReceived = false;
    }

    private boolean hasResponse() {
        return this.responseReceived;
    }

    protected Intent getIntent() {
        return this.intent;
    }

    public ServiceSession(final Context context, final Intent intent) {
        this.context = context;
        this.intent = intent;
        this.lock = new Object();
    }

    /**
     * Communicate with the service, get the result from the service.<br>
     * Note that this method blocks the current thread.
     * @param options the request options.
     * @return A Bundle object containing the result and info of the request.
     * @throws SsoServiceException
     */
    public Bundle invoke(final Bundle options) throws SsoServiceException {
        try {
            // Reads the field once; the bind below runs only when no service is held yet.
            SsoServiceInterface service = this.service;
            Log2.debug("SsoServiceSession", "[%08X] invoke:1", this.hashCode());
            if (service == null) {
                synchronized (this.lock) {
                    this.serviceConnected = false;
                    if (!this.context.bindService(this.getIntent(), ServiceSession.this, Context.BIND_AUTO_CREATE)) {
                        throw new SsoServiceException(-2146369535, "bindService");
                    }
                    this.bound = true;
                    // The loop guards against spurious wakeups. Either connection callback ends
                    // it, and wait releases the lock so those callbacks can take it.
                    while (!this.serviceConnected) {
                        this.lock.wait();
                    }
                    // Still null if the connected component did not match the intent's component
                    // or the service disconnected, which leads to the null service error below.
                    service = this.service;
                    this.serviceConnected = false;
                }
            }
            if (service == null) {
                throw new SsoServiceException(-2146369535, "null service");
            } else {
                Log2.debug("SsoServiceSession", "[%08X] invoke:2", this.hashCode());
                final Bundle request = new Bundle(options);
                // Through this callback, which wraps this session, the service later calls
                // onResponse.
                request.putParcelable("TnA", new SsoServiceResponse(this));

                Pair<Bundle, Bundle> result = null;
                synchronized (this.lock) {
                    // Both flags are reset before the call, so only a disconnect or a response
                    // arriving from here on ends the wait below.
                    this.serviceConnected = false;

                    this.pendingResponse = null;
                    this.clearResponse();

                    try {
                        // The immediate reply only acknowledges the request; the real result comes
                        // later through onResponse. A reply whose M8j value is missing or 0 counts
                        // as a failure, using its 9qz code when present.
                        final Bundle bundle = service.invoke(request);
                        if (bundle == null) {
                            throw new SsoServiceException(-2146369534);
                        } else {
                            if (bundle.getInt("M8j", 0) == 0) {
                                throw new SsoServiceException(bundle.getInt("9qz",
                                        -2146369534), "no request id returned");
                            } else {
                                // Kept so that close can cancel this request while this thread is
                                // still waiting.
                                this.pendingResponse = new Bundle(bundle);
                            }
                        }
                    } catch (final RemoteException ex) {
                        throw new SsoServiceException(-2146369533, "invoke", ex);
                    }
                    // Ends on a response or on a disconnect. After a disconnect no response was
                    // stored, so result is null and the null response error is thrown.
                    while (!(this.serviceConnected || this.hasResponse())) {
                        this.lock.wait();
                    }
                    // Cleared so that a later close does not cancel a request that is no longer
                    // waiting.
                    this.pendingResponse = null;
                    result = this.getPendingResponse();
                }
                Log2.debug("SsoServiceSession", "[%08X] invoke:3", this.hashCode());
                if (result == null) {
                    throw new SsoServiceException(-2146369532, "null response");
                } else {
                    if (result.second == null) {
                        throw new SsoServiceException(-2146369532, "null response bundle");
                    } else {
                        return result.second;
                    }
                }
            }
        } catch (final InterruptedException ex) {
            // An interruption while waiting is reported as a service exception that keeps the
            // InterruptedException as its cause.
            throw new SsoServiceException(-2146500607, "interrupted", ex);
        }

    }

    /**
     * Starts the service activity and blocks until it responds.
     *
     * @param activity targetActivity
     * @throws SsoServiceException
     */
    public Bundle startServiceActivity(final Activity activity, final Intent intent) throws SsoServiceException {
        try {
            Log2.debug("SsoServiceSession", "[%08X] startServiceActivity:1", this.hashCode());
            // Null arguments throw IllegalArgumentException directly; only InterruptedException is
            // converted below.
            if (activity == null) {
                throw new IllegalArgumentException();
            }
            if (intent == null) {
                throw new IllegalArgumentException();
            }
            Log2.debug("SsoServiceSession", "[%08X] startServiceActivity:2", this.hashCode());
            Pair<Bundle, Bundle> result = null;
            synchronized (this.lock) {
                // Drops any earlier response, so the wait below only ends on the answer to this
                // activity.
                this.clearResponse();

                // The caller's intent itself gets the callback extra before it is started.
                intent.putExtra("TnA", new SsoServiceResponse(this));
                try {
                    activity.startActivity(intent);
                } catch (final ActivityNotFoundException ex) {
                    throw new SsoServiceException(-2146369531, "start activity", ex);
                }

                // Unlike in invoke, a service disconnect does not end this wait; only onResponse
                // does.
                while (!this.hasResponse()) {
                    this.lock.wait();
                }
                result = this.getPendingResponse();
            }
            Log2.debug("SsoServiceSession", "[%08X] startServiceActivity:3", this.hashCode());
            if (result == null) {
                throw new SsoServiceException(-2146369532, "null response activity result");
            } else {
                // The result bundle is returned as delivered, without a null check.
                return result.second;
            }
        } catch (final InterruptedException ex) {
            throw new SsoServiceException(-2146500607, "interrupted", ex);
        }
    }

    /**
     * Close method of {@link ServiceSession#invoke(Bundle)} and {@link ServiceSession#startServiceActivity(Activity, Intent)}.
     */
    public void close() {
        Log2.debug("SsoServiceSession", "[%08X] close", this.hashCode());
        synchronized (this.lock) {
            // Unbinds whenever a bind succeeded. An outstanding call is cancelled first. A
            // RemoteException from cancel is ignored, so unbinding still happens.
            if (this.service != null) {
                if (this.pendingResponse != null) {
                    try {
                        Log2.debug("SsoServiceSession", "[%08X] close: Cancel incompleted service call.", this.hashCode());
                        this.service.cancel(this.pendingResponse);
                    } catch (final RemoteException ex) {
                        // NOP
                    } finally {
                        this.pendingResponse = null;
                    }
                }

            }
            // unbindService runs only for a live binding, so a second close does not unbind again.
            if (this.bound) {
                this.context.unbindService(ServiceSession.this);
                this.bound = false;
            }
            // Dropping the proxy makes the next invoke bind again.
            this.service = null;
        }
    }

    @Override
    public void onResponse(final Bundle info, final Bundle result) {
        Log2.debug("SsoServiceSession", "[%08X] onResponse", this.hashCode());
        synchronized (this.lock) {
            // Both bundles are stored as one pair, and notifyAll wakes whichever of invoke or
            // startServiceActivity is waiting.
            this.setResponse(new Pair<Bundle, Bundle>(info, result));
            this.lock.notifyAll();
        }
    }

    /**
     * Notify when the service connection is created. This method is called on main thread.
     * {@link ServiceConnection#onServiceConnected(ComponentName, IBinder)}.
     */
    @Override
    public void onServiceConnected(final ComponentName name, final IBinder service) {
        Log2.debug("SsoServiceSession", "[%08X] onServiceConnected", this.hashCode());
        synchronized (this.lock) {
            // Only a connection for the component named in the session's intent is kept. Any other
            // component still wakes the waiter, which then fails with null service.
            if (this.getIntent().getComponent().equals(name)) {
                this.service = SsoServiceInterface.SsoServiceStub.asInterface(service);
            }
            this.serviceConnected = true;
            this.lock.notifyAll();
        }
    }

    /**
     * Notify when the service connection is lost. This method is called on main thread.
     * {@link ServiceConnection#onServiceDisconnected(ComponentName)}
     */
    @Override
    public void onServiceDisconnected(final ComponentName name) {
        Log2.debug("SsoServiceSession", "[%08X] onServiceDisconnected", this.hashCode());
        synchronized (this.lock) {
            this.service = null;
            // Counts as a connection event, so a waiting invoke stops waiting instead of blocking
            // forever.
            this.serviceConnected = true;
            this.lock.notifyAll();
        }
    }
}
