/*
 * Base for tasks that talk to the SSO service. Each task builds its own ServiceCallHelper, and so
 * its own ServiceSession, from the given context and target intent, and subclasses reach it
 * through getHelper() while running. Whether the task ends in a result or an error, CallbackTask
 * handles the outcome first and the session is then closed, so a bound service connection does not
 * outlive the task.
 */
package com.draratro.snei.np.android.sso.client.internal.service;

import android.accounts.AccountManagerCallback;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;

import com.draratro.snei.np.android.sso.client.internal.delegate.state.SessionStateHolder;
import com.draratro.snei.np.android.sso.client.internal.task.CallbackTask;
import com.draratro.snei.np.android.sso.share.log.Log2;

import java.io.IOException;

/**
 * Base task that calls the SSO service through a {@link ServiceCallHelper}.
 *
 * @param <V> the result value type.
 */
public abstract class ServiceCallTask<V> extends CallbackTask<V> {

    private static final String LOG = ServiceCallTask.class.getSimpleName();

    /**
     * One helper per task; its session is closed in onResult and onError, so it is not meant for
     * use after the task ends.
     */
    private final ServiceCallHelper helper;

    public ServiceCallTask(final Context context, final Intent targetIntent,
                                        final AccountManagerCallback<V> callback, final Handler handler) {
        super(callback, handler);
        this.helper = new ServiceCallHelper(context, targetIntent);
    }

    /**
     * @return {@link ServiceCallHelper}
     */
    public ServiceCallHelper getHelper() {
        return this.helper;
    }
    @Override
    public V onError(final SessionStateHolder stateHolder, final Exception ex) {
        Log2.d(LOG, "postExecute", ex);
        // Closing in finally unbinds the service even when the superclass handler throws; onResult
        // below does the same.
        try {
            return super.onError(stateHolder, ex);
        } finally {
            this.helper.getSession().close();
        }
    }

    @Override
    public V onResult(final SessionStateHolder stateHolder, final V result) {
        Log2.d(LOG, "postExecute");
        try {
            return super.onResult(stateHolder, result);
        } finally {
            this.helper.getSession().close();
        }
    }

    @Override
    protected void throwForError(final int code, final String message) throws AuthenticatorException,
            OperationCanceledException, IOException {
        // Error code 4 becomes OperationCanceledException; every other code is left to
        // CallbackTask.
        switch (code) {
            case 4:
                throw new OperationCanceledException();
            default:
                super.throwForError(code, message);
                break;
        }
    }
}
