// Stand-in for the Google IMA DAI SDK (com.google.ads.interactivemedia.v3): ads request.
package com.google.ads.interactivemedia.v3.api;

public interface AdsRequest {
    String getAdsResponse();
}
