// Stand-in for the Google IMA DAI SDK (com.google.ads.interactivemedia.v3): ads loader.
package com.google.ads.interactivemedia.v3.api;

public interface AdsLoader {
    void addAdErrorListener(AdErrorEvent.AdErrorListener listener);
    void removeAdErrorListener(AdErrorEvent.AdErrorListener listener);
    void addAdsLoadedListener(AdsLoadedListener listener);
    void removeAdsLoadedListener(AdsLoadedListener listener);
    String requestStream(StreamRequest request);
    void contentComplete();

    interface AdsLoadedListener {
        void onAdsManagerLoaded(AdsManagerLoadedEvent event);
    }
}
