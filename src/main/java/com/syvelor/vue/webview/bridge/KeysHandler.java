/*
 * Forwards remote key presses to the page as MESSAGE objects on the "keys" path, with the key's
 * number in the payload. It takes one setting back from the page: a "remap" message that switches
 * remapEnabled. Requests on this path get no reply.
 */
package com.syvelor.vue.webview.bridge;

import org.json.JSONObject;

import static com.syvelor.vue.core.util.SafeJson.safeGetBoolean;
import static com.syvelor.vue.core.util.SafeJson.safeGetJson;
import static com.syvelor.vue.core.util.SafeJson.safeGetString;

public class KeysHandler extends BaseBridge<Object> implements MessageHandler {

    /**
     * Starts true and changes only when the page sends a "remap" message; it is public so other
     * code can read it.
     */
    public boolean remapEnabled = true;

    /**
     * These numbers are what the page receives as payload "key"; KEY_BACK, for example, goes out
     * as 1.
     */
    public enum KeyCode {
        KEY_HOME(0),
        KEY_BACK(1),
        KEY_MENU(2),
        KEY_GUIDE(3),
        KEY_YELLOW(4),
        KEY_BLUE(5),
        KEY_RED(6),
        KEY_GREEN(7),
        KEY_CAPTIONS(8),
        KEY_L2(9),
        KEY_R2(10),
        KEY_L_THUMB(11),
        KEY_R_THUMB(12),
        KEY_VOICE_FF(13),
        KEY_VOICE_REW(14);

        private final int keycode;

        private KeyCode(int keycode) {
            this.keycode = keycode;
        }

        public int getKeyCode() {
            return keycode;
        }
    }

    private final String KeysType = "keys";

    KeysHandler(JsBridge jsBridge) {
        super(jsBridge);
    }

    /**
     * For example, onKeyDown(KEY_BACK) sends
     * {"type":"MESSAGE","path":"keys","payload":{"message":"onKeyDown","key":1}}, plus the
     * timestamp that send adds.
     */
    public void onKeyDown(KeyCode keyCode) {
        JSONObject messageObj = new MessageBuilder()
                .setPath(KeysType)
                .setMessage("onKeyDown")
                .addPayload("key", keyCode.getKeyCode())
                .build();
        sendMessage(messageObj);
    }

    public void onKeyUp(KeyCode keyCode) {
        JSONObject messageObj = new MessageBuilder()
                .setPath(KeysType)
                .setMessage("onKeyUp")
                .addPayload("key", keyCode.getKeyCode())
                .build();
        sendMessage(messageObj);
    }

    @Override
    public void onReceiveMessage(JSONObject jsonObject) {
        // A message without a payload, or a payload without "message", is ignored. Only "remap" is
        // acted on; any other message does nothing.
        if (jsonObject == null || !jsonObject.has("payload")) {
            return;
        }
        final JSONObject payloadJson = safeGetJson(jsonObject, "payload");
        if (payloadJson == null || !payloadJson.has("message")) {
            return;
        }
        final String message = safeGetString(payloadJson, "message");
        switch (message) {
            case "remap":
                remapEnabled = safeGetBoolean(payloadJson, "enabled");
                log("remap enabled: %s", remapEnabled ? "true" : "false");
            default:
                break;
        }
    }

    @Override
    public JSONObject _onReceiveRequest(JSONObject jsonObject) {
        return null;
    }
}
