package tv.freewheel.hybrid.renderers.metrics;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import tv.freewheel.hybrid.ad.AdInstance;
import tv.freewheel.hybrid.ad.interfaces.IAdInstance;
import tv.freewheel.hybrid.ad.interfaces.IConstants;
import tv.freewheel.hybrid.renderers.interfaces.IRendererContext;

/** The renderer as FreeWheel loads it for a 30 s ad, fed progress updates by its ad context. */
@RunWith(RobolectricTestRunner.class)
public class MetricsRendererTest {
    private final AdInstance ad = new AdInstance(30);
    private final List<String> dispatched = new ArrayList<>();

    private final IConstants constants = new IConstants() {
        public String EVENT_AD_CLICK() { return "click"; }
        public String EVENT_AD_QUARTILE() { return "quartile"; }
        public String EVENT_AD_FIRST_QUARTILE() { return "firstQuartile"; }
        public String EVENT_AD_MIDPOINT() { return "midpoint"; }
        public String EVENT_AD_THIRD_QUARTILE() { return "thirdQuartile"; }
        public String EVENT_AD_COMPLETE() { return "complete"; }
        public String EVENT_AD_LOADED() { return "loaded"; }
        public String EVENT_AD_STARTED() { return "started"; }
        public String EVENT_AD_STOPPED() { return "stopped"; }
        public String EVENT_PROGRESS_UPDATE() { return "progress"; }
        public String INFO_KEY_MODULE_TYPE() { return "moduleType"; }
        public String MODULE_TYPE_RENDERER() { return "renderer"; }
        public String TIME_POSITION_STRING() { return "timePosition"; }
        public int CAPABILITY_STATUS_ON() { return 1; }
        public int CAPABILITY_STATUS_OFF() { return 0; }
    };

    private final IRendererContext context = new IRendererContext() {
        public IConstants getConstants() { return constants; }
        public void setRendererCapability(String event, int status) { }
        public IAdInstance getAdInstance() { return ad; }
        public void dispatchEvent(String event) { dispatched.add(event); }
    };

    private void progress(long second) {
        ad.getAdContext().dispatch("progress", () -> Collections.singletonMap("timePosition", (Object) second));
    }

    @Test
    public void quartilesFollowTheProgressAndStopCompletesTheRest() {
        MetricsRenderer renderer = new MetricsRenderer();
        renderer.load(context);
        renderer.start();
        progress(100);
        progress(108);
        progress(116);
        assertEquals(List.of("loaded", "started", "firstQuartile", "midpoint"), dispatched);
        renderer.stop();
        assertEquals(List.of("loaded", "started", "firstQuartile", "midpoint", "thirdQuartile", "complete", "stopped"), dispatched);
    }
}
