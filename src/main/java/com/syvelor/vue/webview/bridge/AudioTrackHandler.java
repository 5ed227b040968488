/*
 * Takes "setAudioTrack" messages from the web page and hands the payload's audioTrackIndex to each
 * listener. Message names are matched exactly against MessageType, unknown names and missing
 * indexes are logged and dropped, and synchronous requests return null.
 */
package com.syvelor.vue.webview.bridge;

import org.json.JSONObject;

import com.syvelor.vue.core.util.SafeJson;

public class AudioTrackHandler extends BaseBridge<AudioTrackHandler.AudioTrackListener> implements MessageHandler {
    private static final String TAG = "VuePrime_" + AudioTrackHandler.class.getSimpleName();

    private final String audioTrack = "audiotrack";

    AudioTrackHandler(final JsBridge jsBridge) {
        super(jsBridge);
    }



    @Override
    public void onReceiveMessage(JSONObject json) {
        final JSONObject payload = SafeJson.safeGetJson(json, "payload");
        final MessageType messageType = MessageType.fromApiValue(SafeJson.safeGetString(payload, "message"));

        if (messageType == null) {
            log("onJsonReceived :: no detected message for json %s", json.toString());
            return;
        }

        switch (messageType) {
            case SetAudioTrack:
                // A null from safeGetInteger is logged instead of being passed on.
                final Integer audioTrackIndex = SafeJson.safeGetInteger(payload, "audioTrackIndex");
                if (audioTrackIndex == null) {
                    log("onJsonReceived :: no audioTrackIndex for json %s", json.toString());
                    break;
                }
                notifyAudioTracks(audioTrackIndex);
                break;
        }
    }


    @Override
    public JSONObject _onReceiveRequest(JSONObject json) {
        return null;
    }


    /**
     * Calls each listener returned by listenersCopy in turn with the same index.
     */
    private void notifyAudioTracks(int audioTrackIndex) {
        for (AudioTrackListener audioTrackListener : listenersCopy()) {
            audioTrackListener.setAudioTrack(audioTrackIndex);
        }
    }


    private enum MessageType {
        SetAudioTrack("setAudioTrack");

        private final String apiValue;

        private MessageType(String apiValue) {
            this.apiValue = apiValue;
        }

        /**
         * Exact, case-sensitive match on the API string; a null or unknown value returns null,
         * which the caller treats as having no message.
         */
        static MessageType fromApiValue(String apiValue) {
            for (MessageType mt : values()) {
                if (mt.apiValue.equals(apiValue)) {
                    return mt;
                }
            }
            return null;
        }
    }


    public interface AudioTrackListener {
        void setAudioTrack(int audioTrackIndex);
    }

}
