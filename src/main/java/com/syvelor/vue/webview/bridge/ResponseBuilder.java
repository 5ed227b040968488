/*
 * Builds a RESPONSE-typed JSON object for replies to page requests, with a payload created on
 * first use and filled key by key. It sets no id; JsBridge.handleRequest adds the request's id and
 * path before sending.
 */
package com.syvelor.vue.webview.bridge;

import java.util.Iterator;

import org.json.JSONObject;

import static com.syvelor.vue.core.util.SafeJson.safeGet;
import static com.syvelor.vue.core.util.SafeJson.safeGetJson;
import static com.syvelor.vue.core.util.SafeJson.safePut;

class ResponseBuilder {
    private final JSONObject json = new JSONObject();

    public ResponseBuilder() {
        safePut(json, "type", "RESPONSE");
    }

    public ResponseBuilder setPath(String path) {
        safePut(json, "path", path);
        return this;
    }

    public ResponseBuilder setMessage(String message) {
        return addPayload("message", message);
    }

    public ResponseBuilder addPayload(String key, Object value) {
        JSONObject payload = safeGetJson(json, "payload");
        if (null == payload) {
            payload = new JSONObject();
            safePut(json, "payload", payload);
        }

        safePut(payload, key, value);
        return this;
    }

    /**
     * Copies each top-level key of the given object into the payload, replacing any key with the
     * same name; a null argument does nothing. For example,
     * setMessage("getOptOutStatus").updatePayload({"status":true}) yields payload
     * {"message":"getOptOutStatus","status":true}. A "message" key in the merged object would
     * overwrite setMessage's value.
     */
    public ResponseBuilder updatePayload(JSONObject jsonObject) {
        if(null != jsonObject) {
            Iterator<String> keys = jsonObject.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                addPayload(key, safeGet(jsonObject, key));
            }
        }
        return this;
    }

    /**
     * Returns the builder's own object, not a copy.
     */
    public JSONObject build() {
        return json;
    }
}
