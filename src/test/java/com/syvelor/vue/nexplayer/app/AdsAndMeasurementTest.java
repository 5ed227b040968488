package com.syvelor.vue.nexplayer.app;

import static com.syvelor.vue.testing.App.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.media.session.MediaSession;
import android.util.Base64;

import com.comscore.streaming.StreamingAnalytics;
import com.conviva.api.Client;
import com.google.ads.interactivemedia.v3.api.AdEvent;
import com.google.ads.interactivemedia.v3.api.ImaSdkFactory;
import com.nielsen.app.sdk.AppSdk;

import java.net.URLEncoder;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import tv.freewheel.hybrid.StreamStitcherHelper;

@RunWith(RobolectricTestRunner.class)
public class AdsAndMeasurementTest extends PlayerTestBase {
    private static final String DFP_LIVE = "\"freewheelParams\":{\"DAI_METHOD\":\"dfp_live\""
            + ",\"DFP_ASSET_ID\":\"asset-1\",\"CSID\":\"csid-1\",\"AGE_CODE\":\"25\",\"GENDER_CODE\":\"F\",\"ZIP_CODE\":\"501\"}";

    @Test
    public void anImaItemPlaysTheStitchedStreamAndThePageGetsItsAdPods() throws Exception {
        play(base + "/live.m3u8", true, DFP_LIVE);
        assertEquals(1, ImaSdkFactory.requests.size());
        ImaSdkFactory.Request request = ImaSdkFactory.requests.get(0);
        assertEquals("asset-1", request.assetKey);
        assertEquals("csid-1", request.adTagParameters.get("imafw_csid"));
        assertEquals("1", request.adTagParameters.get("imafw_lat"));
        assertNull(engine.openedPath);

        ImaSdkFactory.Manager manager = request.serve("stream-1", base + "/vod.m3u8", new double[] {0, 30}, new double[] {300, 330});
        await("stitched stream playing", () -> engine.getState() == 3);
        assertEquals(base + "/vod.m3u8", engine.openedPath);
        String pods = payload("videoplayer", "onImaAdPodsReceived").getString("adPodsJson");
        assertTrue(pods, pods.contains("\"count\": \"2\"") && pods.contains("\"start\": \"300.0\""));

        manager.fire(AdEvent.AdEventType.STARTED, null);
        assertTrue(StreamingAnalytics.log.contains("setMetadata 1"));
        page.message("videoplayer", "stop", null);
        await("IMA stream stopped", () -> manager.destroyed);
    }

    @Test
    public void anUnansweredImaRequestTimesOutAndALateAnswerIsDropped() throws Exception {
        play(base + "/live.m3u8", true, DFP_LIVE);
        ShadowLooper.idleMainLooper(15, TimeUnit.SECONDS);
        assertEquals(10008, payload("videoplayer", "onError").getInt("errorCode"));
        ImaSdkFactory.requests.get(0).serve("stream-1", base + "/vod.m3u8");
        ShadowLooper.idleMainLooper();
        assertNull(engine.openedPath);
    }

    @Test
    public void anImaErrorReachesThePageAndNothingPlays() throws Exception {
        play(base + "/live.m3u8", true, DFP_LIVE);
        ImaSdkFactory.requests.get(0).fail("stream not found");
        assertEquals(10007, payload("videoplayer", "onError").getInt("errorCode"));
        ImaSdkFactory.requests.get(0).serve("stream-1", base + "/vod.m3u8");
        ShadowLooper.idleMainLooper();
        assertNull(engine.openedPath);
    }

    @Test
    public void aFreeWheelItemPlaysThroughTheProxyAndThePageGetsItsAdPods() throws Exception {
        await("sync token", () -> requested.contains("/s"));
        play(base + "/live.m3u8", true, "\"freewheelParams\":{\"DAI_METHOD\":\"freewheel\",\"CSID\":\"csid-1\""
                + ",\"AGE_CODE\":\"25\",\"GENDER_CODE\":\"F\",\"ZIP_CODE\":\"501\",\"PLAYER_PROFILE\":\"prof-1\",\"AIRING_ID\":\"77\""
                + ",\"AIRING_DURATION_SEC\":\"1800\"}");
        await("ad pods", () -> page.last("videoplayer", "onAdPodsReceived") != null);
        String proxy = engine.openedPath;
        assertTrue(proxy, proxy.startsWith("http://5cfe7.s.fwmrm.net/ad/g/1?nw=380903&metr=1031&csid=csid-1&caid=77&prof=prof-1"));
        assertTrue(proxy, proxy.contains("_fw_lpu=" + URLEncoder.encode(base + "/live.m3u8", "UTF-8")));
        StreamStitcherHelper session = StreamStitcherHelper.sessions.get(0);
        assertEquals(proxy, session.url.toString());
        assertTrue(session.started);
        String xml = new String(Base64.decode(payload("videoplayer", "onAdPodsReceived").getString("adPodsXML"), Base64.NO_WRAP), "UTF-8");
        assertEquals(SMART_XML, xml);
        await("cookie set", () -> requested.stream().anyMatch(r -> r.startsWith("/c?mode=set&csid=csid-1")));
        await("progress fed", () -> !session.log.isEmpty());
    }

    @Test
    public void measurementListenersFollowTheSession() throws Exception {
        // the session the app's start hands the player
        MediaSession mediaSession = ReflectionHelpers.getField(app.activity, "mSession");
        page.message("debug", "enabling", "\"enabled\":true");
        play(base + "/vod.m3u8", false, null);
        page.message("telemetry", "programInfo", "\"channelName\":\"News\",\"showTitle\":\"Evening\",\"airingID\":42");
        await("heartbeat", () -> page.last("videoplayer", "onHeartbeat") != null);

        assertTrue(Client.log.toString(), Client.log.stream().anyMatch(l -> l.startsWith("createSession") && l.endsWith(" VOD-News")));
        assertTrue(Client.log.contains("setPlayerState PLAYING"));
        assertTrue(AppSdk.log.toString(), AppSdk.log.stream().anyMatch(l -> l.startsWith("play ")));
        assertTrue(StreamingAnalytics.log.containsAll(java.util.Arrays.asList("createPlaybackSession", "setMetadata 0", "notifyPlay")));
        assertEquals("PLAYING", payload("debug", "debugInfo").getString("playerState"));
        assertEquals(base + "/vod.m3u8", payload("debug", "debugInfo").getString("streamUrl"));
        assertTrue(mediaSession.isActive());

        page.message("videoplayer", "stop", null);
        await("sessions closed", () -> Client.log.stream().anyMatch(l -> l.startsWith("cleanupSession")) && AppSdk.log.contains("end")
                && !mediaSession.isActive());
    }
}
