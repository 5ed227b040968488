// Stand-in for the Google IMA DAI SDK (com.google.ads.interactivemedia.v3): the SDK's side of a DAI stream.
package com.google.ads.interactivemedia.v3.api;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.ViewGroup;

import com.google.ads.interactivemedia.v3.api.player.VideoProgressUpdate;
import com.google.ads.interactivemedia.v3.api.player.VideoStreamPlayer;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Answers each stream request as the SDK does: it asks the DAI stream server (standin.AdStandIn,
 * reached as dai.ads.example) for the asset key's, or the CMS id and video id's, stream; then, on
 * the main thread, it loads the stream manager, hands the stitched URL to the app's
 * VideoStreamPlayer and reports the cue points. A stream the server doesn't know, or no answer,
 * gives an ad error. While the stream plays it reads the player's content progress four times a
 * second and fires the break and ad events as the position crosses the ad breaks, and the ad
 * period events each time it moves into and out of one. Every request the app makes is kept in
 * {@link #requests}.
 */
public class ImaSdkFactory {
    public static final List<Request> requests = new CopyOnWriteArrayList<>();
    static final String SERVER = "http://dai.ads.example/dai/";
    private static final ImaSdkFactory INSTANCE = new ImaSdkFactory();

    public static ImaSdkFactory getInstance() { return INSTANCE; }

    public StreamDisplayContainer createStreamDisplayContainer() { return new Container(); }
    /**
     * The player type is dropped here, where the SDK's settings keep it.
     */
    public ImaSdkSettings createImaSdkSettings() { return playerType -> { }; }
    public AdsLoader createAdsLoader(Context context, ImaSdkSettings settings) { return new Loader(); }
    public AdsRequest createAdsRequest() { return () -> null; }
    /**
     * The UI elements are dropped here; the SDK uses them to choose what it draws over ads.
     */
    public AdsRenderingSettings createAdsRenderingSettings() { return elements -> { }; }

    /**
     * The API key is ignored by both request factories here, unlike the SDK, which sends it with
     * the stream request.
     */
    public StreamRequest createLiveStreamRequest(String assetKey, String apiKey, StreamDisplayContainer container) {
        return new Request(assetKey, null, null, (Container) container);
    }

    public StreamRequest createVodStreamRequest(String cmsId, String videoId, String apiKey, StreamDisplayContainer container) {
        return new Request(null, cmsId, videoId, (Container) container);
    }

    static class Container implements StreamDisplayContainer {
        VideoStreamPlayer player;

        @Override public void setVideoStreamPlayer(VideoStreamPlayer player) { this.player = player; }
        /**
         * The view is ignored, so nothing is drawn over ads here; the SDK puts its ad UI in it.
         */
        @Override public void setAdContainer(ViewGroup container) { }
    }

    static class Loader implements AdsLoader {
        final List<AdErrorEvent.AdErrorListener> errorListeners = new CopyOnWriteArrayList<>();
        final List<AdsLoadedListener> loadedListeners = new CopyOnWriteArrayList<>();

        @Override public void addAdErrorListener(AdErrorEvent.AdErrorListener l) { errorListeners.add(l); }
        @Override public void removeAdErrorListener(AdErrorEvent.AdErrorListener l) { errorListeners.remove(l); }
        @Override public void addAdsLoadedListener(AdsLoadedListener l) { loadedListeners.add(l); }
        @Override public void removeAdsLoadedListener(AdsLoadedListener l) { loadedListeners.remove(l); }
        @Override public void contentComplete() { }

        @Override
        public String requestStream(StreamRequest request) {
            Request r = (Request) request;
            Handler main = new Handler(Looper.getMainLooper());
            String key = r.assetKey != null ? r.assetKey : r.contentSourceId + "/" + r.videoId;
            requests.add(r);
            new Thread(() -> {
                try {
                    HttpURLConnection c = (HttpURLConnection) new URL(SERVER + key + "/stream").openConnection();
                    if (c.getResponseCode() != 200) throw new AdError("no stream for " + key + ": HTTP " + c.getResponseCode());
                    try (InputStream in = c.getInputStream()) {
                        JSONObject stream = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
                        main.post(() -> r.load(this, stream, main));
                    }
                } catch (Exception e) {
                    AdError error = e instanceof AdError ? (AdError) e : new AdError(String.valueOf(e));
                    main.post(() -> errorListeners.forEach(l -> l.onAdError(() -> error)));
                }
            }, "ima-request").start();
            return String.valueOf(requests.size());
        }
    }

    public static class Request implements StreamRequest {
        public final String assetKey;
        public final String contentSourceId;
        public final String videoId;
        public final Map<String, String> adTagParameters = new HashMap<>();
        final Container container;

        Request(String assetKey, String contentSourceId, String videoId, Container container) {
            this.assetKey = assetKey;
            this.contentSourceId = contentSourceId;
            this.videoId = videoId;
            this.container = container;
        }

        @Override
        public void setAdTagParameters(Map<String, String> parameters) {
            adTagParameters.putAll(parameters);
        }

        void load(Loader loader, JSONObject stream, Handler main) {
            if (loader.loadedListeners.isEmpty()) {
                return; // the app let go of the loader
            }
            Manager manager = new Manager(stream, container.player, main);
            for (AdsLoader.AdsLoadedListener l : loader.loadedListeners) {
                l.onAdsManagerLoaded(() -> manager);
            }
            container.player.loadUrl(stream.optString("stream_manifest"), Collections.emptyList());
            manager.fire(AdEvent.AdEventType.CUEPOINTS_CHANGED, null);
        }
    }

    public static class Manager implements StreamManager {
        private static final AdEvent.AdEventType[] AD_EVENTS = {AdEvent.AdEventType.STARTED, AdEvent.AdEventType.FIRST_QUARTILE,
                AdEvent.AdEventType.MIDPOINT, AdEvent.AdEventType.THIRD_QUARTILE, AdEvent.AdEventType.COMPLETED};
        final String streamId;
        final List<CuePoint> cuePoints = new ArrayList<>();
        final List<AdErrorEvent.AdErrorListener> errorListeners = new CopyOnWriteArrayList<>();
        final List<AdEvent.AdEventListener> eventListeners = new CopyOnWriteArrayList<>();
        private final VideoStreamPlayer player;
        private final Timer progress = new Timer("ima-progress", true);
        private Break period;
        public volatile boolean destroyed;

        Manager(JSONObject stream, VideoStreamPlayer player, Handler main) {
            this.streamId = stream.optString("stream_id");
            this.player = player;
            JSONArray breaks = stream.optJSONArray("ad_breaks");
            for (int i = 0; breaks != null && i < breaks.length(); i++) {
                cuePoints.add(new Break(breaks.optJSONObject(i), i));
            }
            progress.schedule(new TimerTask() {
                @Override public void run() { main.post(Manager.this::progress); }
            }, 250, 250);
        }

        /** Fires the events of the breaks and ads whose times the player's position has reached. */
        private void progress() {
            VideoProgressUpdate update = destroyed ? VideoProgressUpdate.VIDEO_TIME_NOT_READY : player.getContentProgress();
            if (update.currentTimeMs < 0) {
                return;
            }
            double seconds = update.currentTimeMs / 1000.0;
            Break at = null;
            for (CuePoint cue : cuePoints) {
                at = seconds >= cue.getStartTime() && seconds < cue.getEndTime() ? (Break) cue : at;
            }
            if (period == null && at != null) {
                period = at;
                player.onAdPeriodStarted();
                fire(AdEvent.AdEventType.AD_PERIOD_STARTED, null);
            }
            for (CuePoint cue : cuePoints) {
                Break b = (Break) cue;
                if (b.played || seconds < b.start) {
                    continue;
                }
                if (!b.started) {
                    b.started = true;
                    player.onAdBreakStarted();
                    fire(AdEvent.AdEventType.AD_BREAK_STARTED, null);
                }
                for (Break.Item ad : b.ads) {
                    // Only the five AD_EVENTS are sent for each ad here; the SDK also fires
                    // AD_PROGRESS while an ad plays.
                    for (; ad.sent < AD_EVENTS.length && seconds >= ad.offset + ad.duration * ad.sent / 4; ad.sent++) {
                        fire(AD_EVENTS[ad.sent], ad);
                    }
                }
                if (seconds >= b.end) {
                    b.played = true;
                    player.onAdBreakEnded();
                    fire(AdEvent.AdEventType.AD_BREAK_ENDED, null);
                }
            }
            if (period != at) {
                period = null;
                player.onAdPeriodEnded();
                fire(AdEvent.AdEventType.AD_PERIOD_ENDED, null);
            }
        }

        /** Sends an ad event to the app, as the SDK does while the stream plays. */
        void fire(AdEvent.AdEventType type, Ad ad) {
            AdEvent event = new AdEvent() {
                @Override public AdEventType getType() { return type; }
                @Override public Ad getAd() { return ad; }
                // Always null here; the SDK gives a map of details with LOG events, which this
                // class never fires.
                @Override public Map<String, String> getAdData() { return null; }
            };
            for (AdEvent.AdEventListener l : eventListeners) {
                l.onAdEvent(event);
            }
        }

        /**
         * The settings are ignored here, unlike the SDK, which applies them to the stream's ads.
         */
        @Override public void init(AdsRenderingSettings settings) { }
        @Override public void destroy() { destroyed = true; progress.cancel(); }
        @Override public String getStreamId() { return streamId; }
        @Override public List<CuePoint> getCuePoints() { return cuePoints; }
        /**
         * Kept but never called here, unlike the SDK, which reports ad errors during playback to
         * them.
         */
        @Override public void addAdErrorListener(AdErrorEvent.AdErrorListener l) { errorListeners.add(l); }
        @Override public void removeAdErrorListener(AdErrorEvent.AdErrorListener l) { errorListeners.remove(l); }
        @Override public void addAdEventListener(AdEvent.AdEventListener l) { eventListeners.add(l); }
        @Override public void removeAdEventListener(AdEvent.AdEventListener l) { eventListeners.remove(l); }
    }

    /** An ad break of the server's answer: its stream times and its ads. */
    static class Break implements CuePoint {
        final double start, end;
        final List<Item> ads = new ArrayList<>();
        boolean started, played;

        Break(JSONObject json, int podIndex) {
            start = json.optDouble("start");
            end = json.optDouble("end");
            JSONArray list = json.optJSONArray("ads");
            double offset = start;
            for (int i = 0; list != null && i < list.length(); i++) {
                ads.add(new Item(list.optJSONObject(i), i + 1, list.length(), podIndex, offset));
                offset += list.optJSONObject(i).optDouble("duration");
            }
        }

        @Override public double getStartTime() { return start; }
        @Override public double getEndTime() { return end; }
        @Override public boolean isPlayed() { return played; }

        static class Item implements Ad, AdPodInfo {
            final JSONObject ad;
            final int position, total, podIndex;
            final double offset, duration;
            int sent;

            Item(JSONObject ad, int position, int total, int podIndex, double offset) {
                this.ad = ad;
                this.position = position;
                this.total = total;
                this.podIndex = podIndex;
                this.offset = offset;
                this.duration = ad.optDouble("duration");
            }

            @Override public String getAdId() { return ad.optString("id"); }
            /**
             * Fixed values, the same for every ad here, where the SDK reads these fields from each
             * ad's data.
             */
            @Override public String getAdSystem() { return "DFP"; }
            @Override public String getAdvertiserName() { return ""; }
            @Override public String getContentType() { return "video/mp2t"; }
            @Override public String getCreativeAdId() { return ad.optString("creative"); }
            @Override public String getCreativeId() { return ad.optString("creative"); }
            @Override public String getDealId() { return ""; }
            @Override public String getDescription() { return ad.optString("title"); }
            @Override public String getTitle() { return ad.optString("title"); }
            @Override public String getUniversalAdIdRegistry() { return "unknown"; }
            @Override public String getUniversalAdIdValue() { return "unknown"; }
            @Override public double getDuration() { return duration; }
            @Override public AdPodInfo getAdPodInfo() { return this; }
            @Override public int getAdPosition() { return position; }
            @Override public int getTotalAds() { return total; }
            @Override public int getPodIndex() { return podIndex; }
            @Override public boolean isBumper() { return false; }
            @Override public double getMaxDuration() { return -1; }
            /**
             * Gives the ad's own start, so a break at 30 s with two 15 s ads gives 30 then 45; the
             * SDK gives the pod's time offset, 30 for both.
             */
            @Override public double getTimeOffset() { return offset; }
        }
    }
}
