// Stand-in for the Google IMA DAI SDK (com.google.ads.interactivemedia.v3): UI elements drawn over ads.
package com.google.ads.interactivemedia.v3.api;

public enum UiElement { AD_ATTRIBUTION, COUNTDOWN }
