/*
 * Carries a bridge event as a path, an event name and its JSON parameters, all set once by the
 * constructor; path has no getter here.
 */
package com.syvelor.vue.messages;

import com.google.gson.annotations.SerializedName;

import org.json.JSONObject;

public class BridgeMessage {
    private String path;
    private String eventName;

    /**
     * Under Gson this field is named payload in JSON.
     */
    @SerializedName("payload")
    private JSONObject parameters;

    public BridgeMessage(String path, String eventName, JSONObject parameters) {
        this.path = path;
        this.eventName = eventName;
        this.parameters = parameters;
    }

    public String getEventName() {
        return eventName;
    }

    public JSONObject getParameters() {
        return parameters;
    }
}
