// Stand-in for the Google IMA DAI SDK (com.google.ads.interactivemedia.v3): display container.
package com.google.ads.interactivemedia.v3.api;

import android.view.ViewGroup;

import com.google.ads.interactivemedia.v3.api.player.VideoStreamPlayer;

public interface StreamDisplayContainer {
    void setVideoStreamPlayer(VideoStreamPlayer player);
    void setAdContainer(ViewGroup container);
}
