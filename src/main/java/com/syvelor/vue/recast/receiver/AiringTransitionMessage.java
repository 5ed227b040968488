/*
 * Receiver airingTransition message carrying the new playback item.
 */
package com.syvelor.vue.recast.receiver;

import com.syvelor.vue.recast.model.PlaybackItem;

public class AiringTransitionMessage extends Message {
    public PlaybackItem playbackItem;
}
