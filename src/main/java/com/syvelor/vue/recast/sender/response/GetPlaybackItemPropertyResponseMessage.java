package com.syvelor.vue.recast.sender.response;

import com.syvelor.vue.recast.model.PlaybackItem;

/**
 * This class handles the `property_response_value` message from the SEC Player relating to the `playback_item` property
 * of the player.  The message body matches the PropertyResponseMessage schema when deserializing
 * from JSON to Java.
 */

public class GetPlaybackItemPropertyResponseMessage extends PropertyResponseMessage<PlaybackItem>  {


}
