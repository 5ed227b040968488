/*
 * Requests the playbackStatus property, reusing the MessageType value as the property name so it
 * equals the inbound status type string.
 */
package com.syvelor.vue.recast.sender.request;

import com.syvelor.vue.recast.sender.response.GetPlaybackStatusPropertyResponseMessage;

public class GetPlaybackStatusPropertyRequestMessage extends GetPropertyRequestMessage<GetPlaybackStatusPropertyResponseMessage> {
    public GetPlaybackStatusPropertyRequestMessage() {
        super(MessageType.PLAYBACK_STATUS.getValue(), GetPlaybackStatusPropertyResponseMessage.class);
    }
}
