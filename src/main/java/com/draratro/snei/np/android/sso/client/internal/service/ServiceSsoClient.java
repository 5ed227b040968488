/*
 * Delegate that carries out sign-in, sign-out and account checks by calling the separately
 * installed SSO service. Each public operation submits an anonymous ServiceCallTask. Its
 * checkNotDisposed validates state and arguments, run makes the blocking service calls through the
 * task's helper, and processResult or processError converts the outcome and updates the session
 * state. A broadcast receiver registered in the constructor runs a similar task when the service
 * reports an account added, changed or removed. That task signs the session out if the held
 * account no longer matches. dispose unregisters that receiver.
 */
package com.draratro.snei.np.android.sso.client.internal.service;

import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;

import com.draratro.snei.np.android.sso.client.ClientConfig;
import com.draratro.snei.np.android.sso.client.SsoException;
import com.draratro.snei.np.android.sso.client.SsoType;
import com.draratro.snei.np.android.sso.client.internal.AuthException;
import com.draratro.snei.np.android.sso.client.internal.session.SessionHolder;
import com.draratro.snei.np.android.sso.client.internal.delegate.BaseDelegate;
import com.draratro.snei.np.android.sso.client.internal.delegate.DelegateDescriptor;
import com.draratro.snei.np.android.sso.client.internal.delegate.SessionListener;
import com.draratro.snei.np.android.sso.client.internal.delegate.SessionState;
import com.draratro.snei.np.android.sso.client.internal.delegate.state.SessionStateHolder;
import com.draratro.snei.np.android.sso.client.internal.util.SsoLogUtil;
import com.draratro.snei.np.android.sso.client.internal.util.SsoResultUtil;
import com.draratro.snei.np.android.sso.share.oauth.exception.SsoAuthException;
import com.draratro.snei.np.android.sso.share.oauth.exception.SsoServiceException;
import com.draratro.snei.np.android.sso.share.log.Log2;

import java.io.IOException;
import java.util.List;

/**
 * Client delegate of SSO Service APK. This holds the session by binding SSO Service.
 */
public class ServiceSsoClient extends BaseDelegate {

    /**
     * Target for every service session this client creates; each task builds its own session from
     * it.
     */
    private final Intent serviceIntent;
    private final BroadcastReceiver receiver;

    public ServiceSsoClient(Context context, List<DelegateDescriptor> ssoList, int mode, SessionListener listener) {
        super(context, ssoList, mode, listener);
        final ClientConfig client = SessionHolder.getClient();
        // The action name and the component both come from the ClientConfig held by SessionHolder.
        this.serviceIntent = new Intent(client.getServiceActionName());
        // The component is pinned to the configured service app and class name, so the
        // bind can only reach that one component.
        this.serviceIntent.setComponent(new ComponentName(client.getPackageName(), client.getServiceClassName()));
        // Hands off to handleAccountBroadcast, which does the service call on a submitted task
        // rather than inside onReceive.
        this.receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(final Context context, final Intent intent) {
                handleAccountBroadcast(context, intent);
            }
        };

        IntentFilter filter = new IntentFilter();
        filter.addAction("com.draratro.snei.np.android.sso.service.action.ACCOUNT_ADDED");
        filter.addAction("com.draratro.snei.np.android.sso.service.action.ACCOUNT_CHANGED");
        filter.addAction("com.draratro.snei.np.android.sso.service.action.ACCOUNT_REMOVED");
        // Registered with a permission, so only broadcasters holding it are delivered; the
        // receiver stays registered until dispose.
        this.getContext().registerReceiver(this.receiver, filter, "com.draratro.snei.np.android.sso.service.permission.ACCOUNT_BROADCAST", null);
    }

    protected Intent getServiceIntent() {
        return this.serviceIntent;
    }

    @Override
    public SsoType getConfig() {
        return SsoType.SSO_SERVICE;
    }

    @Override
    public boolean refreshSession(String newToken) {
        return super.refreshSession(newToken);
    }

    @Override
    public String newDuid() {
        return super.newDuid();
    }

    @Override
    public AccountManagerFuture<Bundle> authenticate(final Activity activity,
                                                     final String clientId,
                                                     final String scope,
                                                     final String redirectUri,
                                                     final String serviceEntity,
                                                     final Bundle options,
                                                     final AccountManagerCallback<Bundle> callback,
                                                     final Handler handler,
                                                     final boolean forceAuthorize) throws SsoException {
        this.ensureActive();
        // Client parameters used for the validation check.
        final com.draratro.snei.np.android.sso.share.response.ClientConfig clientConfigForChecking =
                new com.draratro.snei.np.android.sso.share.response.ClientConfig(clientId, null, redirectUri, scope);
        // The raw ServiceCallTask works with Object, so processResult casts back to Bundle.
        // Results and errors both go through SsoResultUtil, and processError returns a converted
        // bundle for the exception.
        return submitTask(new ServiceCallTask(getContext(), this.getServiceIntent(), callback, resolveHandler(handler)) {

            @Override
            protected Object processResult(final SessionStateHolder stateHolder,
                                           final Object result) {
                return toResult(stateHolder, (Bundle) result);
            }

            @Override
            protected Object processError(final SessionStateHolder stateHolder,
                                          final Exception exception) {
                return toResult(stateHolder, exception);
            }

            @Override
            protected Object run(final SessionStateHolder stateHolder) throws
                    AuthenticatorException,
                    OperationCanceledException,
                    SsoServiceException,
                    IOException {
                return authorize(stateHolder);
            }

            @Override
            protected void checkNotDisposed(final SessionStateHolder stateHolder) throws SsoServiceException {
                // Invalidated or Disposed sessions are rejected with IllegalStateException.
                // Otherwise the client parameters must pass isValidForAuthorize and serviceEntity
                // must be non-empty.
                SsoLogUtil.getInstance().check();
                switch (stateHolder.getState()) {
                    case Invalidated:
                    case Disposed:
                        throw new IllegalStateException();

                    default:
                        if (!clientConfigForChecking.isValidForAuthorize()) {
                            throw new IllegalArgumentException();
                        }
                        if (TextUtils.isEmpty(serviceEntity)) {
                            throw new IllegalArgumentException();
                        }
                        break;
                }
            }

            /**
             * Authorize API is call on Service.
             *
             * @return Bundle
             * @throws AuthenticatorException
             * @throws OperationCanceledException
             * @throws SsoServiceException
             * @throws IOException
             */
            protected Bundle authorize(final SessionStateHolder stateHolder) throws AuthenticatorException, OperationCanceledException,
                    SsoServiceException, IOException {
                Intent interactionIntent = null;
                try {
                    // Pdw gets a fresh value from newDuid on every call, while DRm is taken from
                    // the caller's options.
                    final Bundle bundle = new Bundle();
                    bundle.putString("Pdw", newDuid());
                    bundle.putString("QVd", serviceEntity);
                    bundle.putString("DRm", getDuidFrom(options));

                    // Copy custom options if this is not null.
                    if (options != null) {
                        // Caller options can replace Pdw, QVd and DRm, because those are written
                        // before putAll.
                        bundle.putAll(options);
                    }

                    // These are written after putAll, so caller options can never replace the
                    // client id, redirect URI or scope.
                    bundle.putString("lFo", clientId);
                    bundle.putString("nzD", redirectUri);
                    bundle.putString("RLN", scope);

                    // zqq is only written when forcing; otherwise the caller's options may still
                    // supply it.
                    if (forceAuthorize) {
                        bundle.putBoolean("zqq", true);
                    }

                    Bundle result = null;

                    // Run the authorize to service.
                    result = this.getHelper().invoke(bundle);
                    try {
                        this.checkResultBundle(result);
                    } catch (final AuthException ex) {
                        final Bundle bd = ex.getExtras();
                        interactionIntent = (Intent) bd.getParcelable(AccountManager.KEY_INTENT);
                        if (interactionIntent != null) {
                            if (activity != null) {
                                result = null;
                            } else {
                                throw ex;
                            }
                        } else {
                            throw ex;
                        }
                    }
                    // Interactive path: the service's activity is started and awaited, then the
                    // same request is sent again with zqq set to false. For example, with
                    // forceAuthorize true the first call carries zqq true and the retry carries
                    // false.
                    if (result == null) {
                        result = this.getHelper().startActivity(activity, interactionIntent);
                        this.checkResultBundle(result);

                        bundle.putBoolean("zqq", false);
                        result = this.getHelper().invoke(bundle);
                        this.checkResultBundle(result);
                    }
                    // The value under 3Rc is also copied to the standard AccountManager auth token
                    // key, and the 3Rc entry stays in place.
                    if (result.containsKey("3Rc")) {
                        result.putString(AccountManager.KEY_AUTHTOKEN, result.getString("3Rc"));
                    }
                    return result;
                } catch (final AuthException ex) {
                    Log2.d("SsoSvc", "authorize.onExecute", ex);
                    return this.prepareBundle(ex, activity);
                }
            }

            /**
             * Converts the result bundle.
             */
            protected Bundle toResult(final SessionStateHolder stateHolder,
                                      final Bundle bundle) {
                return SsoResultUtil.fromBundle(bundle);
            }

            /**
             * Converts the exception to a result bundle.
             */
            protected Bundle toResult(final SessionStateHolder stateHolder,
                                      final Exception exception) {
                return SsoResultUtil.fromException(exception);
            }
        });
    }

    @Override
    public AccountManagerFuture<Boolean> checkAccount(final Activity activity,
                                                      final String clientId,
                                                      final String redirectUri,
                                                      final AccountManagerCallback<Boolean> callback,
                                                      final Handler handler) throws SsoException {
        this.ensureActive();

        // Runs a sign-out on the service. run sends the request, and either outcome can then clear
        // the local account data.
        return this.submitTask(new ServiceCallTask(getContext(), this.getServiceIntent(), callback, resolveHandler(handler)) {

            @Override
            protected Object processResult(final SessionStateHolder stateHolder,
                                           final Object result) {
                return completeSignOut(stateHolder, (Boolean) result);
            }

            @Override
            protected Object processError(final SessionStateHolder stateHolder,
                                          final Exception exception) {
                return handleSignOutError(stateHolder, exception);
            }

            @Override
            protected Object run(final SessionStateHolder stateHolder) throws SsoServiceException {
                return signOut(stateHolder);
            }

            @Override
            protected void checkNotDisposed(final SessionStateHolder stateHolder) throws SsoServiceException {
                SsoLogUtil.getInstance().check();
                switch (stateHolder.getState()) {
                    case Invalidated:
                    case Disposed:
                        throw new IllegalStateException();

                    default:
                        // Both the client id and the redirect URI must be non-empty.
                        if (TextUtils.isEmpty(clientId) || TextUtils.isEmpty(redirectUri)) {
                            throw new IllegalArgumentException();
                        }
                        break;
                }
            }

            /**
             * SignOut API is called on Service.
             *
             * @param stateHolder State holder
             * @throws SsoServiceException
             */
            protected Boolean signOut(final SessionStateHolder stateHolder) throws SsoServiceException {
                final Bundle bundle = new Bundle();
                // Carries a fresh Pdw from newDuid and this client's stored DRm from getDuid.
                bundle.putString("Pdw", newDuid());
                bundle.putString("lFo", clientId);
                bundle.putString("nzD", redirectUri);
                bundle.putString("DRm", getDuid());
                // The returned bundle is ignored. The result is TRUE whenever updateAccount
                // returns, and any failure reaches processError as an exception.
                getHelper().updateAccount(bundle);
                return Boolean.TRUE;
            }

            /**
             * Complete the sign-out workflow.
             *
             * @param stateHolder State holder
             */
            protected Boolean completeSignOut(final SessionStateHolder stateHolder,
                                              final Boolean succeeded) {
                // Local sign-out: the account id and stored preferences are cleared before the
                // state change is announced.
                ServiceSsoClient.this.setAccountId(null);
                ServiceSsoClient.this.getPrefsCleaner().clearAll();

                // Set the session state, notifying the fact that the session has been signed out.
                stateHolder.setState(SessionState.SignedOut, null);

                return succeeded;
            }

            /**
             * Handle the sign-out error.
             *
             * @param stateHolder State holder
             */
            protected Boolean handleSignOutError(final SessionStateHolder stateHolder,
                                                 final Exception ex) {
                // Local data is cleared and the state set to SignedOut only when isStarted() is
                // true; otherwise FALSE is returned and the state is left alone.
                if (this.isStarted()) {
                    ServiceSsoClient.this.setAccountId(null);
                    ServiceSsoClient.this.getPrefsCleaner().clearAll();

                    // Set the session state, notifying the fact that the session has been signed out.
                    stateHolder.setState(SessionState.SignedOut, null);

                    // Propagate only if the error is not an authentication error.
                    if (!(ex instanceof SsoAuthException)) {
                        // An authentication error instead ends as FALSE after the local sign-out.
                        throw sneakyThrow(ex);
                    }
                }
                return Boolean.FALSE;
            }

            /**
             * Rethrows any throwable without declaring it.
             */
            @SuppressWarnings("unchecked")
            private <T extends Throwable> RuntimeException sneakyThrow(final Throwable thrown) throws T {
                // The cast is unchecked and erased, so a checked exception is thrown without being
                // declared. The RuntimeException return type lets callers write throw
                // sneakyThrow(ex).
                throw (T) thrown;
            }
        });
    }

    /**
     * Handle the broadcast intent about the account.
     */
    private void handleAccountBroadcast(final Context context, final Intent intent) {
        // The task has no callback; its effect shows through the state change made in
        // onAccountChanged.
        this.submitTask(new ServiceCallTask(getContext(), this.getServiceIntent(), null, resolveHandler(null)) {

            @Override
            protected Object processResult(final SessionStateHolder stateHolder,
                                           final Object result) {
                return onAccountChanged(stateHolder, (Boolean) result);
            }

            @Override
            protected Object processError(final SessionStateHolder stateHolder,
                                          final Exception exception) {
                // Errors are rethrown unchanged rather than converted.
                return propagate(stateHolder, exception);
            }

            @Override
            protected Object run(final SessionStateHolder stateHolder) throws AuthenticatorException,
                    OperationCanceledException, IOException {
                return isAccountChanged(stateHolder);
            }

            /**
             * Check the status of the session.
             */
            @Override
            protected void checkNotDisposed(final SessionStateHolder stateHolder) {
                // Only the state needs checking here; there are no caller arguments.
                switch (stateHolder.getState()) {
                    case Invalidated:
                    case Disposed:
                        throw new IllegalStateException();
                    default:
                        // no need to check other cases than above
                        break;
                }
            }

            /**
             * Checks whether the signed-in account was changed.
             *
             * Note: This method call is blocking: This method will not return until the requested
             * information is available, do NOT execute on a UI thread.
             */
            protected Boolean isAccountChanged(final SessionStateHolder stateHolder) throws AuthenticatorException,
                    OperationCanceledException, IOException {
                boolean accountChanged = false;
                // Only a signed-in session is checked; in any other state, or for any other
                // action, the result is false.
                if (SessionState.SignedIn.equals(stateHolder.getState())) {
                    final String action = intent.getAction();
                    if ("com.draratro.snei.np.android.sso.service.action.ACCOUNT_REMOVED".equals(action) ||
                            "com.draratro.snei.np.android.sso.service.action.ACCOUNT_ADDED".equals(action) ||
                            "com.draratro.snei.np.android.sso.service.action.ACCOUNT_CHANGED".equals(action)) {
                        // Service and authentication failures are swallowed and leave
                        // accountChanged false, so a failed check does not sign the session out.
                        try {
                            // Asks the service for current info; the account id is read from the
                            // auth token key.
                            final Bundle result = getHelper().fetchInfo();
                            this.checkResultBundle(result);
                            final String accountId = result.getString(AccountManager.KEY_AUTHTOKEN);
                            // For example, a stored id a1 with a returned b2, or an empty returned
                            // id, counts as changed; a returned a1 does not.
                            accountChanged = TextUtils.isEmpty(accountId) || !accountId.equals(getAccountId());
                        } catch (final SsoServiceException ex) {
                            // NOP
                        } catch (final AuthException ex) {
                            // NOP
                        }
                    }
                }
                return Boolean.valueOf(accountChanged);
            }

            /**
             * Propagate the error.
             *
             * @param stateHolder State holder
             * @return dummy object. This method will always throw an exception.
             */
            protected Boolean propagate(final SessionStateHolder stateHolder,
                                        final Exception exception) {
                throw sneakyThrow(exception);
            }

            protected Boolean onAccountChanged(final SessionStateHolder stateHolder,
                                               final Boolean accountChanged) {
                if (accountChanged.booleanValue()) {
                    // The old account id is read before it is cleared so that it can be reported
                    // with the sign-out.
                    final String accountId = ServiceSsoClient.this.getAccountId();
                    ServiceSsoClient.this.setAccountId(null);
                    ServiceSsoClient.this.getPrefsCleaner().clearAll();

                    final Bundle exceptionData = new Bundle();
                    // The sign-out data holds qOm set to true and a nested D7o bundle whose pl1 is
                    // the previous account id, such as a1 in the example above.
                    exceptionData.putBoolean("qOm", true);

                    final Bundle additionalData = new Bundle();
                    additionalData.putString("pl1", accountId);
                    exceptionData.putBundle("D7o", additionalData);

                    // Set the session state, notifying the fact that the session has been signed out.
                    stateHolder.setState(SessionState.SignedOut, exceptionData);
                }
                return accountChanged;
            }

            /**
             * Rethrows any throwable without declaring it.
             */
            @SuppressWarnings("unchecked")
            private <T extends Throwable> RuntimeException sneakyThrow(final Throwable thrown) throws T {
                throw (T) thrown;
            }
        });
    }

    @Override
    public void dispose() {
        // Unregisters only while not yet Disposed; unregistering a receiver twice throws
        // IllegalArgumentException on Android.
        if (!SessionState.Disposed.equals(this.getState())) {
            this.getContext().unregisterReceiver(this.receiver);
        }
        super.dispose();
    }
}
