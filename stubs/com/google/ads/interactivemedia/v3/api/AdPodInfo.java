// Stand-in for the Google IMA DAI SDK (com.google.ads.interactivemedia.v3): an ad's place in its pod.
package com.google.ads.interactivemedia.v3.api;

public interface AdPodInfo {
    int getAdPosition();
    int getTotalAds();
    int getPodIndex();
    boolean isBumper();
    double getMaxDuration();
    double getTimeOffset();
}
