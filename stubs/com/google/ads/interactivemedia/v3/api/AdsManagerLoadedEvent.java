// Stand-in for the Google IMA DAI SDK (com.google.ads.interactivemedia.v3): stream manager loaded event.
package com.google.ads.interactivemedia.v3.api;

public interface AdsManagerLoadedEvent {
    StreamManager getStreamManager();
}
