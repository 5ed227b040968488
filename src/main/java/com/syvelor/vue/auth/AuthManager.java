/*
 * Manages sign-in for the app, returning OAuth token responses. It serves cached "at" and "rt"
 * entries from a TokenCache while they are usable. Otherwise it refreshes through
 * TokenRequests.RefreshTokenExecutor, and as a last step it runs an AuthorizeExecutor whose grant
 * GetTokenExecutor exchanges for tokens. One instance lives in a static field, created by
 * getInstance(Activity, EnvironmentProvider) and torn down by deleteInstance; stage strings become
 * AuthEnvironment objects through the EnvironmentProvider delegate. A second path, signIn and
 * signOut, runs SsoClient calls inside SsoExecutor subclasses and reports to an AuthBridge
 * listener, sharing the doSilentAuth flag between attempts.
 */
package com.syvelor.vue.auth;

import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.accounts.OperationCanceledException;
import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.webkit.CookieManager;

import com.syvelor.vue.auth.cache.TokenCache;
import com.syvelor.vue.auth.cache.TokenCacheSaver;
import com.syvelor.vue.auth.session.AuthorizeExecutor;
import com.syvelor.vue.auth.session.SignOutExecutor;
import com.syvelor.vue.auth.session.TokenRequests;
import com.syvelor.vue.cache.ExpiringValue;
import com.syvelor.vue.oauth.OAuthTokens.AbstractCallback;
import com.syvelor.vue.error.AuthException;
import com.syvelor.vue.core.util.Logger2;
import com.syvelor.vue.crypto.AesDecryptor;
import com.syvelor.vue.promise.AbstractPromise;
import com.syvelor.vue.promise.AlwaysCallback;
import com.syvelor.vue.promise.FailCallback;
import com.syvelor.vue.promise.ThenCallback;
import com.syvelor.vue.webview.bridge.AuthBridge;

import com.draratro.snei.np.android.sso.client.ExternalSsoEventListener;
import com.draratro.snei.np.android.sso.client.SsoClient;

import org.json.JSONException;
import org.json.JSONObject;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;

/**
 * The constructor registers this class as the SsoSessionManager event listener, and
 * onExternalSsoEvent ignores every event it receives.
 */
public class AuthManager implements ExternalSsoEventListener {

    /**
     * toString gives the lower-case constant name, so DS prints as "ds".
     */
    public enum Stage {
        DS,
        PR;

        public String toString() {
            return name().toLowerCase();
        }
    }

    /**
     * toString returns the key rather than the constant name, so MOBILE prints as "android:psvue".
     */
    public enum Platform {
        MOBILE("android:psvue"),
        TV("tv:psvue");

        private String key;

        Platform(String key) {
            this.key = key;
        }

        @Override public String toString() {
            return key;
        }
    }

    /**
     * Only the first getInstance(Activity, EnvironmentProvider) call creates this, and later calls
     * get the same object whatever arguments they pass.
     */
    private static AuthManager instance;

    /**
     * Holds the "at" and "rt" entries read by login, token, signIn and getCachedAccessToken, and
     * each new AuthManager replaces it.
     */
    private static TokenCache cache;

    /**
     * Becomes true when authorize starts and stays true until its always callback runs, on both
     * success and failure.
     */
    private boolean isLoggingIn;
    /**
     * The login-required listener sets this when authorization has to turn interactive, and the
     * same always callback clears it.
     */
    public boolean isInteractive;
    private Activity activity;
    /**
     * signIn stores its SSO executor here so that onRequestPermissionsResult can forward to it.
     */
    private SsoExecutor<Bundle, Void> mExecutorAuthorize;
    /**
     * Non-null while an authorization started by login or by the login-required listener is
     * running; login queues later callers instead of starting a second flow.
     */
    private AuthorizeExecutor authorizeExecutor;
    /**
     * Callers of login that arrived while authorizeExecutor was set; authorize's proxyCallback
     * answers each of them with the running flow's result.
     */
    private final List<AbstractCallback<JSONObject>> pendingLoginCallbacks = new ArrayList<>();

    /**
     * Both flags are constant true, so login and token always check the cache first.
     */
    private final boolean FLAG_USE_CACHED_REFRESH_TOKEN = true;
    private final boolean FLAG_USE_CACHED_ACCESS_TOKEN = true;

    private EnvironmentProvider delegate;

    /**
     * Passed to getExternalQueries and to every listener call. A granted code sets it true, and
     * any sign-in error or successful sign-out sets it false.
     */
    private boolean doSilentAuth = true;

    /**
     * signIn clears this handler's pending callbacks and messages when toggleExecute returns true.
     */
    private final Handler timeoutHandler = new Handler();

    public EnvironmentProvider getDelegate() {
        return delegate;
    }

    public interface EnvironmentProvider {
        AuthEnvironment getEnvironment(String stage);
    }

    /**
     * Private, so creation goes through getInstance; it also starts SsoSessionManager on the
     * application context and registers as its listener.
     */
    private AuthManager(Activity activity, EnvironmentProvider delegate) {
        this.activity = activity;
        this.delegate = delegate;
        cache = new TokenCache(activity.getApplicationContext());

        SsoSessionManager.INSTANCE.handleOnCreate(activity.getApplicationContext());
        SsoSessionManager.INSTANCE.attachSsoEventListener(this);
    }

    public boolean isLoggingIn() {
        return isLoggingIn;
    }

    /**
     * Creates the instance lazily; while it exists, a later activity or delegate argument is
     * ignored.
     */
    public static AuthManager getInstance(Activity activity, EnvironmentProvider delegate) {
        if (instance == null) {
            instance = new AuthManager(activity, delegate);
        }
        return instance;
    }

    /**
     * Returns null until the two-argument overload has run, and again after deleteInstance.
     */
    public static AuthManager getInstance() {
        return instance;
    }

    /**
     * destroy drops the activity and delegate and deletes the SsoSessionManager before the field
     * is cleared, so the next getInstance builds a new manager.
     */
    public static void deleteInstance() {
        if (instance != null) {
            instance.destroy();
            instance = null;
        }
    }

    /**
     * Works without an instance: it clears stored tokens through a new TokenCache on the given
     * context and blanks the npsso cookies.
     */
    public static void onServerDidChange(Context context) {
        new TokenCache(context).clearTokens();
        clearNpssoCookies();
    }

    /**
     * Sets an empty npsso cookie for each of three URLs from AesDecryptor.decrypt. An exception
     * from any call, decryption included, is logged and skips the cookies that remain.
     */
    private static void clearNpssoCookies() {
        CookieManager cookieManager = CookieManager.getInstance();
        try {
            cookieManager.setCookie(AesDecryptor.decrypt("ikjlJNIPtUNX1H5BHZzKOiP86N70+B/KccqdEEFgCLDmEodkLBd6MK08frd2An0FVLpOqXiIBV81mTCWt77bBA=="), "npsso=; path=/; secure");
            cookieManager.setCookie(AesDecryptor.decrypt("ikjlJNIPtUNX1H5BHZzKOir0i00WIN7ql4/CYmPZCwq2u5oprn3E3NzmrmLmymjmx9jKh6ChD+62DFeJ61R10A=="), "npsso=; path=/; secure");
            cookieManager.setCookie(AesDecryptor.decrypt("ikjlJNIPtUNX1H5BHZzKOrG6HmGHRRwXMhYct5SR0Rfv2DzUNhlKRdq0m4iGfaEX"), "npsso=; path=/; secure");
        } catch (Exception e) {
            Log.e("auth", "Failed clearing npsso cookies");
        }
    }

    private void destroy() {
        activity = null;
        delegate = null;
        SsoSessionManager.deleteInstance();
    }

    /**
     * The stage-string overloads of login, logout and token, and also signIn, resolve their
     * environment through this method.
     */
    public AuthEnvironment getEnvironment(String stage) {
        return delegate.getEnvironment(stage);
    }

    public void login(String stage, Boolean forceShowLogin, AbstractCallback<JSONObject> then) {
        login(getEnvironment(stage), forceShowLogin, then);
    }

    /**
     * Checks three sources in turn: a usable cached access token answers at once, a usable refresh
     * token triggers a refresh, and otherwise authorization runs. Each outcome reaches then
     * asynchronously or directly.
     */
    public void login(AuthEnvironment environment, Boolean forceShowLogin, final AbstractCallback<JSONObject> then) {
        Log.i("auth", "login");

        final ExpiringValue<String> refreshToken = cache.get("rt");
        final ExpiringValue<String> accessToken = cache.get("at");

        // first check access token
        if (FLAG_USE_CACHED_ACCESS_TOKEN && !accessToken.isExpired(300000)) {
            // Builds a reply shaped like a token endpoint response from cached values. For
            // example, 3,600,000 ms left becomes "expires_in":3600.0, because Math.floor returns a
            // double.
            try {
                then.success(new JSONObject("{\"access_token\":\"" + accessToken.value() + "\",\"token_type\":\"bearer\",\"refresh_token\":\"" + refreshToken.value() + "\",\"expires_in\":" + Math.floor(accessToken.getExpiresInMillis() / 1000) + ",\"refresh_token_expires_in\":" + Math.floor(refreshToken.getExpiresInMillis() / 1000) + "}"));
                return;
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // next check refresh token, and fall back to auth
        if (FLAG_USE_CACHED_REFRESH_TOKEN && !refreshToken.isExpired(300000L)) {
            ((AbstractPromise) new TokenRequests.RefreshTokenExecutor(environment)
                    .then(new TokenCacheSaver(cache))
                    .then(then)
                    .fail(new FailCallback() {
                        @Override
                        public void fail(Exception e) {
                            // A TIMEOUT AuthException goes straight to then with the cache kept.
                            // Any other failure clears the cache and then either fails or restarts
                            // login.
                            boolean cancelRetry = false;
                            if (e instanceof AuthException) {
                                cancelRetry |= ((AuthException) e).getCode() == AuthException.ErrorCode.TIMEOUT.code;
                            }

                            if (cancelRetry) {
                                // don't clear tokens
                                // no retry
                                then.fail(e);

                                return;
                            }

                            // Runs before the retry below, so that login is re-entered with the
                            // cached tokens removed.
                            cache.clear();

                            if (e instanceof AuthException) {
                                int statusCode = ((AuthException) e).getNetworkStatusCode();
                                // Statuses 202, 400, 401, 403, 404, 405, 409, 410 and 429 end the
                                // flow with the error. Other statuses, and exceptions that are not
                                // AuthException, fall through to a forced login.
                                switch (statusCode) {
                                    case HttpURLConnection.HTTP_ACCEPTED:
                                    case HttpURLConnection.HTTP_BAD_REQUEST:
                                    case HttpURLConnection.HTTP_UNAUTHORIZED:
                                    case HttpURLConnection.HTTP_FORBIDDEN:
                                    case HttpURLConnection.HTTP_NOT_FOUND:
                                    case HttpURLConnection.HTTP_BAD_METHOD:
                                    case HttpURLConnection.HTTP_CONFLICT:
                                    case HttpURLConnection.HTTP_GONE:
                                    case 429:
                                        // don't bother authorizing
                                        Logger2.i("auth", "no failover, don't bother authorizing");

                                        then.fail(e);

                                        return;
                                    default:
                                        break;
                                }
                            }

                            // Failed to refresh; flow users back through auth
                            AuthManager.this.login(environment, true, then);
                        }
                    }))
                    .execute(refreshToken.value());

            // The refresh result arrives through the chain, so this path must not reach authorize.
            return;
        }

        // finally, authorize
        if (authorizeExecutor == null) {
            // Only the first caller starts authorize, and its callback is wired into that flow
            // directly, so it is not queued.
            authorizeExecutor = authorize(environment, forceShowLogin, then, true);
        } else {
            // A login that arrives during authorization waits here, and proxyCallback gives it the
            // same JSON or exception.
            pendingLoginCallbacks.add(then);
        }
    }

    /** The logins that waited for the running authorization; the list is emptied for the next. */
    private List<AbstractCallback<JSONObject>> takePendingLoginCallbacks() {
        // Iterating a copy keeps entries that a waiter's callback adds out of the loop now
        // running, and the clear does not drop them.
        List<AbstractCallback<JSONObject>> waiting = new ArrayList<>(pendingLoginCallbacks);
        pendingLoginCallbacks.clear();
        return waiting;
    }

    public void logout(String stage, AbstractCallback<JSONObject> callback) {
        logout(getEnvironment(stage), callback);
    }

    /**
     * Obtains a token through token(), deletes the cached token pair on the server, clears the
     * cache, then runs SignOutExecutor. On sign-out success, then receives an empty JSONObject.
     */
    public void logout(final AuthEnvironment environment, final AbstractCallback<JSONObject> then) {
        Log.i("AuthManager", "logout");
        token(environment, new AbstractCallback<JSONObject>() {
            @Override
            public void success(JSONObject o) {
                // The strings are read after token() has run, whose chain stores any refreshed
                // pair first, so the pair deleted is the current one.
                new TokenRequests.DeleteTokenExecutor(
                        environment,
                        cache.getSharedPreferencesString("at"),
                        cache.getSharedPreferencesString("rt")).then(
                                new ThenCallback<Void, Object>() {
                            public ThenCallback<Void, Object> execute(Void value) {
                                // The cache is cleared only after the delete request succeeds; on
                                // a failure then.fail runs and the tokens stay stored.
                                cache.clear();
                                return this;
                            }
                        }
                ).then(
                        new SignOutExecutor(activity, environment).then(
                                new AbstractCallback<Boolean>() {
                                    @Override
                                    public void success(Boolean first) {
                                        then.success(new JSONObject());
                                    }

                                    @Override
                                    public void fail(AuthException exception) {

                                    }

                                }).fail(then)
                ).fail(then).execute(null);
            }

            @Override
            public void fail(AuthException exception) {
                // A token failure still goes on to the delete and the sign-out; the token response
                // is unused, so null is passed.
                success(null);
            }
        });
    }

    public TokenRequests.RefreshTokenExecutor token(String stage, AbstractCallback<JSONObject> callback) {
        return token(getEnvironment(stage), callback);
    }

    /**
     * Returns null when the answer came from cache. Otherwise it returns a RefreshTokenExecutor,
     * which is already rejected when no usable refresh token exists.
     */
    public TokenRequests.RefreshTokenExecutor token(final AuthEnvironment environment, final AbstractCallback<JSONObject> callback) {
        Log.i("auth", "token");

        final ExpiringValue<String> refreshToken = cache.get("rt");
        final ExpiringValue<String> accessToken = cache.get("at");

        // first check access token
        if (FLAG_USE_CACHED_ACCESS_TOKEN && !accessToken.isExpired(300000L) && !refreshToken.isExpired(300000L)) {
            // Unlike login, this path needs both tokens usable. For example, an expiry 90,000 ms
            // after now gives expires_in 90.
            JSONObject jsonObject = new JSONObject();

            try {
                long now = System.currentTimeMillis();

                jsonObject.put("access_token", accessToken.value());
                jsonObject.put("expires_in", (accessToken.expirationTimeMillis() - now) / 1000);
                jsonObject.put("refresh_token", refreshToken.value());
                jsonObject.put("refresh_token_expires_in", (refreshToken.expirationTimeMillis() - now) / 1000);

                callback.success(jsonObject);

                // A null return tells the caller that no request exists for it to chain on.
                return null;
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }

        // no usable refresh token
        if (refreshToken.isExpired(300000L)) {
            // The callback fails directly and the returned executor is rejected with the same
            // exception, so chained callers also see the failure without a network call.
            AuthException exception = new AuthException(AuthException.ErrorCode.MISSING_REFRESH_TOKEN);
            callback.fail(exception);

            TokenRequests.RefreshTokenExecutor tokenRequest = new TokenRequests.RefreshTokenExecutor(environment);
            tokenRequest.reject(exception);

            return tokenRequest;
        }

        TokenRequests.RefreshTokenExecutor tokenRequest = new TokenRequests.RefreshTokenExecutor(environment);
        return (TokenRequests.RefreshTokenExecutor) ((AbstractPromise) tokenRequest.then(new TokenCacheSaver(cache))
                .then(callback)
                .fail(new FailCallback() {
                    @Override
                    public void fail(Exception e) {
                        // Rethrowing sorts the exception by type: only an AuthException with code
                        // 4159, or one flagged as an invalid grant, clears the cache.
                        // callback.fail runs next through the following fail handler either way.
                        try {
                            throw e;
                        } catch (AuthException exception) {
                            if (exception.getCode() == 4159 || exception.isInvalidGrant()) {
                                cache.clear();
                            }
                        } catch (Exception exception) {
                            exception.printStackTrace();
                        }
                    }
                })
                .fail(callback))
                .execute(refreshToken.value());
    }

    /**
     * Instance form of onServerDidChange that clears the shared cache.
     */
    public void clearTokens() {
        cache.clear();
        clearNpssoCookies();
    }

    /**
     * Authorizes with cacheTokens false, so the tokens reach the callback but are not stored.
     */
    public void accessToken(String stage, Boolean forceShowLogin, AbstractCallback<JSONObject> callback) {
        this.authorize(getEnvironment(stage), forceShowLogin, callback, false);
    }

    /**
     * Runs AuthorizeExecutor for a grant, then GetTokenExecutor to exchange it. The tokens pass
     * through the optional cache saver and proxyCallback before callback, and failures from either
     * stage reach proxyCallback and callback.
     */
    public AuthorizeExecutor authorize(final AuthEnvironment environment, Boolean forceShowLogin, final AbstractCallback<JSONObject> callback, boolean cacheTokens) {
        Log.i("auth", "authorize");

        isLoggingIn = true;

        // When silent authorization needs the user, this listener creates a non-forced executor
        // and stores it in authorizeExecutor. Permission results and the "silent" flag then refer
        // to that executor.
        AuthorizeExecutor.LoginRequiredListener loginRequiredListener = new AuthorizeExecutor.LoginRequiredListener() {
            @Override
            public AuthorizeExecutor onLoginRequired() {
                isInteractive = true;

                authorizeExecutor = new AuthorizeExecutor(activity, environment, false);

                return authorizeExecutor;
            }
        };

        // Registered ahead of the caller's callback. It adds a "silent" flag from the current
        // executor, resets authorizeExecutor and answers every queued login.
        final AbstractCallback<JSONObject> proxyCallback = new AbstractCallback<JSONObject>() {
            @Override
            public void success(JSONObject jsonObject) {
                if (jsonObject != null && authorizeExecutor != null) {
                    try {
                        // If adding the flag fails, the error is ignored and the response is still
                        // delivered.
                        jsonObject.put("silent", authorizeExecutor.isSilent());
                    } catch (Exception e) {
                    }
                }

                authorizeExecutor = null;
                for (AbstractCallback<JSONObject> waiter : takePendingLoginCallbacks()) {
                    waiter.success(jsonObject);
                }
            }

            @Override
            public void fail(AuthException exception) {
                authorizeExecutor = null;
                for (AbstractCallback<JSONObject> waiter : takePendingLoginCallbacks()) {
                    waiter.fail(exception);
                }
            }
        };

        AlwaysCallback alwaysCallback = new AlwaysCallback() {
            @Override
            public void always() {
                isLoggingIn = false;
                isInteractive = false;
            }
        };

        // With cacheTokens false, a pass-through that stores nothing takes the saver's place in
        // the chain.
        ThenCallback cacheTokensCallback = null;
        if (cacheTokens) {
            cacheTokensCallback = new TokenCacheSaver(cache);
        } else {
            cacheTokensCallback = new ThenCallback<JSONObject, Void>() {
                public ThenCallback<JSONObject, Void> execute(JSONObject value) {
                    return this;
                }

            };
        }

        return (AuthorizeExecutor) new AuthorizeExecutor(activity, environment, forceShowLogin)
                .onLoginRequired(loginRequiredListener)
                .then(new TokenRequests.GetTokenExecutor(environment)
                        .then(cacheTokensCallback)
                        .then(proxyCallback)
                        .then(callback)
                        .fail(proxyCallback)
                        .fail(callback)
                )
                .fail(proxyCallback)
                .fail(callback)
                .always(alwaysCallback)
                .execute(null);
    }

    /**
     * A usable cached access token answers at once. Otherwise SsoClient.authorize runs, and its
     * result arrives on ssoAuthorizeCallback.
     */
    public void signIn(String stage, final AuthBridge.AuthResultListener authResponseListener){
        ExpiringValue<String> accessToken = cache.get("at");
        if (!accessToken.isExpired(300000L)) {
            authResponseListener.onSignedIn(doSilentAuth, accessToken.value());
            return;
        }

        final AuthEnvironment env = getEnvironment(stage);

        // Kept in a field so that permission results reach this sign-in.
        mExecutorAuthorize = new SsoExecutor<Bundle, Void>(activity, env.npEnvironment) {
            @Override
            protected AccountManagerFuture<Bundle> invoke(SsoClient ssoClient) throws com.draratro.snei.np.android.sso.client.SsoException, com.draratro.snei.np.android.sso.client.SsoServiceException {
                AccountManagerCallback<Bundle> ssoAuthorizeCallback = new AccountManagerCallback<Bundle>() {
                    public void run(AccountManagerFuture<Bundle> future) {
                        try {
                            // A null "pob" entry counts as success and needs an "authtoken" grant
                            // code. Otherwise "pob" is the reason and the int under "Lqz" is the
                            // error code.
                            Bundle result = future.getResult();

                            if (result == null) {
                                authResponseListener.onError(doSilentAuth, null, "Sign-in failed: Unexpected server response");
                                doSilentAuth = false;
                                return;
                            }

                            String reason = result.getString("pob");
                            if (reason == null) {
                                String grantCode = result.getString("authtoken");
                                // Thrown into the generic catch, which reports "Sign-in failed:
                                // Grant code missing".
                                if (grantCode == null)
                                    throw new Exception("Grant code missing");

                                authResponseListener.onSignedIn(doSilentAuth, grantCode);
                                doSilentAuth = true;
                            } else {
                                int errorCode = result.getInt("Lqz");
                                authResponseListener.onError(doSilentAuth, errorCode, reason);
                                doSilentAuth = false;
                            }
                        } catch (OperationCanceledException e) {
                            e.printStackTrace();
                            // A cancel reports code 4170 only when the attempt was not silent, and
                            // null for a silent attempt.
                            authResponseListener.onError(doSilentAuth, !doSilentAuth ? 4170 : null, "Sign-in failed: Operation cancelled");
                            doSilentAuth = false;
                        } catch (Exception e) {
                            e.printStackTrace();
                            authResponseListener.onError(doSilentAuth, null, "Sign-in failed: " + e.getMessage());
                            doSilentAuth = false;
                        } finally {
                            // Runs for every outcome, so the executor always ends.
                            onExecutorEnd();
                        }
                    }
                };

                // getExternalQueries receives the device id from DuidGenerator.getDUID together
                // with the current doSilentAuth.
                return ssoClient.authorize(AuthManager.this.activity, env.getClientId(), env.legacyScope, env.redirectUri, env.serviceEntity, getExternalQueries(env, DuidGenerator.getDUID(AuthManager.this.activity), doSilentAuth), ssoAuthorizeCallback, null);
            }
        };
        // Failures raised by the executor itself are reported the same way and also turn
        // doSilentAuth off.
        mExecutorAuthorize.fail(new FailCallback() {
            @Override
            public void fail(Exception e) {
                authResponseListener.onError(doSilentAuth, null, "Sign-in failed: " + e.getMessage());
                doSilentAuth = false;
            }
        });

        if (mExecutorAuthorize.toggleExecute()) {
            timeoutHandler.removeCallbacksAndMessages(null);
        }
    }

    /**
     * On a true status it turns off doSilentAuth, clears the cache and calls onSignedOut. Every
     * error is reported with true as the first argument.
     */
    public void signOut(String stage, final AuthBridge.AuthResultListener authResponseListener){
        final AuthEnvironment env = getEnvironment(stage);

        new SsoExecutor<Boolean, Void>(activity, env.npEnvironment) {
            @Override
            protected AccountManagerFuture<Boolean> invoke(SsoClient ssoClient) throws com.draratro.snei.np.android.sso.client.SsoException {
                AccountManagerCallback<Boolean> ssoSignoutCallback = new AccountManagerCallback<Boolean>() {
                    public void run(AccountManagerFuture<Boolean> future) {
                        try {
                            Boolean status = future.getResult();

                            if (status) {
                                doSilentAuth = false; // reset

                                cache.clear();

                                authResponseListener.onSignedOut();

                            } else {
                                // A false status is reported with code -1.
                                authResponseListener.onError(true, -1, "Sign-out failed");
                            }

                        } catch (OperationCanceledException e) {
                            e.printStackTrace();
                            authResponseListener.onError(true, 4170, "Authentication failed: Operation cancelled");
                        } catch (Throwable e) {
                            e.printStackTrace();
                            authResponseListener.onError(true, null, "Sign-out failed: " + e.getMessage());
                        } finally {
                            onExecutorEnd();
                        }
                    }
                };

                return ssoClient.signOut(AuthManager.this.activity, env.getClientId(), env.redirectUri, ssoSignoutCallback, null);
            }

            @Override
            protected void onExecutorRunning() {
                super.onExecutorRunning();
            }

            @Override
            protected void onExecutorCancel() {
                super.onExecutorCancel();
            }

            @Override
            protected void onExecutorEnd() {
                super.onExecutorEnd();
            }
        }.fail(new FailCallback() {
            @Override
            public void fail(Exception e) {
                authResponseListener.onError(true, null, "Sign-out failed: " + e.getMessage());
            }
        }).execute(null);
    }

    /**
     * The SSO executor takes precedence once signIn has created one; otherwise the result goes to
     * the running authorization, if there is one.
     */
    public void onRequestPermissionsResult(final String[] permissions, final int[] grantResults) {
        if (mExecutorAuthorize != null) {
            mExecutorAuthorize.onRequestPermissionsResult(permissions, grantResults);
        } else if (authorizeExecutor != null) {
            authorizeExecutor.onRequestPermissionsResult(permissions, grantResults);
        }
    }

    /**
     * Returns the raw entry, so callers must check expiry themselves.
     */
    public ExpiringValue<String> getCachedAccessToken(){
        return cache.get("at");
    }

    @Override
    public void onExternalSsoEvent(SsoClient.ExternalEventType event, Bundle data) {
    }
}
