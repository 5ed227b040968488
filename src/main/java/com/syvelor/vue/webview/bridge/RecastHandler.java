/*
 * Two-way bridge for casting. Inbound JSON from the web side is decoded by payload.message into a
 * RecastCommand and fanned out to RecastListener callbacks. Native-side calls such as onConnect,
 * onConfigurables and onAiringUpdate build outbound messages on the "recast" path through
 * sendMessage. onSessionEvent is the one method that does both: it updates the isConnected flag
 * and notifies listeners before forwarding the event. Unknown inbound messages are logged and
 * ignored, and request-style calls through _onReceiveRequest always return null.
 */
package com.syvelor.vue.webview.bridge;

import com.syvelor.vue.core.util.SafeJson;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.Arrays;

public class RecastHandler extends BaseBridge<RecastHandler.RecastListener> implements MessageHandler {
    /**
     * Assigned once in the constructor and used as the path of every outbound message this class
     * builds.
     */
    private final String RecastPath;
    /**
     * Written only by onSessionEvent. It starts false and is true only after the latest session
     * event was a start or a resume.
     */
    private boolean isConnected;

    private enum RecastCommand {
        Init("init"),
        SetProfileID("setProfileID"),
        EndSession("endSession"),
        CastIconPressed("castIconPressed"),
        SetGetConfigurables("setGetConfigurables"),
        Favorite("favorite");

        private final String apiValue;

        RecastCommand(String apiValue) {
            this.apiValue = apiValue;
        }

        static RecastCommand fromApiValue(String apiValue) {
            for (RecastCommand command : values()) {
                if (command.apiValue.equals(apiValue)) return command;
            }
            return null;
        }
    }

    /**
     * The first six callbacks answer inbound web commands, while onSessionStarted and
     * onSessionEnded are fired only from onSessionEvent.
     */
    public interface RecastListener {
        void onInit();

        void onSetProfileID(Integer profileID);

        void onCastIconPressed();

        void onEndSessionRequest();

        void onFavorite(boolean value);

        void onSetGetConfigurables(String configurables);

        void onSessionStarted();

        void onSessionEnded(Integer errorCode);
    }

    @Override
    public JSONObject _onReceiveRequest(JSONObject jsonObject) {
        return null;
    }

    RecastHandler(JsBridge jsBridge) {
        super(jsBridge);
        RecastPath = "recast";
    }

    public boolean isConnected() {
        return isConnected;
    }

    /**
     * Maps a native session callback name to a local Event and notifies listeners. It then always
     * forwards the raw name, device name and error code to the web side.
     */
    public void onSessionEvent(String apiName, String deviceName, Integer errorCode) {
        enum Event {
            Started,
            Ended,
            Started_Failed,
            Resume_Failed,
            Resumed,
            Stopped_By_Device,
            Unknown
        }

        Event event;

        // Cleared up front so that every event except Started and Resumed leaves the handler
        // disconnected. For example "onSessionSuspended" becomes Stopped_By_Device, keeps the flag
        // false and reports onSessionEnded(errorCode).
        isConnected = false;

        // A switch on a String throws NullPointerException when apiName is null, before any
        // listener is notified or message sent.
        switch (apiName) {
            case "onSessionStarted":
                event = Event.Started;
                break;
            case "onSessionStartFailed":
                event = Event.Started_Failed;
                break;
            case "onSessionResumed":
                event = Event.Resumed;
                break;
            case "onSessionResumeFailed":
                event = Event.Resume_Failed;
                break;
            case "onSessionEnded":
                event = Event.Ended;
                break;
            case "onSessionSuspended":
                event = Event.Stopped_By_Device;
                break;
            // Unrecognised names notify no listener but are still forwarded below.
            default:
                event = Event.Unknown;
        }

        // Failed starts and failed resumes reach listeners the same way as a normal end, carrying
        // whatever errorCode was passed in.
        switch (event) {
            case Ended:
            case Stopped_By_Device:
            case Resume_Failed:
            case Started_Failed:
                notifySessionEnded(errorCode);
                break;
            case Started:
            case Resumed:
                // Set before notifying, so a listener that calls isConnected() from
                // onSessionStarted already sees true.
                isConnected = true;
                notifySessionStarted();
                break;
        }


        // Sent for every event, Unknown included, with the original apiName as "name" rather than
        // the mapped Event.
        sendMessage(new MessageBuilder()
                .setPath(RecastPath)
                .setMessage("onSessionEvent")
                .addPayload("errorCode", errorCode)
                .addPayload("deviceName", deviceName)
                .addPayload("name", apiName)
                .build());
    }

    public void onButtonVisibilityChange(boolean isVisible){
        sendMessage(new MessageBuilder()
                .setPath(RecastPath)
                .setMessage("onButtonVisibilityChange")
                .addPayload("isVisible", isVisible)
                .build());
    }

    /**
     * Each property array becomes a JSON array in the payload, and a null array is passed on as
     * null instead of an empty array.
     */
    public void onConnect(String status, String protocolVer, String buildId, String[] readOnlyProperties, String[] writableProperties, String[] configurableProperties) {
        sendMessage(new MessageBuilder()
                .setPath(RecastPath)
                .setMessage("onConnect")
                .addPayload("status", status)
                .addPayload("protocolVer", protocolVer)
                .addPayload("buildId", buildId)
                .addPayload("readOnlyProperties", jsonArray(readOnlyProperties))
                .addPayload("writableProperties", jsonArray(writableProperties))
                .addPayload("configurableProperties", jsonArray(configurableProperties))
                .build());
    }

    /**
     * For example {"a", "b"} becomes ["a","b"], while null yields null rather than throwing.
     */
    private static JSONArray jsonArray(String[] values) {
        return values == null ? null : new JSONArray(Arrays.asList(values));
    }

    public void onConfigurables(String configurables) {
        sendMessage(new MessageBuilder()
                .setPath(RecastPath)
                .setMessage("onConfigurables")
                .addPayload("configurables", configurables)
                .build());
    }

    /**
     * The payload key is spelled "airingID", so the web side must read that exact casing.
     */
    public void onAiringUpdate(String airingId, Boolean isStartOver) {
        sendMessage(new MessageBuilder()
                .setPath(RecastPath)
                .setMessage("onAiringUpdate")
                .addPayload("airingID", airingId)
                .addPayload("isStartOver", isStartOver)
                .build());
    }

    @Override
    public void onReceiveMessage(JSONObject json) {
        JSONObject payload = SafeJson.safeGetJson(json, "payload");
        String messageString = SafeJson.safeGetString(payload, "message");
        RecastCommand command = RecastCommand.fromApiValue(messageString);
        // Read only for SetProfileID.
        Integer profileID;

        if (command == null){
            log("handleMessage :: no detected message for json %s", json.toString());
            return;
        }

        // EndSession from the web is a request and goes to onEndSessionRequest. It is separate
        // from onSessionEnded, which reports the native session outcome.
        switch (command) {
            case Init:
                notifyInit();
                break;
            case SetProfileID:
                profileID = SafeJson.safeGetInteger(payload, "profileID");
                notifySetProfileID(profileID);
                break;
            case CastIconPressed:
                notifyCastIconPressed();
                break;
            case EndSession:
                notifyEndSession();
                break;
            case SetGetConfigurables:
                // The configurables value is passed through as a raw string without parsing.
                notifyConfigurables(SafeJson.safeGetString(payload, "configurables"));
                break;
            case Favorite:
                notifyFavorite(SafeJson.safeGetBoolean(payload, "value"));
                break;
        }
    }

    /**
     * Each notify helper iterates listenersCopy() and invokes one callback per listener in that
     * order.
     */
    private void notifyInit() {
        for (RecastListener listener : listenersCopy()) {
            listener.onInit();
        }
    }

    private void notifySetProfileID(Integer profileID) {
        for (RecastListener listener : listenersCopy()) {
            listener.onSetProfileID(profileID);
        }
    }

    private void notifyCastIconPressed() {
        for (RecastListener listener : listenersCopy()) {
            listener.onCastIconPressed();
        }
    }

    private void notifyEndSession() {
        for (RecastListener listener : listenersCopy()) {
            listener.onEndSessionRequest();
        }
    }

    private void notifySessionStarted(){
        for (RecastListener listener : listenersCopy()) {
            listener.onSessionStarted();
        }
    }

    private void notifySessionEnded(Integer errorCode){
        for (RecastListener listener : listenersCopy()) {
            listener.onSessionEnded(errorCode);
        }
    }

    private void notifyConfigurables(String configurables) {
        for (RecastListener listener : listenersCopy()) {
            listener.onSetGetConfigurables(configurables);
        }
    }

    private void notifyFavorite(boolean value) {
        for (RecastListener listener : listenersCopy()) {
            listener.onFavorite(value);
        }
    }
}
