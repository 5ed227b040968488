/*
 * Generic getProperty request. Every subclass shares msgType getProperty, so forwardProperty tells
 * replies apart by propertyName, after casting pending getProperty entries to this type.
 */
package com.syvelor.vue.recast.sender.request;

import com.syvelor.vue.recast.sender.response.PropertyResponseMessage;

public class GetPropertyRequestMessage<T extends PropertyResponseMessage> extends RequestMessage<T> {

    public String propertyName;

    public GetPropertyRequestMessage(String propertyName, Class<T> responseClass) {
        super("getProperty", responseClass);
        this.propertyName = propertyName;
    }

}
