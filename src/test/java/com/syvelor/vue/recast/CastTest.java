/*
 * Drives casting end to end. The page sends bridge messages, the app talks to a receiver app on a
 * found TV, and the test checks both sides. The receiver records what it got, read back by name
 * with receiver.last. The app's replies to the page are read with page.last. Each test starts the
 * services and the app, caches a signed-in user's refresh token, and sends init. Most tests then
 * pick the TV in the route chooser and wait for the connection. The main looper is advanced by
 * hand, so the session start timeout is tested by idling it for set numbers of seconds.
 */
package com.syvelor.vue.recast;

import static com.syvelor.vue.testing.App.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.support.v7.app.MediaRouteChooserDialog;
import android.widget.ListView;

import com.google.android.gms.cast.Cast;
import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.CastSession;
import com.google.android.gms.cast.framework.SessionManager;
import com.syvelor.vue.auth.AuthEnvironment;
import com.syvelor.vue.auth.AuthManager;
import com.syvelor.vue.auth.cache.TokenCache;
import com.syvelor.vue.auth.session.TokenRequests;
import com.syvelor.vue.cache.ExpiringValue;
import com.syvelor.vue.testing.App;
import com.syvelor.vue.testing.Services;
import com.syvelor.vue.testing.WebPage;
import com.syvelor.vue.webview.bridge.JsBridge;
import com.syvelor.vue.webview.bridge.VideoPlayerBridge;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Proxy;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import standin.CastReceiverStandIn;

/** The page drives casting through the bridge; a receiver app on a found device answers as the protocol says. */
@RunWith(RobolectricTestRunner.class)
public class CastTest {
    private Services services;
    private App app;
    private WebPage page;
    /**
     * The TV from the services; it records each message it receives by name.
     */
    private CastReceiverStandIn receiver;

    @Before
    public void startCasting() throws Exception {
        services = Services.start();
        app = App.start();
        page = app.page;
        receiver = services.tv;
        // The sign-in comes before init, so a refresh token is already cached when a session
        // authorises the receiver.
        signIn(AuthManager.getInstance().getEnvironment("production"));
        page.message("recast", "init", null);
    }

    @After
    public void stopCasting() throws Exception {
        // The session is ended while the app and services are still running, before either is
        // stopped.
        page.message("recast", "endSession", null);
        app.stop();
        services.stop();
    }

    @Test
    public void pickingAReceiverConnectsAuthorisesAndAsksWhatPlays() throws JSONException {
        // The profile id is set before connecting, so it reaches the receiver's authParams as
        // profileId 7.
        page.message("recast", "setProfileID", "\"profileID\":7");
        // the found TV shows the cast button
        assertTrue(payload("recast", "onButtonVisibilityChange").getBoolean("isVisible"));
        connect();

        // The session events the page got, in order; see sessionEvents for the format.
        assertEquals(List.of("onSessionStarting", "onSessionStarted"), sessionEvents());
        assertEquals("Living Room TV", payload("recast", "onSessionEvent").getString("deviceName"));
        JSONObject auth = receiver.last("authParams");
        assertTrue(services.signIn.isValidAccessToken(auth.getString("access_token")));
        // The receiver must get the same device id the module holds in CastModule.duid.
        assertEquals(CastModule.duid, auth.getString("duid"));
        assertEquals(7, auth.getInt("profileId"));
        assertEquals("playbackItem", receiver.last("getProperty").getString("propertyName"));
        // the TV greets the session, and plays nothing yet
        assertEquals("adPods", payload("recast", "onConnect").getJSONArray("readOnlyProperties").getString(2));
        // No airing update has been sent because nothing has played yet.
        assertNull(page.last("recast", "onAiringUpdate"));
    }

    @Test
    public void playerCommandsReachTheReceiver() throws JSONException {
        connect();
        play("vod.m3u8", "A2", 90);
        JSONObject play = receiver.last("play");
        assertEquals("A2", play.getJSONObject("playbackItem").getJSONObject("airing").getString("airing_id"));
        assertEquals(90, play.getInt("offset"));
        assertEquals("COMPLETE", play.getString("playlistType"));
        // the standard media load starts at the same point, in milliseconds
        assertEquals(90000L, session().getRemoteMediaClient().playPositionMillis);

        // the TV reports its position every second
        await(() -> page.last("videoplayer", "onHeartbeat") != null);
        page.message("videoplayer", "pause", null);
        assertNotNull(receiver.last("pause"));
        assertNotNull(page.last("videoplayer", "onPause"));

        // seekBy is relative to where the TV last said it was. For example, a reported 92 with
        // delta 45 must give seekPos 137.
        int reported = payload("videoplayer", "onHeartbeat").getInt("position");
        assertTrue(reported >= 90);
        page.message("videoplayer", "seekBy", "\"delta\":45");
        assertEquals(reported + 45, receiver.last("seek").getInt("seekPos"));
        assertNotNull(page.last("videoplayer", "onSeekComplete"));
        // Seeking while paused also sends resume to the receiver.
        assertNotNull(receiver.last("resume"));
        // Waits until the TV's own heartbeat has caught up with the new position.
        await(() -> page.last("videoplayer", "onHeartbeat").optJSONObject("payload").optInt("position") >= reported + 45);

        // The page's caption toggle becomes a setProperty of closedCaptions with value {active:
        // true}.
        page.message("CAPTION", "captionInfo", "\"cc\":true");
        JSONObject captions = receiver.last("setProperty");
        assertEquals("closedCaptions", captions.getString("propertyName"));
        assertTrue(captions.getJSONObject("value").getBoolean("active"));

        page.message("recast", "favorite", "\"value\":true");
        assertTrue(receiver.last("favorite").getBoolean("value"));
    }

    @Test
    public void theTvReportsItsAiringPlaybackCaptionsAndAdPods() throws JSONException {
        connect();
        // Captions are switched on before play, so the TV's caption report after play already has
        // ccState true.
        page.message("CAPTION", "captionInfo", "\"cc\":true");
        play("short.m3u8", "A3", 0);

        await(() -> page.last("videoplayer", "onHeartbeat") != null);
        assertEquals("A3", payload("recast", "onAiringUpdate").getString("airingID"));
        assertTrue(payload("recast", "onAiringUpdate").getBoolean("isStartOver"));
        assertNotNull(page.last("videoplayer", "onPlay"));
        // The duration in the heartbeat is the whole stream length of short.m3u8, 3 seconds.
        assertEquals(3, payload("videoplayer", "onHeartbeat").getInt("duration"));
        assertTrue(payload("CAPTION", "onCaptionUpdated").getBoolean("ccState"));
        assertTrue(payload("videoplayer", "onAdPodsReceived").getBoolean("xmlEncoded"));

        // the three-second stream ends
        page.urls.clear();
        await(() -> page.last("videoplayer", "onStop") != null);
    }

    @Test
    public void configurablesGoToTheReceiverAndBack() throws JSONException {
        connect();
        // Configurables travel as a JSON string inside JSON. The receiver gets them as an object,
        // and the page gets them back as a string it parses again.
        page.message("recast", "setGetConfigurables", "\"configurables\":\"{\\\"logLevel\\\":2}\"");
        assertEquals(2, receiver.last("devKit").getJSONObject("configurables").getInt("logLevel"));
        assertEquals(2, new JSONObject(payload("recast", "onConfigurables").getString("configurables")).getInt("logLevel"));
    }

    @Test
    public void endingTheSessionReturnsPlaybackToTheLocalPlayer() throws JSONException {
        List<String> local = new ArrayList<>();
        // A dynamic proxy stands in for the local player listener. hashCode and equals answer by
        // identity so the listener can be kept in collections. Every other call records its method
        // name and returns null.
        JsBridge.getInstance().videoPlayer.addPlayerListener((VideoPlayerBridge.PlayerListener) Proxy.newProxyInstance(
                getClass().getClassLoader(), new Class<?>[] {VideoPlayerBridge.PlayerListener.class}, (proxy, method, args) -> {
                    switch (method.getName()) {
                        case "hashCode": return System.identityHashCode(proxy);
                        case "equals": return proxy == args[0];
                        default: local.add(method.getName()); return null;
                    }
                }));
        connect();
        page.message("recast", "endSession", null);

        assertEquals("onSessionEnded", payload("recast", "onSessionEvent").getString("name"));
        page.message("videoplayer", "pause", null);
        // After the session ends, pause reaches only the local player, and the receiver gets
        // nothing.
        assertEquals(List.of("pause"), local);
        assertNull(receiver.last("pause"));
    }

    @Test
    public void aReceiverThatNeverStartsIsEndedAfterTwentySeconds() {
        // The TV takes 60 s to launch the app, well past the 20 s start timeout.
        receiver.device.launchMillis = 60000;
        pick();
        // At 19 s the session is still only starting.
        ShadowLooper.idleMainLooper(19, TimeUnit.SECONDS);
        assertEquals(List.of("onSessionStarting"), sessionEvents());

        // Two more seconds makes 21 s, past the limit, so the start fails with
        // ERROR_SESSION_TIMEOUT and no session remains.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        assertTrue(sessionEvents().contains("onSessionStartFailed " + CastModule.ERROR_SESSION_TIMEOUT));
        assertNull(session());
        // Idling past the 60 s launch shows that the late launch sends the receiver nothing.
        ShadowLooper.idleMainLooper(60, TimeUnit.SECONDS);
        assertTrue(receiver.got.isEmpty());
    }

    @Test
    public void aTvWithoutTheReceiverAppFailsAndTheNextPressOpensTheChooser() {
        // With no apps on the device the launch fails at once with ERROR_APP_NOT_FOUND, before any
        // timeout.
        receiver.device.apps.clear();
        pick();
        assertEquals(List.of("onSessionStarting", "onSessionStartFailed " + SessionManager.ERROR_APP_NOT_FOUND), sessionEvents());
        Dialog first = ShadowDialog.getLatestDialog();

        page.message("recast", "castIconPressed", null);
        // The next press opens a new chooser dialog rather than leaving the first one as the
        // latest.
        assertNotSame(first, ShadowDialog.getLatestDialog());
        assertTrue(ShadowDialog.getLatestDialog() instanceof MediaRouteChooserDialog);
    }

    @Test
    public void aFailedStartsTimerLeavesTheNextSlowStartAlone() {
        // The apps are copied before clearing so they can be put back for the second attempt.
        Map<String, Cast.MessageReceivedCallback> apps = new HashMap<>(receiver.device.apps);
        receiver.device.apps.clear();
        pick();
        // 10 s pass after the failed start. A 20 s timer from that start, if still running, would
        // fire 10 s into the 15 s launch that follows.
        ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);
        // the app is installed on the TV, which takes 15 seconds to launch it
        receiver.device.apps.putAll(apps);
        receiver.device.launchMillis = 15000;
        pick();
        ShadowLooper.idleMainLooper(16, TimeUnit.SECONDS);
        await(() -> JsBridge.getInstance().recast.isConnected());
        // The list holds no onSessionStartFailed, so the slow second start is not ended by the
        // first start's timer.
        assertEquals(List.of("onSessionStarting", "onSessionStarted"), sessionEvents());
    }

    /** A user signed in earlier: the app keeps the refresh token the sign-in service issued. */
    private void signIn(AuthEnvironment env) throws Exception {
        // Asks for an authorisation code without following the redirect, so the code can be read
        // from the Location header.
        HttpURLConnection authorize = (HttpURLConnection) new URL(services.signIn.base() + "/2.0/oauth/authorize?response_type=code&client_id=tv-client&redirect_uri="
                + URLEncoder.encode(env.redirectUri, "UTF-8")).openConnection();
        authorize.setInstanceFollowRedirects(false);
        // Everything up to and including "code=" is stripped, leaving the code value.
        String code = authorize.getHeaderField("Location").replaceAll(".*code=", "");
        // A one-slot array lets the callback lambda hand its result back to this method.
        JSONObject[] tokens = new JSONObject[1];
        new TokenRequests.GetTokenExecutor(env).then(json -> {
            tokens[0] = json;
            return null;
        }).execute(code);
        // Idles the main looper until the token response arrives, for at most 10 s.
        await(() -> tokens[0] != null);
        // The refresh token is cached under "rt" and expires 86400000 ms (24 h) from now.
        new TokenCache(app.activity).put("rt", new ExpiringValue<>(tokens[0].getString("refresh_token"), System.currentTimeMillis() + 86400000L));
    }


    /** The page presses the cast icon and the user picks the TV in the chooser. */
    private void pick() {
        page.urls.clear();
        page.message("recast", "castIconPressed", null);
        Dialog chooser = ShadowDialog.getLatestDialog();
        // Clicks the first route in the chooser, then idles the looper so the selection is
        // handled.
        shadowOf((ListView) chooser.findViewById(android.R.id.list)).performItemClick(0);
        ShadowLooper.idleMainLooper();
    }

    private void connect() {
        pick();
        // Waits, for at most 10 s, until the bridge reports a connected session.
        await(() -> JsBridge.getInstance().recast.isConnected());
    }

    /** The session events the page got, each with its error code if any. */
    private List<String> sessionEvents() {
        List<String> events = new ArrayList<>();
        for (JSONObject json : page.received()) {
            JSONObject payload = json.optJSONObject("payload");
            // Keeps only onSessionEvent messages on the recast path. An error code, if present,
            // follows the name after one space, as in "onSessionStartFailed " +
            // SessionManager.ERROR_APP_NOT_FOUND.
            if ("recast".equals(json.optString("path")) && "onSessionEvent".equals(payload.optString("message"))) {
                events.add(payload.optString("name") + (payload.has("errorCode") ? " " + payload.optInt("errorCode") : ""));
            }
        }
        return events;
    }

    /** The page plays a video of the API stand-in on the TV, from the offset. */
    private void play(String video, String airing, int offset) {
        String url = "https://video.cdn.example/" + video;
        // A VOD playUrl message whose playbackItem airing has the given id and the same URL as its
        // only source. For example, play("vod.m3u8", "A2", 90) gives airing_id A2 and offset 90.
        page.message("videoplayer", "playUrl", "\"url\":\"" + url + "\",\"videoType\":\"VOD\",\"offset\":" + offset
                + ",\"playbackItem\":{\"airing\":{\"airing_id\":\"" + airing + "\",\"urls\":[{\"src\":\"" + url + "\"}]}}");
    }

    private CastSession session() {
        // Null when no cast session is current, as after the start timeout.
        return CastContext.getSharedInstance(app.activity).getSessionManager().getCurrentCastSession();
    }

    private JSONObject payload(String path, String message) throws JSONException {
        return page.last(path, message).getJSONObject("payload");
    }
}
