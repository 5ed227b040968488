/*
 * Contract for each SSO client delegate: asynchronous authenticate and checkAccount calls that
 * return AccountManager-style futures with an optional callback and handler, session refresh after
 * a token change, disposal, and reporting its SsoType.
 */
package com.draratro.snei.np.android.sso.client.internal.delegate;

import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;

import com.draratro.snei.np.android.sso.client.SsoException;
import com.draratro.snei.np.android.sso.client.SsoType;

public interface SsoDelegate {

    AccountManagerFuture<Bundle> authenticate(
            Activity activity,
            String clientId,
            String scope,
            String redirectUri,
            String serviceEntity,
            Bundle options,
            AccountManagerCallback<Bundle> callback,
            Handler handler,
            boolean usePrompt) throws SsoException;

    AccountManagerFuture<Boolean> checkAccount(
            Activity activity,
            String clientId,
            String redirectUri,
            final AccountManagerCallback<Boolean> callback,
            Handler handler) throws SsoException;

    /**
     * Refresh state of a session because PD:R token was changed.
     * @return false if caller may ignore and discard method, otherwise true.
     */
    public boolean refreshSession(String newToken);

    /**
     * BaseDelegate implements this so that only the first call acts: it sets Disposed, stops
     * lifecycle watching and cancels queued tasks.
     */
    public void dispose();

    public SsoType getConfig();

}
