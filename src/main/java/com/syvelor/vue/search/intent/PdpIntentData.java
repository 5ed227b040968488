package com.syvelor.vue.search.intent;

/**
 * The intent of one search suggestion: its action and its data, the card's JSON as it is.
 */
public class PdpIntentData {
    private final String action;
    private final String uri;

    public PdpIntentData(String action, String uri) {
        this.action = action;
        this.uri = uri;
    }

    public String getAction() {
        return action;
    }

    public String getUri() {
        return uri;
    }

    @Override
    public String toString() {
        return "PdpIntentData{action=" + action + ", uri=" + uri + "}";
    }
}
