/*
 * Base setProperty request naming the property; subclasses add the value field that Gson
 * serializes alongside it.
 */
package com.syvelor.vue.recast.sender.request;

public class SetPropertyRequestMessage extends RequestMessage<Void> {

    public String propertyName;

    public SetPropertyRequestMessage(String propertyName) {
        super("setProperty", Void.class);
        this.propertyName = propertyName;
    }
}
