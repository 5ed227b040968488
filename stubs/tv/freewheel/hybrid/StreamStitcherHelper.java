// Stand-in for the FreeWheel hybrid SDK (tv.freewheel.hybrid): the stream-stitching session.
package tv.freewheel.hybrid;

import android.app.Activity;
import android.content.Context;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import tv.freewheel.hybrid.ad.AdInstance;
import tv.freewheel.hybrid.ad.interfaces.IAdInstance;
import tv.freewheel.hybrid.ad.interfaces.IConstants;
import tv.freewheel.hybrid.renderers.interfaces.IRenderer;
import tv.freewheel.hybrid.renderers.interfaces.IRendererContext;

/**
 * On start it fetches the session's ad schedule from FreeWheel's server (the session's URL with
 * resp=smrx, SmartXML). As the progress the app hands it reaches each scheduled ad (its slot's
 * time, a stream time, plus the slot's ads before it), it loads the metrics renderer for that ad, as
 * the SDK loads a renderer plug-in by its class name, starts it and feeds it the progress. What the
 * app reports and what the renderers dispatch is kept in log, for tests.
 */
public class StreamStitcherHelper {
    static final String RENDERER = "tv.freewheel.hybrid.renderers.metrics.MetricsRenderer";
    static final IConstants CONSTANTS = new IConstants() {
        public String EVENT_AD_CLICK() { return "click"; }
        public String EVENT_AD_QUARTILE() { return "quartile"; }
        public String EVENT_AD_FIRST_QUARTILE() { return "firstQuartile"; }
        public String EVENT_AD_MIDPOINT() { return "midPoint"; }
        public String EVENT_AD_THIRD_QUARTILE() { return "thirdQuartile"; }
        public String EVENT_AD_COMPLETE() { return "complete"; }
        public String EVENT_AD_LOADED() { return "adLoaded"; }
        public String EVENT_AD_STARTED() { return "adStarted"; }
        public String EVENT_AD_STOPPED() { return "adStopped"; }
        public String EVENT_PROGRESS_UPDATE() { return "progressUpdate"; }
        public String INFO_KEY_MODULE_TYPE() { return "moduleType"; }
        public String MODULE_TYPE_RENDERER() { return "renderer"; }
        public String TIME_POSITION_STRING() { return "timePosition"; }
        public int CAPABILITY_STATUS_ON() { return 1; }
        public int CAPABILITY_STATUS_OFF() { return 0; }
    };
    public static final List<StreamStitcherHelper> sessions = new CopyOnWriteArrayList<>();
    public final URL url;
    public final List<String> log = new CopyOnWriteArrayList<>();
    public volatile boolean started;
    private final List<ScheduledAd> schedule = new CopyOnWriteArrayList<>();

    public StreamStitcherHelper(Activity activity, Context context, URL url) {
        this.url = url;
        sessions.add(this);
    }

    public void start() {
        started = true;
        new Thread(this::fetchSchedule, "freewheel-schedule").start();
    }

    public void stop() { started = false; }

    public void handleProgressUpdate(long seconds) {
        log.add("progress " + seconds);
        for (ScheduledAd ad : schedule) {
            if (ad.renderer == null && seconds >= ad.start && seconds < ad.start + ad.instance.getActiveCreativeRendition().getDuration()) {
                try {
                    ad.renderer = (IRenderer) Class.forName(RENDERER).getDeclaredConstructor().newInstance();
                } catch (ReflectiveOperationException e) {
                    log.add("renderer " + e);
                    continue;
                }
                ad.renderer.load(ad);
                // The renderer is loaded and started but never stopped or disposed in this stub,
                // whereas the SDK stops and disposes a renderer when its ad ends.
                ad.renderer.start();
            }
            if (ad.renderer != null) {
                ad.instance.getAdContext().dispatch(CONSTANTS.EVENT_PROGRESS_UPDATE(),
                        () -> Collections.singletonMap(CONSTANTS.TIME_POSITION_STRING(), (Object) seconds));
            }
        }
    }

    public void handleMetadata(String key, String value, long seconds) { log.add(key + " " + value + " " + seconds); }

    private void fetchSchedule() {
        try (InputStream in = new URL(url.toString().replaceFirst("resp=m3u8", "resp=smrx")).openStream()) {
            String xml = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            Map<String, Double> durations = new HashMap<>();
            for (Matcher ad = Pattern.compile("<ad adId=\"(\\w+)\".*?duration=\"([\\d.]+)\"").matcher(xml); ad.find(); ) {
                durations.put(ad.group(1), Double.parseDouble(ad.group(2)));
            }
            Matcher slot = Pattern.compile("<temporalAdSlot[^>]*timePosition=\"([\\d.]+)\"[^>]*>(.*?)</temporalAdSlot>").matcher(xml);
            while (slot.find()) {
                double at = Double.parseDouble(slot.group(1));
                for (Matcher ref = Pattern.compile("adId=\"(\\w+)\"").matcher(slot.group(2)); ref.find(); ) {
                    double duration = durations.getOrDefault(ref.group(1), 0.0);
                    schedule.add(new ScheduledAd(ref.group(1), at, duration));
                    at += duration;
                }
            }
        } catch (Exception e) {
            log.add("schedule " + e);
        }
    }

    /** An ad of the schedule, and the context its renderer is loaded with. */
    private class ScheduledAd implements IRendererContext {
        final String id;
        final double start;
        final AdInstance instance;
        IRenderer renderer;

        ScheduledAd(String id, double start, double duration) {
            this.id = id;
            this.start = start;
            this.instance = new AdInstance(duration);
        }

        @Override public IConstants getConstants() { return CONSTANTS; }
        @Override public void setRendererCapability(String event, int status) { }
        @Override public IAdInstance getAdInstance() { return instance; }
        @Override public void dispatchEvent(String event) { log.add("ad " + id + " " + event); }
    }
}
