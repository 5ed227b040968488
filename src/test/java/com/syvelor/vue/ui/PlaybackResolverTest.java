/*
 * Checks that PlaybackResolver turns a "play" link bundle into a module holding a program, a
 * profile and a stream. Before each test, servers on this machine are started, an activity is
 * built, cipher keys are generated and the AuthManager singleton is created. Each test then
 * resolves a link through resolve() and asserts on what the listener was given. Teardown destroys
 * the resolver, deletes the AuthManager instance and then stops the servers, so each test begins
 * with new singletons. Which program and stream are expected depends on whether the test runs
 * before or after noon UTC.
 */
package com.syvelor.vue.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.Bundle;

import com.syvelor.vue.auth.AuthManager;
import com.syvelor.vue.auth.EnvironmentRegistry;
import com.syvelor.vue.auth.cache.TokenCache;
import com.syvelor.vue.crypto.KeyStoreCipher;
import com.syvelor.vue.testing.App;
import com.syvelor.vue.testing.Services;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PlaybackResolverTest {
    /**
     * True when the time of day in UTC is before noon: epoch milliseconds modulo one day
     * (86,400,000) is compared with half a day (43,200,000). For example, 09:00 UTC leaves
     * 32,400,000, which is below the limit, so MORNING is true. It is computed once, when the
     * class loads.
     */
    private static final boolean MORNING = System.currentTimeMillis() % 86400000L < 43200000L;
    private Services services;
    private Activity activity;
    private UiContracts.BaseModule result;
    private UiContracts.ErrorCode error;

    /**
     * The servers start first, then the activity. Keys are generated before
     * AuthManager.getInstance is called on that activity.
     */
    @Before
    public void signedIn() throws Exception {
        services = Services.start();
        activity = Robolectric.buildActivity(Activity.class).create().get();
        KeyStoreCipher.genKeys(activity);
        AuthManager.getInstance(activity, new EnvironmentRegistry(activity));
    }

    /**
     * The resolver and AuthManager singletons are torn down before the servers stop.
     */
    @After
    public void stop() throws Exception {
        PlaybackResolver.destroy();
        AuthManager.deleteInstance();
        services.stop();
    }

    /**
     * Extras come in key/value pairs, so resolve("channel_id", "42", "profile_id", "6") adds two
     * strings beside action=play. An odd count throws at extras[i + 1]. resolve must return true,
     * meaning it accepted the link.
     */
    private void resolve(String... extras) throws InterruptedException {
        Bundle link = new Bundle();
        link.putString("action", "play");
        for (int i = 0; i < extras.length; i += 2) link.putString(extras[i], extras[i + 1]);
        // The callbacks only store what they are given. The waiting happens in App.await.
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
        // Blocks until one of the callbacks has fired. The test fails if that callback was onFail.
        App.await(() -> result != null || error != null);
        assertNull(error);
    }

    @Test
    public void channelLinkPlaysWhatIsOnAir() throws Exception {
        resolve("channel_id", "42", "profile_id", "6");
        // the login step signed in silently with the session, and cached the tokens it was given
        assertEquals("GET /2.0/oauth/authorize prompt=none", services.signIn.calls.get(1));
        assertTrue(services.signIn.isValidAccessToken(new TokenCache(activity).getSharedPreferencesString("at")));
        // Before noon UTC, program 77 is expected on channel 42; after noon, program 78.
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
        // Before noon UTC, program 77 is on air, so the live stream of channel 42 is played. After
        // noon, the stream of airing 901 is played instead.
        assertEquals(MORNING ? "https://video.cdn.example/live/42/master.m3u8"
                : "https://video.cdn.example/vod/901/master.m3u8", result.stream.url);
    }
}
