/*
 * Receiver onConnect payload: status, protocol version, build id and property names grouped by
 * access. All of these are forwarded to JS.
 */
package com.syvelor.vue.recast.receiver;

public class ConnectMessage extends Message {
    public String status;
    public String protocolVer;
    public String buildId;
    public String[] readOnlyProperties;
    public String[] writableProperties;
    public String[] configurableProperties;
}
