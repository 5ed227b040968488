/*
 * Listens for JSON messages from the web side and acts only when payload.message equals
 * "programInfo". In that case it builds a ProgramMetadata from the payload and hands both the
 * model and the raw payload to each listener from listenersCopy(). Any other message value is
 * logged and dropped, and request-style calls through _onReceiveRequest always return null.
 */
package com.syvelor.vue.webview.bridge;

import com.syvelor.vue.core.model.ProgramMetadata;
import com.syvelor.vue.core.util.SafeJson;

import org.json.JSONObject;

public class ProgramInfoHandler extends BaseBridge<ProgramInfoHandler.ProgramInfoListener> implements MessageHandler {

    private enum ProgramInfoCommand {
        ProgramInfo("programInfo");

        private final String apiValue;

        ProgramInfoCommand(String apiValue) {
            this.apiValue = apiValue;
        }

        /**
         * Scans the enum's wire strings in order. An unmatched or null value returns null because
         * String.equals(null) is false, and the caller treats that as an unknown message.
         */
        static ProgramInfoCommand fromApiValue(String apiValue) {
            for (ProgramInfoCommand command : values()) {
                if (command.apiValue.equals(apiValue)) return command;
            }
            return null;
        }
    }

    public interface ProgramInfoListener {
        void programInfo(ProgramMetadata programMetadata, JSONObject json);
    }

    @Override
    public JSONObject _onReceiveRequest(JSONObject jsonObject) {
        return null;
    }

    ProgramInfoHandler(JsBridge jsBridge) {
        super(jsBridge);
    }

    @Override
    public void onReceiveMessage(JSONObject json) {
        // The command name sits inside the payload object, not at the top level of the message.
        JSONObject payload = SafeJson.safeGetJson(json, "payload");
        String messageString = SafeJson.safeGetString(payload, "message");
        ProgramInfoCommand command = ProgramInfoCommand.fromApiValue(messageString);
        if (command == null){
            log("onJsonReceived :: no detected message for json %s", json.toString());
            return;
        }

        switch (command) {
            case ProgramInfo:
                log("onJsonReceived :: ProgramInfo found in payload of json %s", json.toString());
                // Listeners receive the parsed model together with the same payload it was built
                // from, so payload fields the model does not read stay reachable.
                ProgramMetadata program = new ProgramMetadata(payload);
                notifyProgramInfo(program, payload);
                break;
        }
    }

    private void notifyProgramInfo(ProgramMetadata program, JSONObject json) {
        for (ProgramInfoListener listener : listenersCopy()) {
            listener.programInfo(program, json);
        }
    }
}
