/*
 * Plays streams with ad parameters through the player that PlayerTestBase sets up, and checks both
 * what the engine opens and what the measurement SDKs record. Each SDK class keeps a static log
 * (ImaSdkFactory.requests, Client.log, AppSdk.log, StreamingAnalytics.log,
 * StreamStitcherHelper.sessions) that is cleared before each test. The tests poll those logs with
 * await because ad events and heartbeats arrive asynchronously. Covered are IMA live plays,
 * FreeWheel VOD plays, a stop during an ad, an unknown IMA asset, and content measurement followed
 * from play to stop.
 */
package com.syvelor.vue.nexplayer.app;

import static com.syvelor.vue.testing.App.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.media.session.MediaSession;
import android.util.Base64;

import com.comscore.streaming.StreamingAnalytics;
import com.conviva.api.Client;
import com.google.ads.interactivemedia.v3.api.ImaSdkFactory;
import com.nielsen.app.sdk.AppSdk;

import java.net.URLEncoder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import tv.freewheel.hybrid.StreamStitcherHelper;

/** Ads as stubs/standin/ad-standin.json gives them, from the ad servers' stand-in. */
@RunWith(RobolectricTestRunner.class)
public class AdsAndMeasurementTest extends PlayerTestBase {
    /**
     * freewheelParams members for an IMA dynamic-ad-insertion live play; the %s slot takes the
     * asset id, so "asset-1" selects a stream with ads and "asset-none" one the ad side does not
     * know.
     */
    private static final String DFP_LIVE = "\"freewheelParams\":{\"DAI_METHOD\":\"dfp_live\",\"DFP_ASSET_ID\":\"%s\""
            + ",\"AD_INSIGHTS\":true,\"CSID\":\"csid-1\",\"AGE_CODE\":\"25\",\"GENDER_CODE\":\"F\",\"ZIP_CODE\":\"501\",\"AIRING_DURATION_SEC\":\"1800\"}";

    /** asset-1: ad 701 (creative 801, 2 s) 1 s into the play, and a later break. */
    @Test
    public void anImaLivePlayPlaysTheStitchedStreamAndReportsItsAds() throws Exception {
        play(base + "/live.m3u8", true, String.format(DFP_LIVE, "asset-1"));
        await("stitched stream playing", () -> engine.getState() == 3);
        // The engine opens the stitched stream returned for the asset, not the live URL passed to
        // play.
        assertEquals("http://dai.ads.example/dai/asset-1/master.m3u8", engine.openedPath);
        assertEquals("0", ImaSdkFactory.requests.get(0).adTagParameters.get("imafw_lat"));
        String pods = payload("videoplayer", "onImaAdPodsReceived").getString("adPodsJson");
        // The 1.0 to 3.0 span is ad 701, starting 1 s into the play and lasting 2 s.
        assertTrue(pods, pods.contains("\"count\": \"2\"") && pods.contains("{\"start\": \"1.0\", \"end\": \"3.0\""));

        // comScore metadata is 1 during an ad and 0 on content here; the wait needs a 0 logged
        // after the first 1, meaning the break has ended.
        await("the ad break over", () -> StreamingAnalytics.log.indexOf("setMetadata 1") >= 0
                && StreamingAnalytics.log.lastIndexOf("setMetadata 0") > StreamingAnalytics.log.indexOf("setMetadata 1"));
        // Nielsen got metadata naming creative 801, the creative of ad 701.
        assertTrue(AppSdk.log.toString(), AppSdk.log.stream().anyMatch(l -> l.startsWith("loadMetadata") && l.contains("801")));
        // the ad period's end: Conviva closes the pod it opened, and Nielsen is back on content
        await("the ad period over", () -> Client.log.stream().anyMatch(l -> l.endsWith("Conviva.PodEnd")));
        assertTrue(Client.log.toString(), Client.log.stream().anyMatch(l -> l.endsWith("Conviva.PodStart")));
        // A reduce that keeps the right-hand item yields the last loadMetadata line, which must be
        // content once the break is over.
        String last = AppSdk.log.stream().filter(l -> l.startsWith("loadMetadata")).reduce((a, b) -> b).get();
        assertTrue(last, last.contains("\"type\":\"content\""));
    }

    /** A play stopped during ad 701: comScore measures the next play as content. */
    @Test
    public void aPlayAfterOneStoppedInAnAdIsMeasuredAsContent() throws Exception {
        play(base + "/live.m3u8", true, String.format(DFP_LIVE, "asset-1"));
        // Waits until comScore is told an ad is playing before stopping, so the stop lands inside
        // ad 701.
        await("the ad", () -> StreamingAnalytics.log.contains("setMetadata 1"));
        page.message("videoplayer", "stop", null);
        await("stopped", () -> page.last("videoplayer", "onStop") != null);
        play(base + "/vod.m3u8", false, null);
        java.util.List<String> log = StreamingAnalytics.log;
        // Only the log after the newest createPlaybackSession is checked, so the stopped play's ad
        // metadata can't satisfy the checks; the new session must have reached notifyPlay first.
        await("the next play", () -> (base + "/vod.m3u8").equals(engine.openedPath)
                && log.subList(log.lastIndexOf("createPlaybackSession"), log.size()).contains("notifyPlay"));
        // A 0 in that slice means the new session began as content rather than keeping the stopped
        // ad's state.
        assertTrue(log.toString(), log.subList(log.lastIndexOf("createPlaybackSession"), log.size()).contains("setMetadata 0"));
    }

    @Test
    public void anUnknownImaStreamIsAnAdErrorAndNothingPlays() throws Exception {
        play(base + "/live.m3u8", true, String.format(DFP_LIVE, "asset-none"));
        await("error", () -> page.last("videoplayer", "onError") != null);
        // The error comes before any stream reaches the engine, so nothing is opened.
        assertEquals(10007, payload("videoplayer", "onError").getInt("errorCode"));
        assertNull(engine.openedPath);
    }

    /** csid-1: a preroll of ads 701 and 702, 2 s each, and a midroll of ad 702 at 4 s of content, 8 s of the stream. */
    @Test
    public void aFreeWheelPlayPlaysTheStitchedStreamAndReportsItsAds() throws Exception {
        // A FreeWheel play of the VOD URL; CSID, AIRING_ID and PLAYER_PROFILE reappear in the
        // opened URL as csid, caid and prof.
        play(base + "/vod.m3u8", false, "\"freewheelParams\":{\"DAI_METHOD\":\"freewheel\",\"CSID\":\"csid-1\""
                + ",\"AGE_CODE\":\"25\",\"GENDER_CODE\":\"F\",\"ZIP_CODE\":\"501\",\"PLAYER_PROFILE\":\"prof-1\",\"AIRING_ID\":\"77\""
                + ",\"AIRING_DURATION_SEC\":\"1800\"}");
        await("ad pods", () -> page.last("videoplayer", "onAdPodsReceived") != null);
        String proxy = engine.openedPath;
        assertTrue(proxy, proxy.startsWith("http://5cfe7.s.fwmrm.net/ad/g/1?nw=380903&metr=1031&csid=csid-1&caid=77&prof=prof-1"));
        // The content URL travels URL-encoded in the _fw_lpu parameter.
        assertTrue(proxy, proxy.contains("_fw_lpu=" + URLEncoder.encode(base + "/vod.m3u8", "UTF-8")));
        // adPodsXML arrives as Base64 without line wraps; decoded as UTF-8, it holds the ad slots,
        // with the preroll at 0.0.
        String xml = new String(Base64.decode(payload("videoplayer", "onAdPodsReceived").getString("adPodsXML"), Base64.NO_WRAP), "UTF-8");
        assertTrue(xml, xml.contains("<temporalAdSlot customId=\"pre\" timePosition=\"0.0\" timePositionClass=\"preroll\">"));
        // The cookie request to the ad server carries the csid and lat=0.
        await("cookie set", () -> services.ads.requests.stream().anyMatch(r -> r.contains("/c?mode=set&csid=csid-1") && r.contains("lat=0")));

        // the stitched preroll plays: ad 701's ID3 tag reaches the session, and its metrics renderer reports it through
        StreamStitcherHelper session = StreamStitcherHelper.sessions.get(0);
        // The first recorded stitcher session belongs to this play, since setup cleared the list.
        await("ad 701 complete", () -> session.log.contains("ad 701 complete"));
        // TIT2 701 0 is ad 701's ID3 title frame as the session received it; a midPoint event must
        // be logged as well.
        assertTrue(session.log.toString(), session.log.contains("TIT2 701 0") && session.log.contains("ad 701 midPoint"));
        // Nielsen and comScore measure the midroll where it plays
        await("the midroll measured", () -> AppSdk.log.stream().anyMatch(l -> l.contains("\"title\":\"mid\""))
                && StreamingAnalytics.log.stream().filter("setMetadata 1"::equals).count() == 2);
        assertTrue(engine.getCurrentPosition() + " ms", engine.getCurrentPosition() >= 8000);
    }

    @Test
    public void measurementListenersFollowTheSession() throws Exception {
        // the session the app's start hands the player
        MediaSession mediaSession = ReflectionHelpers.getField(app.activity, "mSession");
        // Debug is enabled first; the debugInfo payload read below reports the player state and
        // stream URL.
        page.message("debug", "enabling", "\"enabled\":true");
        play(base + "/vod.m3u8", false, null);
        // Program info sent after the play starts gives Conviva the channel name used in its
        // session name.
        page.message("telemetry", "programInfo", "\"channelName\":\"News\",\"showTitle\":\"Evening\",\"airingID\":42");
        await("heartbeat", () -> page.last("videoplayer", "onHeartbeat") != null);

        // The Conviva session name ends in the video type and channel, "VOD-News".
        assertTrue(Client.log.toString(), Client.log.stream().anyMatch(l -> l.startsWith("createSession") && l.endsWith(" VOD-News")));
        assertTrue(Client.log.contains("setPlayerState PLAYING"));
        assertTrue(AppSdk.log.toString(), AppSdk.log.stream().anyMatch(l -> l.startsWith("play ")));
        // comScore's calls for a content play: a session, content metadata 0, and the play.
        assertTrue(StreamingAnalytics.log.containsAll(java.util.Arrays.asList("createPlaybackSession", "setMetadata 0", "notifyPlay")));
        assertEquals("PLAYING", payload("debug", "debugInfo").getString("playerState"));
        assertEquals(base + "/vod.m3u8", payload("debug", "debugInfo").getString("streamUrl"));
        // The session taken from the activity is active while playing and must go inactive after
        // stop.
        assertTrue(mediaSession.isActive());
        // segment 1 carries an ID3 tag: Nielsen's private frame and the ESNI ping
        await("the stream's ID3 tag", () -> page.last("videoplayer", "onEsniTag") != null
                && AppSdk.log.stream().anyMatch(l -> l.startsWith("sendID3 www.nielsen.com/")));

        page.message("videoplayer", "stop", null);
        // Stop closes each measurement: Conviva cleans up, Nielsen gets end, and the media session
        // goes inactive.
        await("sessions closed", () -> Client.log.stream().anyMatch(l -> l.startsWith("cleanupSession")) && AppSdk.log.contains("end")
                && !mediaSession.isActive());
    }

    /** An airing duration with decimals: Conviva's session opens and the heartbeats go on. */
    @Test
    public void aDecimalAiringDurationIsMeasured() throws Exception {
        // Only AIRING_DURATION_SEC is given, as "1800.0"; two heartbeats show the play goes on
        // after the value is read.
        play(base + "/live.m3u8", true, "\"freewheelParams\":{\"AIRING_DURATION_SEC\":\"1800.0\"}");
        page.message("telemetry", "programInfo", "\"channelName\":\"News\",\"showTitle\":\"Evening\",\"airingID\":42");
        await("heartbeats", () -> count("videoplayer", "onHeartbeat") >= 2);
        assertTrue(Client.log.toString(), Client.log.stream().anyMatch(l -> l.startsWith("createSession")));
    }
}
