// Stand-in for the Google IMA DAI SDK (com.google.ads.interactivemedia.v3): ad error.
package com.google.ads.interactivemedia.v3.api;

public class AdError extends Exception {
    public AdError(String message) {
        super(message);
    }
}
