/*
 * Sends player commands from the app to the web page: seekBy posts a one-way message on path
 * "command" with the delta in its payload. Requests and messages from the page are ignored, and
 * _onReceiveRequest always returns null.
 */
package com.syvelor.vue.webview.bridge;

import org.json.JSONObject;

public class CommandBridge extends BaseBridge<Object> implements MessageHandler {

    private final String CommandType = "command";
    private static final String TAG = "VuePrime_" + CommandBridge.class.getSimpleName();

    CommandBridge(JsBridge jsBridge) {

        super(jsBridge);
    }

    public boolean remapEnabled = true;

    @Override
    public JSONObject _onReceiveRequest(JSONObject jobj) {
        return null;
    }

    @Override
    public void onReceiveMessage(JSONObject jobj) {

    }

    public void seekBy(long delta) {
        JSONObject message =
                new MessageBuilder()
                        .setPath(CommandType)
                        .setMessage("seekBy")
                        .addPayload("delta", delta)
                        .build();
        sendMessage(message);
    }

}
