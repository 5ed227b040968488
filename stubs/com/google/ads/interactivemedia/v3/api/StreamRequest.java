// Stand-in for the Google IMA DAI SDK (com.google.ads.interactivemedia.v3): stream request.
package com.google.ads.interactivemedia.v3.api;

import java.util.Map;

public interface StreamRequest {
    void setAdTagParameters(Map<String, String> parameters);
}
