/*
 * Sets the receiver's statusPeriod property to a number of seconds, sent as value.
 */
package com.syvelor.vue.recast.sender.request;

public class SetStatusPeriodPropertyRequestMessage extends SetPropertyRequestMessage {

    public int value;

    public SetStatusPeriodPropertyRequestMessage(int sec) {
        super("statusPeriod");
        this.value = sec;
    }
}
