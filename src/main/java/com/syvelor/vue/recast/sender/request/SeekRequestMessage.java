/*
 * Outbound seek request; the given offset is sent as the float field seekPos.
 */
package com.syvelor.vue.recast.sender.request;

import com.syvelor.vue.recast.sender.response.SeekResponseMessage;

public class SeekRequestMessage extends RequestMessage<SeekResponseMessage> {

    public float seekPos;

    public SeekRequestMessage(float offset) {
        super("seek", SeekResponseMessage.class);
        this.seekPos = offset;
    }

}
