package com.draratro.snei.np.android.sso.client;

import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.draratro.snei.np.android.sso.client.internal.delegate.DelegateSelector;
import com.draratro.snei.np.android.sso.client.internal.delegate.SessionListener;
import com.draratro.snei.np.android.sso.client.internal.delegate.SessionState;
import com.draratro.snei.np.android.sso.client.internal.delegate.SsoDelegate;
import com.draratro.snei.np.android.sso.share.oauth.authorization.AuthorizationApi;

import java.util.List;

/**
 * The SSO client: signs in and out through the first available way among the given specs.
 */
public final class SsoClient {

    public enum ExternalEventType {
        /** The account was signed out or changed outside the app. */
        SIGNED_OUT,
        /** The way to sign in went away; the client is disposed. */
        INVALIDATED
    }

    private final SsoDelegate delegate;

    private SsoClient(SsoDelegate delegate) {
        this.delegate = delegate;
    }

    /**
     * External events are posted to the listener on the handler, or on the main thread without
     * one.
     */
    public static SsoClient get(Context context, List<SsoSpec> specs,
            final ExternalSsoEventListener listener, Handler handler)
            throws SsoCapabilityException, SsoPermissionException, SsoServiceException {
        final Handler target = handler != null ? handler : new Handler(Looper.getMainLooper());
        SessionListener sessionListener = new SessionListener() {
            @Override
            public void onSessionStateChanged(SessionState old, SessionState now, final Bundle data) {
                final ExternalEventType type;
                if (now == SessionState.Invalidated) {
                    type = ExternalEventType.INVALIDATED;
                } else if (now == SessionState.SignedOut && data != null && data.getBoolean("qOm")) {
                    type = ExternalEventType.SIGNED_OUT;
                } else {
                    return;
                }
                if (listener != null) {
                    target.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onExternalSsoEvent(type, data);
                        }
                    });
                }
            }
        };
        return new SsoClient(new DelegateSelector().selectDelegate(
                context.getApplicationContext(), sessionListener, specs));
    }

    /**
     * Selects the authorization server (see AuthorizationApi.setEnvironment).
     */
    public void setEnv(String env) {
        AuthorizationApi.setEnvironment(env);
    }

    public SsoType getSsoType() {
        return delegate.getConfig();
    }

    public void dispose() {
        delegate.dispose();
    }

    /**
     * Resolves with KEY_BOOLEAN_RESULT and the authorization code under KEY_AUTHTOKEN, or with an
     * error bundle; a cancel by the user is thrown by getResult as OperationCanceledException.
     */
    public AccountManagerFuture<Bundle> authorize(Activity activity, String clientId, String scope,
            String redirectUri, String serviceEntity, Bundle options,
            AccountManagerCallback<Bundle> callback, Handler handler) throws SsoException {
        return delegate.authenticate(activity, clientId, scope, redirectUri, serviceEntity,
                options, callback, handler, false);
    }

    /** Ends the sign-in session of the client. */
    public AccountManagerFuture<Boolean> signOut(Activity activity, String clientId,
            String redirectUri, AccountManagerCallback<Boolean> callback, Handler handler)
            throws SsoException {
        return delegate.checkAccount(activity, clientId, redirectUri, callback, handler);
    }
}
