// Stand-in for the comScore streaming SDK (com.comscore.streaming): sends nothing.
package com.comscore.streaming;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/** Keeps a log of the calls the app made, for tests. */
public class StreamingAnalytics {
    public static final List<String> log = new CopyOnWriteArrayList<>();

    public void createPlaybackSession() { log.add("createPlaybackSession"); }
    public void setMetadata(Map<String, String> labels) { log.add("setMetadata " + labels.get("ns_st_ad")); }
    public void notifyPlay() { log.add("notifyPlay"); }
    public void notifyPause() { log.add("notifyPause"); }
    public void notifyBufferStart() { log.add("notifyBufferStart"); }
    public void notifyEnd() { log.add("notifyEnd"); }
}
