/*
 * Base for work that TaskManager runs on its executor thread. TaskManager calls prepare, which
 * runs the subclass's checkNotDisposed, then execute, which marks the task started and calls run.
 * The outcome goes to onResult or onError, which first allow main-thread waits on the attached
 * future and then call processResult or processError. The helpers turn an AccountManager-style
 * result Bundle into exceptions that SsoFuture later maps back to AccountManager error types.
 */
package com.draratro.snei.np.android.sso.client.internal.task;

import android.accounts.AccountManager;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.app.Activity;
import android.os.Bundle;

import com.draratro.snei.np.android.sso.client.internal.AuthException;
import com.draratro.snei.np.android.sso.client.internal.delegate.state.SessionStateHolder;
import com.draratro.snei.np.android.sso.client.internal.util.SsoResultUtil;
import com.draratro.snei.np.android.sso.share.oauth.exception.PdrErrorException;
import com.draratro.snei.np.android.sso.share.oauth.exception.SsoServiceException;
import com.draratro.snei.np.android.sso.share.oauth.exception.SsoSessionException;

import java.io.IOException;

public abstract class SsoTask<V> {

    /**
     * Set by TaskManager.submit after the runner has been handed to the executor; onResult,
     * onError and CallbackTask read it.
     */
    private SsoFuture<V> future = null;
    private boolean started = false;

    protected void setFuture(SsoFuture<V> future) {
        this.future = future;
    }

    protected SsoFuture<V> getFuture() {
        return this.future;
    }

    protected void prepare(SessionStateHolder session) throws SsoServiceException {
        checkNotDisposed(session);
    }

    public final V execute(SessionStateHolder session)
            throws AuthenticatorException, OperationCanceledException,
            PdrErrorException, SsoServiceException, SsoSessionException, IOException {
        // Set before run, so isStarted is true even when run then fails.
        this.started = true;
        return run(session);
    }

    public V onResult(SessionStateHolder session, V result) {
        this.future.allowMainThread();
        return processResult(session, result);
    }

    public V onError(SessionStateHolder session, Exception e) {
        this.future.allowMainThread();
        return processError(session, e);
    }

    protected abstract V processResult(SessionStateHolder session, V result);

    protected abstract void checkNotDisposed(SessionStateHolder session)
            throws SsoServiceException;

    protected abstract V processError(SessionStateHolder session, Exception e);

    protected Bundle prepareBundle(AuthException authException, Activity activity) {
        Bundle bundle = SsoResultUtil.copyExtras(authException.getExtras());

        // When activity is null and the bundle holds an intent but no 9qz entry, a fixed int is
        // stored under 9qz; an existing 9qz entry is left as is.
        if (activity == null &&
                bundle.containsKey("intent") &&
                !bundle.containsKey("9qz")) {
            bundle.putInt("9qz", -2131755004);
        }

        return bundle;
    }

    protected void checkResultBundle(Bundle result)
            throws AuthenticatorException, OperationCanceledException, AuthException, IOException {
        if (result == null) {
            throw new OperationCanceledException("No bundle");
        }
        // A true boolean result means success, and nothing is thrown.
        if (result.getBoolean(AccountManager.KEY_BOOLEAN_RESULT)) {
            return;
        }

        // A missing error code reads as -1, so a bundle that neither reports success nor carries a
        // positive code throws AuthException with the whole bundle.
        int errorCode = result.getInt(AccountManager.KEY_ERROR_CODE, -1);
        if (errorCode <= 0) {
            throw new AuthException(result);
        }

        String message = result.getString(AccountManager.KEY_ERROR_MESSAGE);

        throwForError(errorCode, message);

    }

    /**
     * Every branch throws, and the type chosen decides what SsoFuture reports: a network error
     * gives IOException, an unsupported operation ends as AuthenticatorException, bad arguments
     * end as OperationCanceledException, and any other code gives AuthenticatorException.
     */
    protected void throwForError(int errorCode, String message)
            throws AuthenticatorException, OperationCanceledException, IOException {
        if (errorCode == AccountManager.ERROR_CODE_NETWORK_ERROR) {
            throw new IOException(message);

        } else if (errorCode == AccountManager.ERROR_CODE_UNSUPPORTED_OPERATION) {
            throw new UnsupportedOperationException(message);

        } else if (errorCode == AccountManager.ERROR_CODE_INVALID_RESPONSE) {
            throw new AuthenticatorException(message);

        } else if (errorCode == AccountManager.ERROR_CODE_BAD_ARGUMENTS) {
            throw new IllegalArgumentException(message);

        } else {
            throw new AuthenticatorException(message);
        }
    }

    protected abstract V run(SessionStateHolder session)
            throws AuthenticatorException, OperationCanceledException,
            PdrErrorException, SsoServiceException, SsoSessionException, IOException;

    public boolean isStarted() {
        return this.started;
    }

}
