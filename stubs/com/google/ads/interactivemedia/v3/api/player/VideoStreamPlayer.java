// Stand-in for the Google IMA DAI SDK (com.google.ads.interactivemedia.v3): the app's stream player.
package com.google.ads.interactivemedia.v3.api.player;

import java.util.HashMap;
import java.util.List;

public interface VideoStreamPlayer {
    void loadUrl(String url, List<HashMap<String, String>> subtitles);
    void addCallback(VideoStreamPlayerCallback callback);
    void removeCallback(VideoStreamPlayerCallback callback);
    void onAdBreakStarted();
    void onAdBreakEnded();
    void onAdPeriodStarted();
    void onAdPeriodEnded();
    void seek(long timeMs);
    VideoProgressUpdate getContentProgress();
    int getVolume();

    interface VideoStreamPlayerCallback {
        void onUserTextReceived(String text);
    }
}
