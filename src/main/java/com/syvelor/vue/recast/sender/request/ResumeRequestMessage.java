/*
 * Outbound resume request carrying nothing beyond msgType resume; its reply is parsed as
 * ResumeResponseMessage.
 */
package com.syvelor.vue.recast.sender.request;

import com.syvelor.vue.recast.sender.response.ResumeResponseMessage;

public class ResumeRequestMessage extends RequestMessage<ResumeResponseMessage> {

    public ResumeRequestMessage() {
        super("resume", ResumeResponseMessage.class);
    }

}
