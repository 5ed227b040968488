// Stand-in for the Google IMA DAI SDK (com.google.ads.interactivemedia.v3): ad break cue point.
package com.google.ads.interactivemedia.v3.api;

public interface CuePoint {
    double getStartTime();
    double getEndTime();
    boolean isPlayed();
}
