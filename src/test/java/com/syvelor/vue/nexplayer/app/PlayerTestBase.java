package com.syvelor.vue.nexplayer.app;

import com.comscore.streaming.StreamingAnalytics;
import com.conviva.api.Client;
import com.google.ads.interactivemedia.v3.api.ImaSdkFactory;
import com.nexstreaming.nexplayerengine.NexPlayer;
import com.nielsen.app.sdk.AppSdk;
import com.sun.net.httpserver.HttpServer;
import com.syvelor.vue.atv.R;
import com.syvelor.vue.nexplayer.app.ui.PlayerFragment;
import com.syvelor.vue.testing.App;
import com.syvelor.vue.testing.WebPage;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;

import tv.freewheel.hybrid.StreamStitcherHelper;

/**
 * The app's own player fragment, as its start sets it up, driven by the page; streams and
 * FreeWheel's servers are served from 127.0.0.1, FreeWheel's host names reached through the JVM's
 * HTTP proxy setting (set before the app starts: FreeWheel's sync fetch runs at the start).
 */
public abstract class PlayerTestBase {
    static HttpServer server;
    static String base;
    /** path (with "?resp=..." for FreeWheel's /ad/g/1) -> body; absent gives 404 */
    static final Map<String, String> served = new ConcurrentHashMap<>();
    static final List<String> requested = new CopyOnWriteArrayList<>();

    public static final String SMART_XML = "<adResponse><ads><ad adId=\"701\" adUnit=\"_fw_video\"><creatives>"
            + "<creative creativeId=\"801\" duration=\"15.0\"/></creatives></ad>"
            + "<ad adId=\"702\" adUnit=\"_fw_video\"><creatives><creative creativeId=\"802\" duration=\"30\"/></creatives></ad></ads>"
            + "<siteSection><videoPlayer><videoAsset><adSlots>"
            + "<temporalAdSlot customId=\"pre\" timePosition=\"0\" timePositionClass=\"preroll\"><selectedAds>"
            + "<adReference adId=\"701\" creativeId=\"801\" creativeRenditionId=\"901\" replicaId=\"1\"/>"
            + "<adReference adId=\"702\" creativeId=\"802\" creativeRenditionId=\"902\" replicaId=\"1\"/></selectedAds></temporalAdSlot>"
            + "<temporalAdSlot customId=\"mid\" timePosition=\"300.0\" timePositionClass=\"midroll\"><selectedAds>"
            + "<adReference adId=\"702\" creativeId=\"802\" creativeRenditionId=\"902\" replicaId=\"2\"/></selectedAds></temporalAdSlot>"
            + "</adSlots></videoAsset></videoPlayer></siteSection></adResponse>";

    App app;
    WebPage page;
    PlayerFragment player;
    NexPlayer engine;

    static String playlist(int seconds, boolean ended, String extra) {
        StringBuilder b = new StringBuilder("#EXTM3U\n")
                .append("#EXT-X-MEDIA:TYPE=AUDIO,GROUP-ID=\"a\",LANGUAGE=\"en\",URI=\"en.m3u8\"\n")
                .append("#EXT-X-MEDIA:TYPE=AUDIO,GROUP-ID=\"a\",LANGUAGE=\"es\",URI=\"es.m3u8\"\n")
                .append("#EXT-X-STREAM-INF:BANDWIDTH=1500000,AUDIO=\"a\"\nlow.m3u8\n")
                .append("#EXT-X-STREAM-INF:BANDWIDTH=4500000,AUDIO=\"a\"\nhigh.m3u8\n")
                .append("#EXT-X-I-FRAME-STREAM-INF:BANDWIDTH=300000,URI=\"iframe.m3u8\"\n")
                .append(extra);
        for (int i = 0; i < seconds; i++) {
            b.append("#EXTINF:1.0,\nseg").append(i).append(".ts\n");
        }
        return b.append(ended ? "#EXT-X-ENDLIST\n" : "").toString();
    }

    @BeforeClass
    public static void startServers() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            String query = exchange.getRequestURI().getRawQuery();
            requested.add(path + (query == null ? "" : "?" + query));
            String body = served.get(path);
            if (path.equals("/ad/g/1") && query != null) {
                body = served.get(path + "?resp=" + (query.contains("resp=smrx") ? "smrx" : "m3u8"));
            }
            byte[] bytes = body == null ? new byte[0] : body.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
        served.put("/vod.m3u8", playlist(600, true, "#EXT-X-PROGRAM-DATE-TIME:2026-01-05T10:00:00.000Z\n"));
        served.put("/short.m3u8", playlist(3, true, ""));
        served.put("/live.m3u8", playlist(60, false, ""));
        served.put("/s", "sync-token-1");
        served.put("/c", "");
        served.put("/ad/g/1?resp=m3u8", playlist(60, false, ""));
        served.put("/ad/g/1?resp=smrx", SMART_XML);
    }

    @AfterClass
    public static void stopServers() {
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        server.stop(0);
    }

    @Before
    public void startPlayer() {
        ImaSdkFactory.requests.clear();
        Client.log.clear();
        AppSdk.log.clear();
        StreamingAnalytics.log.clear();
        StreamStitcherHelper.sessions.clear();
        requested.clear();
        app = App.start();
        page = app.page;
        player = (PlayerFragment) app.activity.getSupportFragmentManager().findFragmentById(R.id.playerFragment);
        engine = player.getPlayer().getPlayer();
    }

    @After
    public void stopPlayer() {
        app.stop();
    }

    /** The page's playUrl; fields are extra payload members. */
    void play(String url, boolean live, String fields) {
        page.message("videoplayer", "playUrl", "\"url\":\"" + url + "\",\"reqPayload\":\"rp-1\",\"videoType\":\""
                + (live ? "LIVE" : "VOD") + "\",\"telemetryData\":{\"airingID\":42,\"duration\":600,\"channelName\":\"News\""
                + ",\"showTitle\":\"Evening\",\"videoType\":\"" + (live ? "live" : "VOD") + "\",\"comscoreData\":{\"c2\":\"100\"}}"
                + (fields == null ? "" : "," + fields));
    }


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
        return last == null ? null : last.optJSONObject("payload");
    }
}
