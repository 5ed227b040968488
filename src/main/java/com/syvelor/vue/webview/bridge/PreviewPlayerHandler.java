/*
 * Relays the page's preview-player commands on the "previewplayer" path to each registered
 * PreviewPlayerListener. Each incoming message is matched by its payload "message" to one of six
 * commands. playUrl also carries the stream URL, a reqPayload string, the placement rectangle and
 * an audio flag; the other five carry nothing. Requests on this path get no reply, and nothing is
 * sent back to the page.
 */
package com.syvelor.vue.webview.bridge;

import java.util.List;

import org.json.JSONObject;

import static com.syvelor.vue.core.util.SafeJson.isNullOrEmpty;
import static com.syvelor.vue.core.util.SafeJson.safeGetBoolean;
import static com.syvelor.vue.core.util.SafeJson.safeGetInteger;
import static com.syvelor.vue.core.util.SafeJson.safeGetJson;
import static com.syvelor.vue.core.util.SafeJson.safeGetString;

public class PreviewPlayerHandler extends BaseBridge<PreviewPlayerHandler.PreviewPlayerListener> implements MessageHandler {

    private static final String TAG = "VuePrime_" + PreviewPlayerHandler.class.getSimpleName();
    private final String PreviewPlayerPath = "previewplayer";

    PreviewPlayerHandler(JsBridge jsBridge) {
        super(jsBridge);
    }

    /**
     * Adds nothing to the base teardown.
     */
    @Override
    protected void destroy() {
        super.destroy();
    }

    /**
     * Arguments pass through unchanged; the rectangle values are whatever the page sent, in the
     * order left, top, width, height.
     */
    private void notifyPlayUrl(String liveStreamUrl, String
            reqPayload, Integer left, Integer top, Integer width, Integer height, Boolean audio) {
        List<PreviewPlayerListener> listeners = listenersCopy();
        for (PreviewPlayerListener listener : listeners) {
            listener.playUrl(liveStreamUrl, reqPayload, left, top, width, height, audio);
        }
    }

    /**
     * This notifier and the four that follow loop over listenersCopy() in the same way, making one
     * argument-less callback per listener.
     */
    private void notifyPause() {
        List<PreviewPlayerListener> listeners = listenersCopy();
        for (PreviewPlayerListener listener : listeners) {
            listener.pause();
        }
    }

    private void notifyResume() {
        List<PreviewPlayerListener> listeners = listenersCopy();
        for (PreviewPlayerListener listener : listeners) {
            listener.resume();
        }
    }

    private void notifyStop() {
        List<PreviewPlayerListener> listeners = listenersCopy();
        for (PreviewPlayerListener listener : listeners) {
            listener.stop();
        }
    }

    private void notifyActivate() {
        List<PreviewPlayerListener> listeners = listenersCopy();
        for (PreviewPlayerListener listener : listeners) {
            listener.activate();
        }
    }

    private void notifyDeactivate() {
        List<PreviewPlayerListener> listeners = listenersCopy();
        for (PreviewPlayerListener listener : listeners) {
            listener.deactivate();
        }
    }

    @Override
    public void onReceiveMessage(JSONObject jsonObject) {
        // Unknown or missing message names are logged and ignored.
        final JSONObject payload = safeGetJson(jsonObject, "payload");
        String jsonMessage = safeGetString(payload, "message");

        PreviewPlayerMessageType messageType = PreviewPlayerMessageType.fromApiValue(jsonMessage);
        if (messageType == null) {
            log("handleMessage :: no detected message for json %s", jsonObject.toString());
            return;
        }

        switch (messageType) {
            case PlayUrl:
                // Only url is required; the other fields are read as given, and audio is held as a
                // primitive boolean before being passed on as Boolean.
                final String liveStreamUrl = safeGetString(payload, "url");
                final String reqPayload = safeGetString(payload, "reqPayload");
                final Integer left = safeGetInteger(payload, "left");
                final Integer top = safeGetInteger(payload, "top");
                final Integer width = safeGetInteger(payload, "width");
                final Integer height = safeGetInteger(payload, "height");
                final boolean audio = safeGetBoolean(payload, "audio");

                // Without a non-empty URL no listener is called, and the message is only logged.
                // For example,
                // {"message":"playUrl","url":u,"left":10,"top":20,"width":640,"height":360,"audio":true}
                // calls playUrl(u, reqPayload, 10, 20, 640, 360, true) on each listener.
                if (!isNullOrEmpty(liveStreamUrl)) {
                    log("onJsonReceived :: PlayUrl found in payload of json %s", jsonObject.toString());
                    notifyPlayUrl(liveStreamUrl, reqPayload, left, top, width, height, audio);
                } else {
                    log("receiveMessage :: no url found in payload of json %s", jsonObject.toString());
                }
                break;
            case Pause:
                notifyPause();
                break;
            case Resume:
                notifyResume();
                break;
            case Stop:
                notifyStop();
                break;
            case Activate:
                notifyActivate();
                break;
            case Deactivate:
                notifyDeactivate();
                break;
        }
    }

    @Override
    public JSONObject _onReceiveRequest(JSONObject jsonObject) {
        return null;
    }

    /**
     * Names the page sends in payload "message". Matching is exact and case-sensitive, so "pause"
     * is recognized and "Pause" is not.
     */
    private enum PreviewPlayerMessageType {
        PlayUrl("playUrl"),
        Pause("pause"),
        Resume("resume"),
        Stop("stop"),
        Activate("activate"),
        Deactivate("deactivate");

        private final String  apiValue;

        PreviewPlayerMessageType(String path) { apiValue = path; }

        static PreviewPlayerMessageType fromApiValue(String message) {
            PreviewPlayerMessageType messageType = null;
            PreviewPlayerMessageType[] values = values();
            for (PreviewPlayerMessageType value : values) {
                if (value.apiValue.equals(message)) {
                    messageType = value;
                    break;
                }
            }
            return messageType;
        }
    }

    /**
     * Each method mirrors one command; playUrl's Integer and Boolean parameters receive the values
     * read from the payload.
     */
    public interface PreviewPlayerListener {
        void playUrl(String liveStreamUrl, String reqPayload, Integer left, Integer top, Integer width, Integer height, Boolean audio);
        void pause();
        void resume();
        void stop();
        void activate();
        void deactivate();
    }
}
