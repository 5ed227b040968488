// Stand-in for the Google IMA DAI SDK (com.google.ads.interactivemedia.v3): rendering settings.
package com.google.ads.interactivemedia.v3.api;

import java.util.Set;

public interface AdsRenderingSettings {
    void setUiElements(Set<UiElement> elements);
}
