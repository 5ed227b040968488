package com.syvelor.vue.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.util.Base64;
import android.webkit.CookieManager;
import android.webkit.WebView;

import com.syvelor.vue.atv.R;
import com.syvelor.vue.auth.cache.TokenCache;
import com.syvelor.vue.cache.ExpiringValue;
import com.syvelor.vue.crypto.KeyStoreCipher;
import com.syvelor.vue.error.AuthException;
import com.syvelor.vue.oauth.OAuthTokens;
import com.syvelor.vue.stub.signin.SignInServer;
import com.syvelor.vue.testing.WebPage;
import com.syvelor.vue.webview.bridge.AuthBridge;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * The auth jobs as the page's requests reach AuthManager, against the sign-in stand-in. The test
 * plays the browser: it loads the page the sign-in screen opens and hands the server's redirect
 * to the screen's WebView client.
 */
@RunWith(RobolectricTestRunner.class)
public class AuthManagerTest {
    private static final String ENV = "production";
    private static final long DAY = 24 * 3600 * 1000L;

    private SignInServer server;
    private Activity host;
    private AuthManager auth;
    private TokenCache cache;

    @Before
    public void setUp() throws Exception {
        server = new SignInServer("tv-client", "tv-secret");
        Application app = RuntimeEnvironment.getApplication();
        KeyStoreCipher.genKeys(app);
        CookieManager.getInstance().removeAllCookies(null);
        host = Robolectric.buildActivity(Activity.class).setup().get();
        auth = AuthManager.getInstance(host, new EnvironmentRegistry(app));
        AuthEnvironment env = auth.getEnvironment(ENV);
        env.baseUri = server.base();
        env.npEnvironment = server.base();
        env.redirectUri = server.redirectUri();
        env.credentials = Base64.encodeToString("tv-client:tv-secret".getBytes(), Base64.NO_WRAP);
        cache = new TokenCache(app);
    }

    @After
    public void tearDown() {
        AuthManager.deleteInstance();
        server.stop();
    }

    @Test
    public void loginTriesSilentlyThenSignsInAndCachesTheTokens() throws Exception {
        JSONObject tokens = login();
        String accessToken = tokens.getString("access_token");
        assertTrue(server.isValidAccessToken(accessToken));
        assertFalse(tokens.getBoolean("silent"));
        assertEquals(accessToken, cache.getSharedPreferencesString("at"));
        assertEquals(Arrays.asList("GET /2.0/oauth/authorize prompt=none", "GET /2.0/oauth/authorize",
                "POST /2.0/oauth/token"), server.calls);
    }

    @Test
    public void accessTokenSignsInWithoutCaching() throws Exception {
        Callback result = new Callback();
        auth.accessToken(ENV, false, result);
        follow(open());
        await(() -> result.done);
        assertTrue(server.isValidAccessToken(result.json.getString("access_token")));
        assertNull(cache.get("at").value());
    }

    @Test
    public void tokenServesTheCachedTokens() throws Exception {
        String accessToken = login().getString("access_token");
        server.calls.clear();
        Callback result = new Callback();
        auth.token(ENV, result);
        assertEquals(accessToken, result.json.getString("access_token"));
        assertTrue(server.calls.isEmpty());
    }

    @Test
    public void anAccessTokenAboutToExpireIsRefreshed() throws Exception {
        String old = login().getString("access_token");
        cache.put("at", new ExpiringValue<>(old, System.currentTimeMillis() + 60_000));
        Callback result = new Callback();
        auth.token(ENV, result);
        await(() -> result.done);
        String fresh = result.json.getString("access_token");
        assertNotEquals(old, fresh);
        assertTrue(server.isValidAccessToken(fresh));
        assertFalse(server.isValidAccessToken(old));
        assertEquals(fresh, cache.getSharedPreferencesString("at"));
    }

    @Test
    public void aRefusedRefreshDropsTheTokensAndFails() {
        long now = System.currentTimeMillis();
        cache.put("at", new ExpiringValue<>("stale", now - 1));
        cache.put("rt", new ExpiringValue<>("revoked", now + DAY));
        Callback result = new Callback();
        auth.login(ENV, null, result);
        await(() -> result.done);
        assertEquals(400, result.error.getNetworkStatusCode());
        assertTrue(result.error.isInvalidGrant());
        assertNull(cache.get("rt").value());
        assertEquals(Arrays.asList("POST /2.0/oauth/token"), server.calls);
    }

    @Test
    public void logoutRevokesTheTokensAndEndsTheSession() throws Exception {
        String accessToken = login().getString("access_token");
        Callback result = new Callback();
        auth.logout(ENV, result);
        await(() -> result.done);
        assertNull(result.error);
        assertFalse(server.isValidAccessToken(accessToken));
        assertEquals(0, server.sessionCount());
        assertNull(cache.get("at").value());
    }

    @Test
    public void clearTokensEmptiesTheCache() {
        cache.put("at", new ExpiringValue<>("a", System.currentTimeMillis() + DAY));
        cache.put("rt", new ExpiringValue<>("r", System.currentTimeMillis() + DAY));
        auth.clearTokens();
        assertNull(cache.get("at").value());
        assertNull(cache.get("rt").value());
    }

    @Test
    public void signInIsSilentFirstThenShowsTheSignInPage() throws Exception {
        Listener first = new Listener();
        auth.signIn(ENV, first);
        follow(open());
        await(() -> first.done);
        assertTrue(first.silent);
        assertNotNull(first.error);

        Listener second = new Listener();
        auth.signIn(ENV, second);
        String redirect = follow(open());
        await(() -> second.done);
        assertFalse(second.silent);
        assertTrue(redirect, redirect.contains("code=" + second.grantCode + "&"));
    }

    @Test
    public void aSilentSignInThatGetsNoAnswerIsCancelled() {
        Listener listener = new Listener();
        auth.signIn(ENV, listener);
        open();
        ShadowLooper.idleMainLooper(20, TimeUnit.SECONDS);
        await(() -> listener.done);
        assertTrue(listener.silent);
        assertNull(listener.code);
        assertEquals("Sign-in failed: Operation cancelled", listener.error);
    }

    @Test
    public void signOutEndsTheSession() throws Exception {
        Callback signedIn = new Callback();
        auth.accessToken(ENV, false, signedIn);
        follow(open());
        await(() -> signedIn.done);
        assertEquals(1, server.sessionCount());

        Listener listener = new Listener();
        auth.signOut(ENV, listener);
        await(() -> listener.done);
        assertTrue(listener.signedOut);
        assertEquals(0, server.sessionCount());
    }

    @Test
    public void cancelFromThePageEndsTheSignInAsCancelled() {
        WebPage page = WebPage.attach();
        Callback result = new Callback();
        auth.accessToken(ENV, false, result);
        ActivityController<InAppSsoWebViewActivity> screen = start();
        page.request("auth", 1, "cancel", null);
        assertTrue(screen.get().isFinishing());
        screen.pause().stop().destroy(); // as the system does with a finishing activity
        await(() -> result.done);
        assertEquals(AuthException.ErrorCode.OPERATION_CANCELLED.code, result.error.getCode());
    }

    /** The whole login: a silent attempt that the server answers login_required, then the page. */
    private JSONObject login() {
        Callback result = new Callback();
        auth.login(ENV, null, result);
        follow(open());
        follow(open());
        await(() -> result.done);
        assertNull(result.error);
        return result.json;
    }

    /** The sign-in screen the app started. */
    private InAppSsoWebViewActivity open() {
        return start().get();
    }

    private ActivityController<InAppSsoWebViewActivity> start() {
        Intent[] started = new Intent[1];
        await(() -> (started[0] = shadowOf(host).getNextStartedActivity()) != null);
        return Robolectric.buildActivity(InAppSsoWebViewActivity.class, started[0]).setup();
    }

    /** The browser's part: loads the screen's page and hands the redirect to its client. */
    private String follow(InAppSsoWebViewActivity screen) {
        try {
            WebView web = screen.findViewById(R.id.webView);
            String url = shadowOf(web).getLastLoadedUrl();
            CookieManager cookies = CookieManager.getInstance();
            HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setInstanceFollowRedirects(false);
            if (cookies.getCookie(url) != null) {
                conn.setRequestProperty("Cookie", cookies.getCookie(url));
            }
            String location = conn.getHeaderField("Location");
            if (conn.getHeaderField("Set-Cookie") != null) {
                cookies.setCookie(url, conn.getHeaderField("Set-Cookie"));
            }
            shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, location);
            return location;
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    private static void await(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            ShadowLooper.idleMainLooper();
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    private static final class Callback extends OAuthTokens.AbstractCallback<JSONObject> {
        volatile boolean done;
        JSONObject json;
        AuthException error;

        @Override
        public void success(JSONObject json) {
            this.json = json;
            done = true;
        }

        @Override
        public void fail(AuthException error) {
            this.error = error;
            done = true;
        }
    }

    private static final class Listener implements AuthBridge.AuthResultListener {
        volatile boolean done;
        boolean silent;
        boolean signedOut;
        String grantCode;
        Integer code;
        String error;

        @Override
        public void onSignedIn(boolean silent, String grantCode) {
            this.silent = silent;
            this.grantCode = grantCode;
            done = true;
        }

        @Override
        public void onError(boolean silent, Integer code, String error) {
            this.silent = silent;
            this.code = code;
            this.error = error;
            done = true;
        }

        @Override
        public void onSignedOut() {
            signedOut = true;
            done = true;
        }
    }
}
