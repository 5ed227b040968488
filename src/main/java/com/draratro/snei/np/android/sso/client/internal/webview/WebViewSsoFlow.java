/*
 * Runs in-app WebView sign-in and sign-out as tasks submitted through BaseDelegate. authenticate
 * builds an authorization URI up front. Its task first tries to trade a stored cookie for an auth
 * code without any UI, and otherwise opens the WebView activity through launchActivityAndWait and
 * reads the code from the URL that activity returns. checkAccount revokes the cookie with the
 * server and then clears the local account id, preferences and session state. Failures are turned
 * into result bundles, and when the reason code spec asks for it, the bundle carries an intent
 * that opens the WebView activity at the authorization URI.
 */
package com.draratro.snei.np.android.sso.client.internal.webview;

import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.accounts.OperationCanceledException;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;

import com.draratro.snei.np.android.sso.client.SsoException;
import com.draratro.snei.np.android.sso.client.SsoType;
import com.draratro.snei.np.android.sso.client.WebViewActivity;
import com.draratro.snei.np.android.sso.client.internal.delegate.BaseDelegate;
import com.draratro.snei.np.android.sso.client.internal.delegate.DelegateDescriptor;
import com.draratro.snei.np.android.sso.client.internal.delegate.SessionListener;
import com.draratro.snei.np.android.sso.client.internal.delegate.SessionState;
import com.draratro.snei.np.android.sso.client.internal.delegate.state.SessionStateHolder;
import com.draratro.snei.np.android.sso.client.internal.util.SsoLogUtil;
import com.draratro.snei.np.android.sso.client.internal.util.SsoResultUtil;
import com.draratro.snei.np.android.sso.share.cookie.CookieStore;
import com.draratro.snei.np.android.sso.share.oauth.authorization.AuthorizationApi;
import com.draratro.snei.np.android.sso.share.oauth.authorization.AuthorizationParams;
import com.draratro.snei.np.android.sso.share.oauth.exception.ApiErrorException;
import com.draratro.snei.np.android.sso.share.oauth.exception.PdrErrorException;
import com.draratro.snei.np.android.sso.share.oauth.exception.ResponseParseException;
import com.draratro.snei.np.android.sso.share.oauth.exception.ServerErrorException;
import com.draratro.snei.np.android.sso.share.oauth.exception.SsoAuthException;
import com.draratro.snei.np.android.sso.share.oauth.exception.SsoRequestException;
import com.draratro.snei.np.android.sso.share.oauth.exception.SsoServiceException;
import com.draratro.snei.np.android.sso.share.response.ClientConfig;
import com.draratro.snei.np.android.sso.share.response.ResponseParser;
import com.draratro.snei.np.android.sso.share.response.ResponseParsers;
import com.draratro.snei.np.android.sso.share.reason.ReasonCodeSpec;
import com.draratro.snei.np.android.sso.share.reason.ReasonCodeUtil;

import java.util.List;

/**
 * In-App WebView SSO flow.
 */
public class WebViewSsoFlow extends BaseDelegate {

    /**
     * Runs right after the super constructor returns, so getDependencies() sees what BaseDelegate
     * set up. A null result is rejected by the constructor below.
     */
    private final Class<? extends Activity> webViewActivity =
            getDependencies().getDependentActivity(WebViewActivity.class);

    /**
     * Read in both tasks to find the cookie stored for an authorization URI.
     */
    private final CookieStore cookieStore;

    /**
     * Construct using the context, a list of delegate descriptor, provider index, and session
     * listener.
     *
     * @param context   the context
     * @param delegates the delegate descriptor list
     * @param selected  the provider index
     * @param listener  the session listener
     */
    public WebViewSsoFlow(Context context,
            List<DelegateDescriptor> delegates, int selected, SessionListener listener) {
        super(context, delegates, selected, listener);
        // Failing here means no task can later try to start a null activity class.
        if (this.webViewActivity == null) {
            throw new IllegalStateException("WebViewActivity is not found.");
        }

        this.cookieStore = new CookieStore(context);
    }

    /**
     * Success has one shape: the boolean result flag set to true, and the auth code stored under
     * the AccountManager auth token key.
     */
    private static Bundle createResultBundle(String code) {
        Bundle bundle = new Bundle();
        bundle.putBoolean(AccountManager.KEY_BOOLEAN_RESULT, true);
        bundle.putString(AccountManager.KEY_AUTHTOKEN, code);
        return bundle;
    }

    @Override
    public SsoType getConfig() {
        return SsoType.INAPP_WEBVIEW;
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
            final String clientId, final String scope,
            final String redirectUri, final String serviceEntity,
            Bundle options,
            AccountManagerCallback<Bundle> callback, Handler handler,
            final boolean usePrompt)
            throws SsoException {

        ensureActive();

        // This fresh duid drives the URI and the cookie exchange. params separately carries
        // whatever getDuidFrom finds in options, so the two values need not match.
        final String duid = newDuid();

        final ClientConfig clientConfig = new ClientConfig(clientId, null, redirectUri, scope);
        final AuthorizationParams params = new AuthorizationParams();
        params.setServiceEntity(serviceEntity);
        params.setDuid(getDuidFrom(options));
        params.setQueryExtras(options);

        // Both variants get the response type "code" and this flow's hashCode as the last
        // argument. The one URI built here is reused for the cookie lookup, for starting the
        // WebView and for the error intent.
        final Uri authorizationUri = usePrompt
                ? AuthorizationApi.createAuthorizationPromptUri(duid,
                        "code",
                        clientConfig, params, String.valueOf(hashCode()))
                : AuthorizationApi.createAuthorizationUri(duid,
                        "code",
                        clientConfig, params, String.valueOf(hashCode()));

        // The anonymous task captures the final locals above, so later changes to them must stay
        // effectively final. Callback delivery uses resolveHandler(handler).
        return submitTask(new ActivityResponseTask<Bundle>(getContext(), callback,
                resolveHandler(handler)) {

            @Override
            protected void checkNotDisposed(SessionStateHolder holder) throws SsoServiceException {
                SsoLogUtil.getInstance().trace();
                // Disposed and Invalidated sessions fail with an IllegalStateException that names
                // the state. Every other state falls through to the argument checks, which run
                // here inside the task rather than when authenticate is called.
                switch (holder.getState()) {
                case Disposed:
                case Invalidated:
                    throw new IllegalStateException(holder.getState().name());
                default:
                    // continue
                }

                if (!clientConfig.isValidForAuthorize()) {
                    throw new IllegalArgumentException();
                }

                if (TextUtils.isEmpty(serviceEntity)) {
                    throw new IllegalArgumentException();
                }
            }

            @Override
            protected Bundle run(SessionStateHolder holder)
                    throws OperationCanceledException, PdrErrorException,
                    SsoServiceException, SsoRequestException {

                String code = null;
                // With usePrompt the cookie path is skipped, so code stays null and the WebView is
                // always shown.
                if (!usePrompt) {
                    final String cookie = getCookieStore().getCookie(authorizationUri);
                    // A null or empty cookie skips the silent exchange and goes straight to the
                    // WebView.
                    if (!TextUtils.isEmpty(cookie)) {
                        try {
                            code = AuthorizationApi.retrieveAuthCodeByCookie(duid, clientConfig,
                                    params, cookie);
                        } catch (SsoRequestException e) {
                            // A reason code whose spec wants an intent returned means the user has
                            // to sign in interactively, so control falls back to the WebView. Any
                            // other request error propagates to processError.
                            if (shouldReturnIntentInAuthenticator(e)) {
                                // Activity authentication is required.
                                code = null;
                            } else {
                                throw e;
                            }
                        }
                    }
                }

                if (code == null) {
                    // A missing activity is only fatal when the WebView is actually needed. A
                    // successful cookie exchange works without one.
                    if (activity == null) {
                        // No activity to show the WebView from.
                        throw new SsoServiceException(-2131755004);
                    }
                    // Blocks this task until the WebView activity reports back, with the redirect
                    // URI as the URI that marks completion. Cancellation and activity errors are
                    // thrown from inside launchActivityAndWait.
                    final Bundle response = launchActivityAndWait(activity,
                            getWebViewActivity(), authorizationUri, clientConfig.getRedirectUri());
                    code = extractAuthCode(response);
                }

                return createResultBundle(code);
            }

            @SuppressWarnings("synthetic-access")
            @Override
            protected Bundle processError(SessionStateHolder holder,
                    Exception ex) {

                // Failures come back to the caller as a result bundle rather than as an exception.
                return buildErrorBundle(ex, authorizationUri);
            }

            @Override
            protected Bundle processResult(SessionStateHolder holder, Bundle result) {
                // The bundle from createResultBundle passes through unchanged.
                return result;
            }
        });
    }

    @Override
    public AccountManagerFuture<Boolean> checkAccount(final Activity activity,
            final String clientId,
            final String redirectUri, AccountManagerCallback<Boolean> callback,
            Handler handler) throws SsoException {

        ensureActive();

        final String duid = newDuid();

        return submitTask(new ActivityResponseTask<Boolean>(getContext(), callback,
                resolveHandler(handler)) {

            @Override
            protected void checkNotDisposed(SessionStateHolder holder) throws SsoServiceException {
                SsoLogUtil.getInstance().trace();
                switch (holder.getState()) {
                case Disposed:
                case Invalidated:
                    throw new IllegalStateException(holder.getState().name());
                default:
                    // continue
                }

                // Both values must be non-empty. No scope is needed for revocation.
                if (TextUtils.isEmpty(clientId) || TextUtils.isEmpty(redirectUri)) {
                    throw new IllegalArgumentException();
                }
            }

            @Override
            protected Boolean run(SessionStateHolder holder)
                    throws SsoRequestException {

                // Scope is null here, and the cookie is looked up under getAuthorizationUri(duid)
                // rather than a full authorization URI. The cookie is passed on exactly as found.
                final ClientConfig clientConfig = new ClientConfig(clientId, null, redirectUri, null);
                final Uri authorizationUri = AuthorizationApi.getAuthorizationUri(duid);
                final String cookie = getCookieStore().getCookie(authorizationUri);

                AuthorizationApi.revokeCookie(duid, clientConfig, cookie);
                // Reached only when revokeCookie returns without throwing.
                return true;
            }

            @Override
            protected Boolean processResult(SessionStateHolder holder,
                    Boolean result) {

                // On success the account id, preferences and session state are all reset, so the
                // session ends up SignedOut.
                setAccountId((String) null);
                getPrefsCleaner().clearAll();
                holder.setState(SessionState.SignedOut, null);
                return result;
            }

            @Override
            protected Boolean processError(SessionStateHolder holder,
                    Exception ex) {

                // Once the task has started, local state is cleared even though the call
                // failed. Authentication errors then report false. Any other exception is rethrown
                // unchecked, since this override declares no checked exceptions.
                if (isStarted()) {
                    setAccountId((String) null);
                    getPrefsCleaner().clearAll();
                    holder.setState(SessionState.SignedOut, null);
                    if (ex instanceof SsoAuthException) {
                        return false;
                    }
                    // Unexpected error, rethrown unchecked.
                    throw this.<RuntimeException>sneakyThrow(ex);
                }
                // A task that failed before it started reports false and leaves local state as
                // is.
                return false;
            }

            // The cast to T is erased at runtime, so a checked exception passes through
            // undeclared. The RuntimeException return type only lets the caller write throw.
            @SuppressWarnings("unchecked")
            private <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
                throw (T) thrown;
            }
        });
    }

    /**
     * Extracts the auth code from the activity response.
     *
     * @param response the activity response
     * @return the auth code
     * @throws OperationCanceledException if user cancel or close the WebView.
     * @throws PdrErrorException          wrapped PDR error occurred.
     * @throws ApiErrorException          if the code is missing or cannot be read.
     * @throws ServerErrorException       if the server reported an error.
     */
    protected static String extractAuthCode(Bundle response)
            throws OperationCanceledException, PdrErrorException,
            ApiErrorException, ServerErrorException {
        try {
            // A missing response is treated the same as the user closing the WebView.
            if (response == null) {
                throw new OperationCanceledException();
            }
            // The returned URL is parsed and verified before any code is read. A
            // ServerErrorException or PdrErrorException raised in this block is mapped by the
            // catch clauses below.
            final String url = response.getString("MPc");
            final ResponseParser parser = ResponseParsers.newParser(Uri.parse(url));
            ResponseParsers.verifyFromAccountWebApp(parser, 302);
            try {
                final String code = parser.getCode();
                // A missing or empty code and a parse failure both become the same
                // ApiErrorException, the latter keeping its cause.
                if (TextUtils.isEmpty(code)) {
                    throw new ApiErrorException(302, 2);
                }
                return code;
            } catch (ResponseParseException e) {
                throw new ApiErrorException(302, 2, e);
            }
        } catch (ServerErrorException e) {
            // The server error code is combined with a fixed prefix into a reason code. If that
            // code counts as a user cancel, it is reported as OperationCanceledException;
            // otherwise the original exception is rethrown.
            if (ReasonCodeUtil.isUserCancel(ReasonCodeUtil.makeReasonCode(
                    -2147287040,
                    e.getErrorCode()))) {
                throw new OperationCanceledException();
            }
            throw e;
        } catch (PdrErrorException e) {
            // The PDR error code goes through the same user-cancel test, using its own prefix.
            if (ReasonCodeUtil.isUserCancel(ReasonCodeUtil.makeReasonCode(
                    -2146238464,
                    e.getPdrErrorCode()))) {
                throw new OperationCanceledException();
            }
            throw e;
        }
    }

    /**
     * Any failure while mapping the exception to a reason code spec yields false, so the caller
     * rethrows the original exception.
     */
    private static boolean shouldReturnIntentInAuthenticator(SsoRequestException ex) {
        try {
            final Bundle reasonBundle = SsoResultUtil.toResultBundle(ex);
            return ReasonCodeSpec.lookupReasonCodeSpec(
                    reasonBundle.getInt("9qz")).isReturnIntentInAuthenticator();
        } catch (Exception e) {
            return false;
        }
    }

    @SuppressWarnings("synthetic-access")
    private Bundle buildErrorBundle(Exception ex, Uri uri) {
        final Bundle bundle = SsoResultUtil.toResultBundle(ex);
        // When the spec asks for an intent to be returned, the bundle also carries one that opens
        // the WebView activity. The caller can then launch it itself.
        if (ReasonCodeSpec.lookupReasonCodeSpec(bundle.getInt("9qz"))
                .isReturnIntentInAuthenticator()) {
            bundle.putParcelable(AccountManager.KEY_INTENT,
                    createActivityIntent(getContext(), getWebViewActivity(), uri));
        }
        return bundle;
    }

    private static Intent createActivityIntent(Context context,
            Class<? extends Activity> activityClass,
            Uri uri) {

        final Intent intent = new Intent(context, activityClass);
        // Here the URI travels as the intent data, not as the extras that launchActivityAndWait
        // sets.
        intent.setData(uri);
        return intent;
    }

    private Class<? extends Activity> getWebViewActivity() {
        return this.webViewActivity;
    }

    private CookieStore getCookieStore() {
        return this.cookieStore;
    }
}
