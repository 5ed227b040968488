// Stand-in for the Google IMA DAI SDK (com.google.ads.interactivemedia.v3): stream manager.
package com.google.ads.interactivemedia.v3.api;

import java.util.List;

/**
 * The SDK's interface also has stream-to-content time conversion.
 */
public interface StreamManager {
    void init(AdsRenderingSettings settings);
    void destroy();
    String getStreamId();
    List<CuePoint> getCuePoints();
    void addAdErrorListener(AdErrorEvent.AdErrorListener listener);
    void removeAdErrorListener(AdErrorEvent.AdErrorListener listener);
    void addAdEventListener(AdEvent.AdEventListener listener);
    void removeAdEventListener(AdEvent.AdEventListener listener);
}
