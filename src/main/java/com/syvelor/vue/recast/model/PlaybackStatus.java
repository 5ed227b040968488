/*
 * Gson model of a receiver status report. playbackState drives the player callbacks in
 * VueCastSession, and cc drives caption updates while streaming.
 */
package com.syvelor.vue.recast.model;

public class PlaybackStatus {

    public String playbackState; // "Idle", "Paused", "Streaming"
    public String blackout;
    public SeekableRange seekableRange;
    public Audio audio;
    public ClosedCaption cc;
    public boolean startOver;
    public boolean live;
    public String playlistType;
    public Progress progress;

}
