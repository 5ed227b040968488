/*
 * Contract a sub-bridge meets to be routed by JsBridge's path table.
 */
package com.syvelor.vue.webview.bridge;

import org.json.JSONObject;

public interface MessageHandler {
    void onReceiveMessage(JSONObject jsonObject);

    JSONObject onReceiveRequest(JSONObject jsonObject);
}
