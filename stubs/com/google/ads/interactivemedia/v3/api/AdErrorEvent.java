// Stand-in for the Google IMA DAI SDK (com.google.ads.interactivemedia.v3): ad error event.
package com.google.ads.interactivemedia.v3.api;

public interface AdErrorEvent {
    AdError getError();

    interface AdErrorListener {
        void onAdError(AdErrorEvent event);
    }
}
