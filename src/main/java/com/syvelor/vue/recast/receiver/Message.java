/*
 * Base of receiver messages; msgType holds the string that MessageType.fromString matches.
 */
package com.syvelor.vue.recast.receiver;

public class Message {
    public String msgType;
}
