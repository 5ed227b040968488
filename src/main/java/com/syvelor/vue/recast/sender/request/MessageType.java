/*
 * Maps receiver and request type strings to constants, used both to classify inbound messages and
 * as outbound names.
 */
package com.syvelor.vue.recast.sender.request;

public enum MessageType {
    CONNECT("onConnect"),
    RESPONSE("receiverResponse"),
    SET_GET_CONFIGURABLES("setGetConfigurables"),
    PROPERTY("propertyValue"),
    PLAYBACK_STATUS("playbackStatus"),
    AIRING_TRANSITION("airingTransition"),
    AIRING_LAUNCHED("airingLaunched"),
    ADS_AVAILABLE("adsAvailable"),

    UNKNOWN("unknown");

    private final String value;

    MessageType(String value) {
        this.value = value;
    }

    /**
     * Linear scan ignoring case: PLAYBACKSTATUS gives PLAYBACK_STATUS and onconnect gives CONNECT.
     * Text with no match, including null, yields UNKNOWN.
     */
    public static MessageType fromString(String text) {
        for (MessageType type : MessageType.values()) {
            if (type.value.equalsIgnoreCase(text)) {
                return type;
            }
        }
        return UNKNOWN;
    }

    public String getValue() {
        return value;
    }
}
