package com.google.android.gms.cast.framework.media;

import com.google.android.gms.cast.MediaInfo;

/** Stand-in for the Cast framework's RemoteMediaClient (Google Play services, not served): keeps the last load. */
public class RemoteMediaClient {
    public MediaInfo loaded;
    public boolean autoplay;
    public long playPositionMillis;

    public void load(MediaInfo mediaInfo, boolean autoplay, long playPosition) {
        this.loaded = mediaInfo;
        this.autoplay = autoplay;
        this.playPositionMillis = playPosition;
    }
}
