/*
 * Requests the receiver's playbackItem property; forwardProperty delivers the reply when a
 * propertyValue message names playbackItem, ignoring case.
 */
package com.syvelor.vue.recast.sender.request;

import com.syvelor.vue.recast.sender.response.GetPlaybackItemPropertyResponseMessage;

public class GetPlaybackItemPropertyRequestMessage extends GetPropertyRequestMessage<GetPlaybackItemPropertyResponseMessage> {
    public GetPlaybackItemPropertyRequestMessage() {
        super("playbackItem", GetPlaybackItemPropertyResponseMessage.class);
    }
}
