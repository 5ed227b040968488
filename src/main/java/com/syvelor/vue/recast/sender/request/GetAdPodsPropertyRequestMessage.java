/*
 * Asks the receiver for its adPods property; the reply arrives as a propertyValue message and is
 * matched by that name.
 */
package com.syvelor.vue.recast.sender.request;

import com.syvelor.vue.recast.sender.response.GetAdPodsPropertyResponseMessage;

public class GetAdPodsPropertyRequestMessage extends GetPropertyRequestMessage<GetAdPodsPropertyResponseMessage> {
    public GetAdPodsPropertyRequestMessage() {
        super("adPods", GetAdPodsPropertyResponseMessage.class);
    }

}
