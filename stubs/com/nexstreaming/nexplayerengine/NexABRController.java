// Stand-in for the NexPlayer engine's ABR controller (com.nexstreaming.nexplayerengine).
package com.nexstreaming.nexplayerengine;

public class NexABRController {
    public volatile boolean abrEnabled = true;

    public interface IABREventListener {
        void onMinMaxBandWidthChanged(NexPlayer.NexErrorCode result, int minBw, int maxBw);
        void onTargetBandWidthChanged(NexPlayer.NexErrorCode result, int minBw, int maxBw);
    }

    public NexABRController(NexPlayer player) {}

    /**
     * Ignores the listener; the engine calls it on bandwidth changes.
     */
    public void setIABREventListener(IABREventListener listener) {}

    public void setABREnabled(boolean enabled) { abrEnabled = enabled; }
}
