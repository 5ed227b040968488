/*
 * Builds a MESSAGE-typed JSON object for the page, with the path at the top level. The payload
 * object is created on the first addPayload and filled key by key after that.
 */
package com.syvelor.vue.webview.bridge;

import org.json.JSONObject;

import static com.syvelor.vue.core.util.SafeJson.safeGetJson;
import static com.syvelor.vue.core.util.SafeJson.safePut;

class MessageBuilder {
    private final JSONObject json = new JSONObject();

    public MessageBuilder() {
        safePut(json, "type", "MESSAGE");
    }

    public MessageBuilder setPath(String path) {
        safePut(json, "path", path);
        return this;
    }

    public MessageBuilder setMessage(String message) {
        return addPayload("message", message);
    }

    public MessageBuilder addPayload(String key, Object value) {
        JSONObject payload = safeGetJson(json, "payload");
        if (null == payload) {
            payload = new JSONObject();
            safePut(json, "payload", payload);
        }

        safePut(payload, key, value);
        return this;
    }

    /**
     * Returns the builder's own object, so later builder calls would still change it.
     */
    public JSONObject build() {
        return json;
    }
}
