package com.syvelor.vue.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.Bundle;
import android.util.Base64;
import android.webkit.CookieManager;

import com.draratro.sie.Backend;
import com.syvelor.vue.auth.AuthManager;
import com.syvelor.vue.auth.EnvironmentRegistry;
import com.syvelor.vue.auth.AuthEnvironment;
import com.syvelor.vue.auth.cache.TokenCache;
import com.syvelor.vue.crypto.KeyStoreCipher;
import com.syvelor.vue.stub.signin.SignInServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import standin.ApiStandIn;

@RunWith(RobolectricTestRunner.class)
public class PlaybackResolverTest {
    private static final boolean MORNING = System.currentTimeMillis() % 86400000L < 43200000L;
    private ApiStandIn api;
    private SignInServer signIn;
    private Activity activity;
    private UiContracts.BaseModule result;
    private UiContracts.ErrorCode error;

    @Before
    public void signedIn() throws Exception {
        api = Backend.start();
        activity = Robolectric.buildActivity(Activity.class).create().get();
        KeyStoreCipher.genKeys(activity);
        AuthEnvironment env = AuthManager.getInstance(activity, new EnvironmentRegistry(activity)).getEnvironment("production");
        signIn = new SignInServer("tv-client", "tv-secret");
        env.baseUri = signIn.base();
        env.npEnvironment = signIn.base();
        env.redirectUri = signIn.redirectUri();
        env.credentials = Base64.encodeToString("tv-client:tv-secret".getBytes(), Base64.NO_WRAP);
        // the user signed in on this device before: the browser keeps the sign-in session's cookie
        HttpURLConnection page = (HttpURLConnection) new URL(signIn.base() + "/2.0/oauth/authorize?response_type=code&client_id=tv-client&redirect_uri="
                + URLEncoder.encode(signIn.redirectUri(), "UTF-8")).openConnection();
        page.setInstanceFollowRedirects(false);
        CookieManager.getInstance().setCookie(signIn.base(), page.getHeaderField("Set-Cookie"));
    }

    @After
    public void stop() throws Exception {
        PlaybackResolver.destroy();
        AuthManager.deleteInstance();
        signIn.stop();
        Backend.stop(api);
    }

    private void resolve(String... extras) throws InterruptedException {
        Bundle link = new Bundle();
        link.putString("action", "play");
        for (int i = 0; i < extras.length; i += 2) link.putString(extras[i], extras[i + 1]);
        assertTrue(PlaybackResolver.instance().resolve(activity, link, new UiContracts.Listener2() {
            @Override
            public void onSuccess(UiContracts.BaseModule data) {
                result = data;
            }

            @Override
            public void onFail(UiContracts.ErrorCode code) {
                error = code;
            }
        }));
        Backend.await(() -> result != null || error != null);
        assertNull(error);
    }

    @Test
    public void channelLinkPlaysWhatIsOnAir() throws Exception {
        resolve("channel_id", "42", "profile_id", "6");
        // the login step signed in silently with the session, and cached the tokens it was given
        assertEquals("GET /2.0/oauth/authorize prompt=none", signIn.calls.get(1));
        assertTrue(signIn.isValidAccessToken(new TokenCache(activity).getSharedPreferencesString("at")));
        assertEquals(MORNING ? 77 : 78, result.program.id);
        assertEquals(6, result.profile.profileId);
        assertEquals("https://video.cdn.example/live/42/master.m3u8", result.stream.url);
        // channel 42's metadata asks for ad insertion: the CDN stream file's method is merged in
        assertEquals("dfp_live", result.stream.daiMethod);
        assertNotNull(result.reqPayload);
    }

    @Test
    public void programLinkPlaysItsAiringOrTheLiveChannel() throws Exception {
        resolve("program_id", "77", "airing_id", "901");
        assertEquals("Morning News", result.program.title);
        assertEquals(5, result.profile.profileId);
        assertEquals(MORNING ? "https://video.cdn.example/live/42/master.m3u8"
                : "https://video.cdn.example/vod/901/master.m3u8", result.stream.url);
    }
}
