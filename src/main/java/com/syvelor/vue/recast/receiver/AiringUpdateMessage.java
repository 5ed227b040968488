/*
 * The receiver's airingLaunched message is parsed into this type, which carries the launched
 * playback item.
 */
package com.syvelor.vue.recast.receiver;

import com.syvelor.vue.recast.model.PlaybackItem;

public class AiringUpdateMessage extends Message {
    public PlaybackItem playbackItem;
}
