/*
 * Reports an ad's start, quartiles and stop without drawing anything, by following the time
 * positions carried by the ad context's progress-update events. load turns quartile and complete
 * capabilities on and click off, reads the rendition duration, and subscribes to progress updates
 * only when that duration is positive. Each update measures the time elapsed since the first
 * position seen and dispatches quartile events, each at most once, as thresholds are crossed. stop
 * unsubscribes, flushes any quartiles not yet sent and dispatches the stopped event.
 */
package tv.freewheel.hybrid.renderers.metrics;

import java.util.HashMap;

import tv.freewheel.hybrid.ad.AdInstance;
import tv.freewheel.hybrid.ad.interfaces.IConstants;
import tv.freewheel.hybrid.ad.interfaces.IEvent;
import tv.freewheel.hybrid.ad.interfaces.IEventListener;
import tv.freewheel.hybrid.renderers.interfaces.IRenderer;
import tv.freewheel.hybrid.renderers.interfaces.IRendererContext;
import tv.freewheel.hybrid.utils.Logger;

public class MetricsRenderer implements IRenderer {

    private IRendererContext rendererContext;
    private IConstants constants;

    /**
     * Long.MIN_VALUE means no time position has arrived yet; the first update stores its position
     * here and reports no progress.
     */
    private long startTps = Long.MIN_VALUE;
    private long currentTps = Long.MIN_VALUE;
    private double playHeadTime = -1;
    /**
     * Highest quartile level dispatched so far, from -1 (none) to 4 (complete); each event fires
     * only while this is below its level.
     */
    private int quartilesSent = -1;

    private double duration = -1;

    protected Logger logger = Logger.getLogger(this);

    /* implement IRenderer */
    @Override
    public void load(IRendererContext rendererContext) {
        logger.debug("MetricsRenderer init");
        this.rendererContext = rendererContext;
        constants = this.rendererContext.getConstants();
        this.rendererContext.setRendererCapability(constants.EVENT_AD_CLICK(), constants.CAPABILITY_STATUS_OFF());
        this.rendererContext.setRendererCapability(constants.EVENT_AD_QUARTILE(), constants.CAPABILITY_STATUS_ON());
        this.rendererContext.setRendererCapability(constants.EVENT_AD_FIRST_QUARTILE(), constants.CAPABILITY_STATUS_ON());
        this.rendererContext.setRendererCapability(constants.EVENT_AD_MIDPOINT(), constants.CAPABILITY_STATUS_ON());
        this.rendererContext.setRendererCapability(constants.EVENT_AD_THIRD_QUARTILE(), constants.CAPABILITY_STATUS_ON());
        this.rendererContext.setRendererCapability(constants.EVENT_AD_COMPLETE(), constants.CAPABILITY_STATUS_ON());

        // set ad instance info
        duration = rendererContext.getAdInstance().getActiveCreativeRendition().getDuration();

        // A zero or negative duration cannot be split into quartiles, so no progress listener is
        // added.
        if(duration > 0){
            // track playback through PROGRESS_UPDATE events
            ((AdInstance)this.rendererContext.getAdInstance()).getAdContext().addEventListener(constants.EVENT_PROGRESS_UPDATE(), progressUpdateListener);
        }

        this.rendererContext.dispatchEvent(constants.EVENT_AD_LOADED());
    }

    @Override
    public void start() {
        rendererContext.dispatchEvent(constants.EVENT_AD_STARTED());

        // Without a listener nothing else would ever end playback, so the renderer stops
        // immediately after starting.
        if (duration <= 0) {
            // no known duration, so stop right away
            stop();
        }
    }

    @Override
    public void pause() {
        logger.warn("ignore");
    }

    @Override
    public void resume() {
        logger.warn("ignore");
    }

    @Override
    public void stop() {
        // Uses the same test as load, so the listener is removed only when it was added.
        if(duration > 0){
            ((AdInstance)rendererContext.getAdInstance()).getAdContext().removeEventListener(constants.EVENT_PROGRESS_UPDATE(), progressUpdateListener);

            sendMissingQuartiles();
        }
        rendererContext.dispatchEvent(constants.EVENT_AD_STOPPED());
    }

    @Override
    public void dispose() {}

    @Override
    public double getDuration() {
        // Returns -1 whatever is held in the duration field.
        return -1;
    }

    @Override
    public double getPlayheadTime() {
        return playHeadTime;
    }

    @Override
    public HashMap<String, String> getModuleInfo() {
        HashMap<String, String> info = new HashMap<String, String>();
        info.put(constants.INFO_KEY_MODULE_TYPE(), constants.MODULE_TYPE_RENDERER());
        return info;
    }

    @Override
    public void resize() {
        logger.verbose("ignore");
    }

    private IEventListener progressUpdateListener = new IEventListener() {
        @Override
        public void run(IEvent e) {
            long timePos = (Long)e.getData().get(constants.TIME_POSITION_STRING());

            // The first update only anchors the session; all elapsed times are measured from this
            // position.
            if(startTps == Long.MIN_VALUE){
                // a new session start here
                startTps = timePos;
                return;
            }
            else if(timePos < startTps){
                // time position went back before the session start
                stop();
                return;
            }
            else if(timePos < currentTps){
                // time position went back, reset
                currentTps = timePos;
                return;
            }
            else{
                // a new heart beat
                currentTps = timePos;
            }

            // Example: with duration 30 and startTps 100, a position of 115 gives playHeadTime 15
            // and perc 0.5, so first quartile and midpoint fire together if neither was sent. A
            // position of 131 gives 31, which is within the 3-unit tolerance, so complete fires
            // and then playback stops because 31 is at least 30.
            if(duration > 0 && (currentTps - startTps) > 0){
                playHeadTime = currentTps - startTps;
                if(playHeadTime <= duration + 3)
                    sendQuartiles(playHeadTime / duration);

                if((currentTps - startTps) >= duration){
                    stop();
                    return;
                }
            }
        }
    };

    /**
     * Thresholds are checked in ascending order, so one large jump dispatches every skipped event
     * in sequence. Complete fires at 0.99 rather than 1.
     */
    private void sendQuartiles(double perc) {
        if (perc >= 0.25 && quartilesSent < 1) {
            logger.debug("sendQuartiles " + perc);
            rendererContext.dispatchEvent(constants.EVENT_AD_FIRST_QUARTILE());
            quartilesSent = 1;
        }
        if (perc >= 0.5 && quartilesSent < 2) {
            logger.debug("sendQuartiles " + perc);
            rendererContext.dispatchEvent(constants.EVENT_AD_MIDPOINT());
            quartilesSent = 2;
        }
        if (perc >= 0.75 && quartilesSent < 3) {
            logger.debug("sendQuartiles " + perc);
            rendererContext.dispatchEvent(constants.EVENT_AD_THIRD_QUARTILE());
            quartilesSent = 3;
        }
        if (perc >= 0.99 && quartilesSent < 4) {
            logger.debug("sendQuartiles " + perc);
            rendererContext.dispatchEvent(constants.EVENT_AD_COMPLETE());
            quartilesSent = 4;
        }
    }

    /**
     * send any quartiles not yet sent
     */
    private void sendMissingQuartiles() {
        logger.debug("sendMissingQuartiles");
        // A fraction of 1 passes every threshold, so only unsent events fire, and a second call
        // dispatches nothing.
        sendQuartiles(1);
    }
}
