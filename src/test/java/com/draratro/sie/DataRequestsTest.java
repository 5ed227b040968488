/*
 * Runs the Endpoints and VuefilesApi data requests against the ApiStandIn that Backend starts
 * before each test and stops after it. Each request goes through Backend.run, which blocks until
 * onSuccess or onError has fired and reports which one did. Most tests call signIn first, because
 * its Token answer opens the session the later requests use. The last two tests show how errors
 * affect that session: an error envelope leaves it in place, but a request that gets no response
 * at all ends it, so the next request fails with "reqPayload missing".
 */
package com.draratro.sie;

import static com.draratro.sie.Backend.run;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.draratro.sie.http.model.DefaultModel;
import com.draratro.sie.http.model.list.ModelList;
import com.draratro.sie.nightraven.data.Endpoints;
import com.draratro.sie.nightraven.data.api.cdn.files.VuefilesApi;
import com.draratro.sie.nightraven.data.environment.Environment;
import com.draratro.sie.nightraven.data.environment.NpEnvironment;
import com.draratro.sie.nightraven.data.environment.ProductionEnvironment;
import com.draratro.sie.nightraven.data.model.ChannelMetadataList;
import com.draratro.sie.nightraven.data.model.Profile;
import com.draratro.sie.nightraven.data.model.Profiles;
import com.draratro.sie.nightraven.data.model.Program;
import com.draratro.sie.nightraven.data.model.Stream;
import com.draratro.sie.nightraven.data.model.Token;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.ApiStandIn;

@RunWith(RobolectricTestRunner.class)
public class DataRequestsTest {
    /**
     * NpEnvironment is the same environment that Backend.start builds the ApiStandIn with. Every
     * request here uses it, except the request that is meant to be unreachable.
     */
    private static final Environment env = new NpEnvironment();
    private ApiStandIn api;

    /**
     * Starts a new ApiStandIn for each test, inside the test's Robolectric environment, as Backend
     * requires. Backend.start also sets the JVM's trust store and HTTPS proxy properties.
     */
    @Before
    public void startBackend() throws Exception {
        api = Backend.start();
    }

    /**
     * Backend.stop clears only the proxy properties. The trust-store properties stay set until the
     * next start writes them again.
     */
    @After
    public void stopBackend() throws Exception {
        Backend.stop(api);
    }

    /**
     * Signs in with fixed device, platform and access values. The response headers carry
     * reqPayload, which tokenOpensASession checks.
     */
    private static Backend.Outcome<Token, DefaultModel> signIn() throws InterruptedException {
        return run(Endpoints.LiveEpgService.get(env, "duid-1", "android_tv", "access-1"));
    }

    @Test
    public void tokenOpensASession() throws Exception {
        Backend.Outcome<Token, DefaultModel> token = signIn();
        assertTrue(token.ok);
        assertTrue(token.result.model.profilesExist);
        assertEquals("u-1001", token.result.model.uuid);
        assertNotNull(token.result.response.headers.get("reqPayload"));
    }

    @Test
    public void profilesThenProfileInfo() throws Exception {
        signIn();
        Backend.Outcome<Profiles, DefaultModel> profiles = run(Endpoints.ChannelService.get(env));
        assertTrue(profiles.ok);
        assertEquals("10001", profiles.result.model.homeZipCode);
        // The stubs return two profiles, and index 1 is the second one, "Ben".
        ModelList<Profile> list = profiles.result.model.getProfiles();
        assertEquals(2, list.size());
        Profile ben = list.get(1);
        assertEquals("Ben", ben.profileName);

        // The info request fills the Profile it was given, so the model returned is that same
        // object (assertSame) and its info field is now set.
        Backend.Outcome<Profile, DefaultModel> info = run(Endpoints.ChannelService.info(env, ben));
        assertTrue(info.ok);
        assertSame(ben, info.result.model);
        assertNotNull(ben.info);
    }

    @Test
    public void liveEpgGivesTheProgramOnAir() throws Exception {
        signIn();
        Backend.Outcome<Program, DefaultModel> now = run(Endpoints.ProfileService.currentProgram(env, 42));
        assertTrue(now.ok);
        // The millis modulo 86400000 is the time since UTC midnight, and below 43200000 means
        // before noon. At 09:00 UTC that is 32400000, so the test expects program 77; at 15:00 it
        // is 54000000, so it expects 78.
        boolean morning = System.currentTimeMillis() % 86400000L < 43200000L;
        assertEquals(morning ? 77 : 78, now.result.model.id);
        assertTrue(now.result.model.isLive());
    }

    @Test
    public void programDetailsForAnAiring() throws Exception {
        signIn();
        // Asks for program 80 with airing 932. The model holds all three airings, and airing()
        // returns the requested airing, 932.
        Backend.Outcome<Program, DefaultModel> program = run(Endpoints.EpgDetailsService.details(env, 80, 932));
        assertTrue(program.ok);
        assertEquals("Harbour", program.result.model.displayTitle);
        assertEquals(3, program.result.model.getAirings().size());
        assertEquals(932, program.result.model.airing().airingId);
    }

    @Test
    public void streamOfAChannel() throws Exception {
        signIn();
        Backend.Outcome<Stream, DefaultModel> stream = run(Endpoints.MediaService.channel(env, 42));
        assertTrue(stream.ok);
        assertEquals("https://video.cdn.example/live/42/master.m3u8", stream.result.model.url);
        assertEquals("live", stream.result.model.streamType);
    }

    @Test
    public void cdnChannelAndStreamMetadata() throws Exception {
        // These CDN requests run without signIn and take their environment and platform from
        // VuefilesApi's own parameters.
        Backend.Outcome<ChannelMetadataList, DefaultModel> channels =
                run(VuefilesApi.ChannelMetadataUrls.get(VuefilesApi.Environment2.PROD, VuefilesApi.Platform.ANDROID_TV));
        assertTrue(channels.ok);
        ChannelMetadataList.ChannelMetadata news = channels.result.model.metadata(42);
        assertEquals("live", news.vmf);
        assertEquals("nn", news.adTags.getString("net"));
        // A channel missing from the list gives null from metadata rather than an exception.
        assertNull(channels.result.model.metadata(43));

        Backend.Outcome<Stream, DefaultModel> stream = run(VuefilesApi.StreamUrls.get(42,
                VuefilesApi.StreamUrls.StreamType.CHANNEL, "1.0", VuefilesApi.Environment2.PROD, VuefilesApi.Platform.ANDROID_TV));
        assertTrue(stream.ok);
        assertEquals("dfp_live", stream.result.model.daiMethod);
        assertEquals("asset-42", stream.result.model.dfp.assetId("akamai"));
        // assetId returns null for a name that has no entry in the dfp block.
        assertNull(stream.result.model.dfp.assetId("level3"));
    }

    @Test
    public void errorEnvelopeReachesOnErrorAndKeepsTheSession() throws Exception {
        signIn();
        // Program 999 comes back as a 404 envelope and goes to onError, with the status and the
        // JSON code both 404. The ChannelService request that follows still succeeds.
        Backend.Outcome<Program, DefaultModel> missing = run(Endpoints.EpgDetailsService.details(env, 999));
        assertFalse(missing.ok);
        assertEquals(404, missing.result.response.statusCode);
        assertEquals(404, missing.result.error.getJson().get("code").toInt());
        assertTrue(run(Endpoints.ChannelService.get(env)).ok);
    }

    @Test
    public void failedRequestHasNoResponseAndEndsTheSession() throws Exception {
        signIn();
        // ProductionEnvironment gets no response here, so result.response is null. After that, a
        // request in env fails with "reqPayload missing", so the failure dropped the session that
        // signIn opened.
        Backend.Outcome<Profiles, DefaultModel> unreachable = run(Endpoints.ChannelService.get(new ProductionEnvironment()));
        assertFalse(unreachable.ok);
        assertNull(unreachable.result.response);

        Backend.Outcome<Profiles, DefaultModel> after = run(Endpoints.ChannelService.get(env));
        assertFalse(after.ok);
        assertEquals("reqPayload missing", after.result.error.getJson().get("message").toString());
    }
}
