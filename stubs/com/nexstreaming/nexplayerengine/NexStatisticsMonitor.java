// Stand-in for the NexPlayer engine's statistics monitor (com.nexstreaming.nexplayerengine): measures nothing.
package com.nexstreaming.nexplayerengine;

import java.util.HashMap;

public class NexStatisticsMonitor {
    public interface IStatistics {}

    public enum GeneralStatisticsMetric implements IStatistics { CUR_NETWORK_BW_BPS, CUR_TRACK_BW_BPS }

    public interface IStatisticsListener {
        void onUpdated(int category, HashMap<IStatistics, Object> statistics);
    }

    public NexStatisticsMonitor(NexPlayer player, boolean enable) {}

    public void setDuration(int category, double seconds) {}

    /**
     * Ignores the listener, so onUpdated never fires, unlike the engine.
     */
    public void setListener(IStatisticsListener listener) {}
}
