// Stand-in for the Google IMA DAI SDK (com.google.ads.interactivemedia.v3): SDK settings.
package com.google.ads.interactivemedia.v3.api;

public interface ImaSdkSettings {
    void setPlayerType(String playerType);
}
