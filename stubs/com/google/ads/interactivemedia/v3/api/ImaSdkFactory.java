// Stand-in for the Google IMA DAI SDK (com.google.ads.interactivemedia.v3): no ad server is reached.
package com.google.ads.interactivemedia.v3.api;

import android.content.Context;
import android.view.ViewGroup;

import com.google.ads.interactivemedia.v3.api.player.VideoStreamPlayer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Keeps every stream request the app makes in {@link #requests}. The DAI server's side is played
 * by whoever holds a request: {@link Request#serve} loads the stream manager, hands the stitched
 * URL to the app's player and reports the cue points; {@link Request#fail} reports an ad error;
 * an unanswered request stays silent.
 */
public class ImaSdkFactory {
    public static final List<Request> requests = new CopyOnWriteArrayList<>();
    private static final ImaSdkFactory INSTANCE = new ImaSdkFactory();

    public static ImaSdkFactory getInstance() { return INSTANCE; }

    public StreamDisplayContainer createStreamDisplayContainer() { return new Container(); }
    public ImaSdkSettings createImaSdkSettings() { return playerType -> { }; }
    public AdsLoader createAdsLoader(Context context) { return new Loader(); }
    public AdsRequest createAdsRequest() { return () -> null; }
    public AdsRenderingSettings createAdsRenderingSettings() { return elements -> { }; }

    public StreamRequest createLiveStreamRequest(String assetKey, String apiKey, StreamDisplayContainer container) {
        return new Request(assetKey, null, null, (Container) container);
    }

    public StreamRequest createVodStreamRequest(String cmsId, String videoId, String apiKey, StreamDisplayContainer container) {
        return new Request(null, cmsId, videoId, (Container) container);
    }

    static class Container implements StreamDisplayContainer {
        VideoStreamPlayer player;

        @Override public void setVideoStreamPlayer(VideoStreamPlayer player) { this.player = player; }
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
            ((Request) request).loader = this;
            requests.add((Request) request);
            return String.valueOf(requests.size());
        }
    }

    public static class Request implements StreamRequest {
        public final String assetKey;
        public final String contentSourceId;
        public final String videoId;
        public final Map<String, String> adTagParameters = new HashMap<>();
        final Container container;
        Loader loader;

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

        /** Answers with a stitched stream whose ad breaks are given as {start, end} seconds. */
        public Manager serve(String streamId, String url, double[]... breaks) {
            Manager manager = new Manager(streamId, breaks);
            for (AdsLoader.AdsLoadedListener l : loader.loadedListeners) {
                l.onAdsManagerLoaded(() -> manager);
            }
            container.player.loadUrl(url, Collections.emptyList());
            manager.fire(AdEvent.AdEventType.CUEPOINTS_CHANGED, null);
            return manager;
        }

        public void fail(String message) {
            AdError error = new AdError(message);
            for (AdErrorEvent.AdErrorListener l : loader.errorListeners) {
                l.onAdError(() -> error);
            }
        }
    }

    public static class Manager implements StreamManager {
        final String streamId;
        final List<CuePoint> cuePoints = new ArrayList<>();
        final List<AdErrorEvent.AdErrorListener> errorListeners = new CopyOnWriteArrayList<>();
        final List<AdEvent.AdEventListener> eventListeners = new CopyOnWriteArrayList<>();
        public boolean destroyed;

        Manager(String streamId, double[][] breaks) {
            this.streamId = streamId;
            for (double[] b : breaks) {
                cuePoints.add(new CuePoint() {
                    @Override public double getStartTime() { return b[0]; }
                    @Override public double getEndTime() { return b[1]; }
                    @Override public boolean isPlayed() { return false; }
                });
            }
        }

        /** Sends an ad event to the app, as the SDK does while the stream plays. */
        public void fire(AdEvent.AdEventType type, Ad ad) {
            AdEvent event = new AdEvent() {
                @Override public AdEventType getType() { return type; }
                @Override public Ad getAd() { return ad; }
                @Override public Map<String, String> getAdData() { return null; }
            };
            for (AdEvent.AdEventListener l : eventListeners) {
                l.onAdEvent(event);
            }
        }

        @Override public void init(AdsRenderingSettings settings) { }
        @Override public void destroy() { destroyed = true; }
        @Override public String getStreamId() { return streamId; }
        @Override public List<CuePoint> getCuePoints() { return cuePoints; }
        @Override public void addAdErrorListener(AdErrorEvent.AdErrorListener l) { errorListeners.add(l); }
        @Override public void removeAdErrorListener(AdErrorEvent.AdErrorListener l) { errorListeners.remove(l); }
        @Override public void addAdEventListener(AdEvent.AdEventListener l) { eventListeners.add(l); }
        @Override public void removeAdEventListener(AdEvent.AdEventListener l) { eventListeners.remove(l); }
    }
}
