/*
 * Before each test, clears the SDK classes' static logs, starts Services and then App, and picks
 * out the PlayerFragment and its NexPlayer engine. After each test it stops the app, then
 * Services. Subclasses send page messages, using play to start a stream, and read replies with
 * count and payload.
 */
package com.syvelor.vue.nexplayer.app;

import android.os.AsyncTask;

import com.comscore.streaming.StreamingAnalytics;
import com.conviva.api.Client;
import com.google.ads.interactivemedia.v3.api.ImaSdkFactory;
import com.nexstreaming.nexplayerengine.NexPlayer;
import com.nielsen.app.sdk.AppSdk;
import com.syvelor.vue.atv.R;
import com.syvelor.vue.nexplayer.app.ui.PlayerFragment;
import com.syvelor.vue.testing.App;
import com.syvelor.vue.testing.Services;
import com.syvelor.vue.testing.WebPage;

import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.After;
import org.junit.Before;
import org.robolectric.shadows.ShadowLooper;

import tv.freewheel.hybrid.StreamStitcherHelper;

/**
 * The app's own player fragment, as its start sets it up, driven by the page, with the stand-ins
 * running (Services): streams come from the CDN's video host, ads from the ad servers.
 */
public abstract class PlayerTestBase {
    /**
     * The host that every stream URL in the tests is built on.
     */
    static final String base = "https://video.cdn.example";

    Services services;
    App app;
    WebPage page;
    PlayerFragment player;
    NexPlayer engine;

    @Before
    public void startPlayer() throws Exception {
        // These logs are static and outlive a test, so each test starts with them empty and its
        // checks see only its own entries.
        ImaSdkFactory.requests.clear();
        Client.log.clear();
        AppSdk.log.clear();
        StreamingAnalytics.log.clear();
        StreamStitcherHelper.sessions.clear();
        services = Services.start();
        app = App.start();
        page = app.page;
        player = (PlayerFragment) app.activity.getSupportFragmentManager().findFragmentById(R.id.playerFragment);
        // The engine inside the fragment's player wrapper; tests read its state, opened path,
        // seeks and properties.
        engine = player.getPlayer().getPlayer();
        // the start's background tasks (FreeWheel's sync token, the advertising id) run in turn: wait for them
        AtomicBoolean started = new AtomicBoolean();
        // SERIAL_EXECUTOR runs tasks one at a time in order, so this marker runs only after the
        // start's queued tasks; idling the main looper then runs whatever is queued on the main
        // thread.
        AsyncTask.SERIAL_EXECUTOR.execute(() -> started.set(true));
        App.await("the start's tasks", started::get);
        ShadowLooper.idleMainLooper();
    }

    @After
    public void stopPlayer() throws Exception {
        // The app is stopped before the services it talks to.
        app.stop();
        services.stop();
    }

    /** The page's playUrl; fields are extra payload members. */
    void play(String url, boolean live, String fields) {
        // Builds the playUrl payload with reqPayload rp-1, LIVE or VOD, and telemetry holding a
        // 600 s duration and comScore c2; a non-null fields string is appended after a comma, so
        // it must be complete JSON members.
        page.message("videoplayer", "playUrl", "\"url\":\"" + url + "\",\"reqPayload\":\"rp-1\",\"videoType\":\""
                + (live ? "LIVE" : "VOD") + "\",\"telemetryData\":{\"airingID\":42,\"duration\":600,\"channelName\":\"News\""
                + ",\"showTitle\":\"Evening\",\"videoType\":\"" + (live ? "live" : "VOD") + "\",\"comscoreData\":{\"c2\":\"100\"}}"
                + (fields == null ? "" : "," + fields));
    }


    /**
     * Counts every received message whose path matches and whose payload's message field equals
     * message; messages without a payload are skipped.
     */
    int count(String path, String message) {
        int n = 0;
        for (org.json.JSONObject json : page.received()) {
            org.json.JSONObject payload = json.optJSONObject("payload");
            if (path.equals(json.optString("path")) && payload != null && message.equals(payload.optString("message"))) {
                n++;
            }
        }
        return n;
    }

    org.json.JSONObject payload(String path, String message) {
        org.json.JSONObject last = page.last(path, message);
        // Null when no such message has arrived, so callers that read from it rely on an earlier
        // await for that message.
        return last == null ? null : last.optJSONObject("payload");
    }
}
