/*
 * SsoTask that, after its result or error has been processed, posts the caller's
 * AccountManagerCallback to a Handler together with the task's future. The base onResult and
 * onError have already allowed main-thread access on the future, so a callback running on the main
 * thread can call getResult.
 */
package com.draratro.snei.np.android.sso.client.internal.task;

import android.accounts.AccountManagerCallback;
import android.os.Handler;

import com.draratro.snei.np.android.sso.client.internal.delegate.state.SessionStateHolder;

public abstract class CallbackTask<V> extends SsoTask<V> {

    private final AccountManagerCallback<V> callback;
    private final Handler handler;

    public CallbackTask(AccountManagerCallback<V> callback, Handler handler) {
        this.callback = callback;
        this.handler = handler;
    }

    @Override
    public V onError(SessionStateHolder session, Exception e) {
        try {
            return super.onError(session, e);
        } finally {
            // In a finally block, so the callback is posted even when processError rethrows.
            notifyCallback();
        }
    }

    @Override
    public V onResult(SessionStateHolder session, V value) {
        try {
            return super.onResult(session, value);
        } finally {
            notifyCallback();
        }
    }

    public void notifyCallback() {
        // A non-null callback needs a non-null handler; BaseDelegate.resolveHandler supplies the
        // main-thread one when the caller passes none.
        if (callback != null) {
            handler.post(new Runnable() {

                @Override
                public void run() {
                    callback.run(getFuture());
                }
            });
        }
    }

}
