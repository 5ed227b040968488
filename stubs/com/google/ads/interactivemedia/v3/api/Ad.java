// Stand-in for the Google IMA DAI SDK (com.google.ads.interactivemedia.v3): an ad.
package com.google.ads.interactivemedia.v3.api;

public interface Ad {
    String getAdId();
    String getAdSystem();
    String getAdvertiserName();
    String getContentType();
    String getCreativeAdId();
    String getCreativeId();
    String getDealId();
    String getDescription();
    String getTitle();
    String getUniversalAdIdRegistry();
    String getUniversalAdIdValue();
    double getDuration();
    AdPodInfo getAdPodInfo();
}
