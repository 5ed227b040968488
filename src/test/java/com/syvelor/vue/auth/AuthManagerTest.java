/*
 * Before each test the production AuthEnvironment is pointed at a SignInServer. Each test then
 * drives the app through helpers: ask sends a numbered request on the auth bridge, and start or
 * open waits for the InAppSsoWebViewActivity the app launches and builds it. follow fetches that
 * screen's URL and gives the server's redirect to the screen's WebView client, and answer waits
 * for the page's response with that id. TokenCache reads and seeds the tokens the app stores under
 * "at" and "rt". server.calls lists the requests the server received, in order.
 */
package com.syvelor.vue.auth;

import static com.syvelor.vue.testing.App.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.util.Base64;
import android.webkit.CookieManager;
import android.webkit.WebView;

import com.syvelor.vue.atv.R;
import com.syvelor.vue.auth.cache.TokenCache;
import com.syvelor.vue.cache.ExpiringValue;
import com.syvelor.vue.error.AuthException;
import com.syvelor.vue.stub.signin.SignInServer;
import com.syvelor.vue.testing.App;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

/**
 * The auth jobs as the page asks for them on the app's "auth" bridge, against the sign-in
 * stand-in. The test plays the browser: it loads the page the sign-in screen opens and hands the
 * server's redirect to the screen's WebView client.
 */
@RunWith(RobolectricTestRunner.class)
public class AuthManagerTest {
    /**
     * One day in milliseconds, 86400000. It gives seeded tokens an expiry well in the future.
     */
    private static final long DAY = 24 * 3600 * 1000L;

    private SignInServer server;
    private App app;
    private TokenCache cache;
    /**
     * JUnit creates a new instance for each test, so ids start at 1 in every test; ask
     * pre-increments this counter.
     */
    private int lastId;

    @Before
    public void setUp() throws Exception {
        // The client id and secret match the credentials below, "tv-client:tv-secret" encoded as
        // Base64 with NO_WRAP so there is no trailing newline.
        server = new SignInServer("tv-client", "tv-secret");
        app = App.start();
        // The fields of the environment object the app uses are rewritten, which sends its auth
        // calls to the server.
        AuthEnvironment env = AuthManager.getInstance().getEnvironment("production");
        env.baseUri = server.base();
        env.npEnvironment = server.base();
        env.redirectUri = server.redirectUri();
        env.credentials = Base64.encodeToString("tv-client:tv-secret".getBytes(), Base64.NO_WRAP);
        cache = new TokenCache(app.activity);
    }

    @After
    public void tearDown() {
        app.stop();
        server.stop();
    }

    @Test
    public void loginTriesSilentlyThenSignsInAndCachesTheTokens() throws Exception {
        JSONObject tokens = login();
        String accessToken = tokens.getString("access_token");
        assertTrue(server.isValidAccessToken(accessToken));
        assertFalse(tokens.getBoolean("silent"));
        assertEquals(accessToken, cache.getSharedPreferencesString("at"));
        // A full login makes three calls in order: a silent authorize with prompt=none, the
        // interactive authorize, then the token exchange.
        assertEquals(Arrays.asList("GET /2.0/oauth/authorize prompt=none", "GET /2.0/oauth/authorize",
                "POST /2.0/oauth/token"), server.calls);
    }

    @Test
    public void aLoginAskedDuringTheSignInGetsItsTokens() throws Exception {
        // The second login is asked while the interactive screen is already open. Both requests
        // get the same access token once that screen is followed.
        int first = ask("login", null);
        follow(open());
        InAppSsoWebViewActivity screen = open();
        int second = ask("login", null);
        String accessToken = answer(first, screen).getString("access_token");
        assertEquals(accessToken, answer(second).getString("access_token"));
    }

    @Test
    public void accessTokenSignsInWithoutCaching() throws Exception {
        // With silent false only one screen opens, and the token is not written to the cache.
        int id = ask("accessToken", "\"silent\":false");
        follow(open());
        assertTrue(server.isValidAccessToken(answer(id).getString("access_token")));
        assertNull(cache.get("at").value());
    }

    @Test
    public void tokenServesTheCachedTokens() throws Exception {
        String accessToken = login().getString("access_token");
        // Clearing the call list makes the empty check below prove that token answered from the
        // cache.
        server.calls.clear();
        assertEquals(accessToken, answer(ask("token", null)).getString("access_token"));
        assertTrue(server.calls.isEmpty());
    }

    @Test
    public void anAccessTokenAboutToExpireIsRefreshed() throws Exception {
        String old = login().getString("access_token");
        // Rewriting "at" to expire in 60000 ms, one minute, is enough to make the token request
        // refresh it. The old token is then revoked and the new one is cached.
        cache.put("at", new ExpiringValue<>(old, System.currentTimeMillis() + 60_000));
        String fresh = answer(ask("token", null)).getString("access_token");
        assertNotEquals(old, fresh);
        assertTrue(server.isValidAccessToken(fresh));
        assertFalse(server.isValidAccessToken(old));
        assertEquals(fresh, cache.getSharedPreferencesString("at"));
    }

    @Test
    public void aRefusedRefreshDropsTheTokensAndFails() throws Exception {
        long now = System.currentTimeMillis();
        // The access token expired 1 ms ago and the refresh token is one the server refuses. login
        // then makes only the refresh POST, returns the 400 invalid_grant error and clears "rt".
        cache.put("at", new ExpiringValue<>("stale", now - 1));
        cache.put("rt", new ExpiringValue<>("revoked", now + DAY));
        JSONObject error = answer(ask("login", null));
        assertEquals(400, error.getInt("networkStatusCode"));
        assertEquals("invalid_grant", error.getString("message"));
        assertNull(cache.get("rt").value());
        assertEquals(Arrays.asList("POST /2.0/oauth/token"), server.calls);
    }

    @Test
    public void logoutRevokesTheTokensAndEndsTheSession() throws Exception {
        String accessToken = login().getString("access_token");
        // The logout answer has no "code" field, and afterwards the server has no session and the
        // cached token is gone.
        assertFalse(answer(ask("logout", null)).has("code"));
        assertFalse(server.isValidAccessToken(accessToken));
        assertEquals(0, server.sessionCount());
        assertNull(cache.get("at").value());
    }

    @Test
    public void clearTokensEmptiesTheCache() {
        cache.put("at", new ExpiringValue<>("a", System.currentTimeMillis() + DAY));
        cache.put("rt", new ExpiringValue<>("r", System.currentTimeMillis() + DAY));
        // The cache is read without waiting for an answer, so clearTokens is expected to have
        // emptied it by the time the request call returns.
        ask("clearTokens", null);
        assertNull(cache.get("at").value());
        assertNull(cache.get("rt").value());
    }

    @Test
    public void signInIsSilentFirstThenShowsTheSignInPage() throws Exception {
        int first = ask("signIn", null);
        follow(open());
        assertTrue(answer(first).getBoolean("silent"));
        assertTrue(answer(first).has("errorMessage"));

        int second = ask("signIn", null);
        // The second signIn shows the page. Its grantCode must equal the redirect's code
        // parameter, and the trailing "&" keeps a mere prefix of the code from matching.
        String redirect = follow(open());
        assertFalse(answer(second).getBoolean("silent"));
        assertTrue(redirect, redirect.contains("code=" + answer(second).getString("grantCode") + "&"));
    }

    @Test
    public void aSilentSignInThatGetsNoAnswerIsCancelled() throws Exception {
        int id = ask("signIn", null);
        open();
        // The silent screen is never followed. Idling the main looper for 20 seconds lets the app
        // give up, and the answer is a cancellation without an errorCode.
        ShadowLooper.idleMainLooper(20, TimeUnit.SECONDS);
        JSONObject result = answer(id);
        assertTrue(result.getBoolean("silent"));
        assertFalse(result.has("errorCode"));
        assertEquals("Sign-in failed: Operation cancelled", result.getString("errorMessage"));
    }

    @Test
    public void signOutEndsTheSession() throws Exception {
        // An interactive sign-in leaves one server session, and signOut must bring the count back
        // to 0.
        answer(ask("accessToken", "\"silent\":false"), open());
        assertEquals(1, server.sessionCount());

        JSONObject result = answer(ask("signOut", null));
        assertFalse(result.has("errorMessage"));
        assertEquals(0, server.sessionCount());
    }

    @Test
    public void cancelFromThePageEndsTheSignInAsCancelled() throws Exception {
        int id = ask("accessToken", "\"silent\":false");
        // The controller is kept so the lifecycle can be driven after cancel, and the answer is
        // read once the screen is destroyed.
        ActivityController<InAppSsoWebViewActivity> screen = start();
        ask("cancel", null);
        assertTrue(screen.get().isFinishing());
        screen.pause().stop().destroy(); // as the system does with a finishing activity
        assertEquals(AuthException.ErrorCode.OPERATION_CANCELLED.code, answer(id).getInt("code"));
    }

    /** The whole login: a silent attempt that the server answers login_required, then the page. */
    private JSONObject login() throws Exception {
        // The first screen is the silent attempt, which follow answers with the server's redirect.
        // The second open is the interactive page, which answer follows.
        int id = ask("login", null);
        follow(open());
        JSONObject tokens = answer(id, open());
        assertFalse(tokens.has("code"));
        return tokens;
    }

    /** The page's request on the auth bridge for the production environment; returns its id. */
    private int ask(String message, String fields) {
        // The fields come after the environment and a comma, so callers pass bare JSON members.
        app.page.request("auth", ++lastId, message, "\"environment\":\"production\"" + (fields == null ? "" : "," + fields));
        return lastId;
    }

    /** The payload of the app's answer to the request id, once the browser has followed screen. */
    private JSONObject answer(int id, InAppSsoWebViewActivity screen) throws Exception {
        follow(screen);
        return answer(id);
    }

    private JSONObject answer(int id) throws Exception {
        // Polls until the page holds a response with this id, then reads its payload.
        await(() -> app.page.response(id) != null);
        return app.page.response(id).getJSONObject("payload");
    }

    /** The sign-in screen the app started. */
    private InAppSsoWebViewActivity open() {
        return start().get();
    }

    private ActivityController<InAppSsoWebViewActivity> start() {
        Intent[] started = new Intent[1];
        // The array lets the lambda hand back the intent. Each call takes the next started
        // activity, so successive opens get the screens in launch order.
        await(() -> (started[0] = shadowOf(app.activity).getNextStartedActivity()) != null);
        // setup drives the screen through create, start and resume, so it has loaded its URL into
        // the WebView.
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
            // Sends the cookies held for this URL and stores any Set-Cookie from the answer, so
            // successive follows reach the server as one browser.
            if (cookies.getCookie(url) != null) {
                conn.setRequestProperty("Cookie", cookies.getCookie(url));
            }
            // Reading a header sends the request, and because redirects are not followed this is
            // the server's redirect target.
            String location = conn.getHeaderField("Location");
            if (conn.getHeaderField("Set-Cookie") != null) {
                cookies.setCookie(url, conn.getHeaderField("Set-Cookie"));
            }
            // Unlike in CreateAccountTest, the client's return value is not checked here; only the
            // Location is returned.
            shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, location);
            return location;
        } catch (Exception e) {
            // Any I/O failure becomes a test failure, so callers need no handling.
            throw new AssertionError(e);
        }
    }

}
