/*
 * Receiver playbackStatus message wrapping one PlaybackStatus report.
 */
package com.syvelor.vue.recast.receiver;

import com.syvelor.vue.recast.model.PlaybackStatus;

public class PlaybackStatusMessage extends Message {
    public PlaybackStatus playbackStatus;
}
