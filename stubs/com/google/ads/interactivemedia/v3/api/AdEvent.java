// Stand-in for the Google IMA DAI SDK (com.google.ads.interactivemedia.v3): ad event.
package com.google.ads.interactivemedia.v3.api;

import java.util.Map;

public interface AdEvent {
    AdEventType getType();
    Ad getAd();
    Map<String, String> getAdData();

    interface AdEventListener {
        void onAdEvent(AdEvent event);
    }

    /**
     * The SDK's enum also has LOADED and ALL_ADS_COMPLETED.
     */
    enum AdEventType {
        AD_BREAK_STARTED, AD_BREAK_ENDED, AD_PERIOD_STARTED, AD_PERIOD_ENDED, AD_PROGRESS, CONTENT_PAUSE_REQUESTED,
        CONTENT_RESUME_REQUESTED, CUEPOINTS_CHANGED, STARTED, FIRST_QUARTILE, MIDPOINT, THIRD_QUARTILE, COMPLETED,
        PAUSED, RESUMED, SKIPPED, CLICKED, LOG
    }
}
