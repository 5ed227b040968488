/*
 * Signs the user out through the SSO client and ends with the Boolean that the client's future
 * returns, or with the exception it throws. invoke starts the call with this object as the
 * callback, and run receives the outcome.
 */
package com.syvelor.vue.auth.session;

import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.app.Activity;

import com.syvelor.vue.auth.AuthEnvironment;
import com.syvelor.vue.auth.SsoExecutor;
import com.draratro.snei.np.android.sso.client.SsoClient;
import com.draratro.snei.np.android.sso.client.SsoException;

public class SignOutExecutor extends SsoExecutor<Boolean, Boolean>
        implements AccountManagerCallback<Boolean> {

    private AuthEnvironment mEnvironment;

    public SignOutExecutor(Activity activity,
                           AuthEnvironment environment) {
        // environment is dereferenced here, so it must be non-null.
        super(activity, environment.npEnvironment);

        mEnvironment = environment;
    }

    @Override
    protected AccountManagerFuture<Boolean> invoke(SsoClient client)
            throws SsoException {
        return client.signOut(getActivity(),
                mEnvironment.getClientId(),
                mEnvironment.redirectUri,
                this,
                null);
    }

    @Override
    public void run(AccountManagerFuture<Boolean> result) {
        // Starts false until getResult returns a value.
        boolean success = false;
        try {
            // A null result throws when unboxed into the boolean, so it is caught below like any
            // other failure.
            success = result.getResult();
        } catch (Exception e) {
            onExecutorEnd(e);
            // Returning here keeps the executor from ending a second time with success.
            return;
        }
        onExecutorEnd(success);
    }
}
