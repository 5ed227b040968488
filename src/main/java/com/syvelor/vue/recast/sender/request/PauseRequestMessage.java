/*
 * Outbound pause request carrying nothing beyond msgType pause.
 */
package com.syvelor.vue.recast.sender.request;

import com.syvelor.vue.recast.sender.response.PauseResponseMessage;

public class PauseRequestMessage extends RequestMessage<PauseResponseMessage> {

    public PauseRequestMessage() {
        super("pause", PauseResponseMessage.class);
    }

}
