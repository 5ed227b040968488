/*
 * Carries debug traffic between native code and the web app. Incoming "enabling" messages are
 * parsed into an enabled flag and passed to every registered DebugListener. "timingInfo" requests
 * are answered with durations measured between PerformanceTimer marks. debugInfo pushes a snapshot
 * of playback statistics on the "debug" path. Both message and request types are matched on the
 * "message" string inside the "payload" object, and unmatched ones are only logged.
 */
package com.syvelor.vue.webview.bridge;

import com.syvelor.vue.core.util.Logger2;
import com.syvelor.vue.core.util.PerformanceTimer;
import com.syvelor.vue.core.util.SafeJson;
import com.syvelor.vue.webview.model.PlaybackStats;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Routes one bridge channel: onReceiveMessage handles fire-and-forget messages, _onReceiveRequest
 * builds answers, and debugInfo sends outward.
 */
public class DebugHandler extends BaseBridge<DebugHandler.DebugListener> implements MessageHandler {
    private static final String TAG = "VuePrime_" + DebugHandler.class.getSimpleName();
    /**
     * Routing path stamped on every outgoing debugInfo message so the web app files it under the
     * debug channel.
     */
    private final String DebugType = "debug";

    public interface DebugListener {
        void setDebugMode(boolean enabled);
    }

    DebugHandler(JsBridge jsBridge) {
        super(jsBridge);
    }

    /**
     * Each measure spans two named marks, from the first mark to the second. When the appLoad
     * measure is null the method returns null, so the request gets no response. Any other null
     * measure is reported as 0.0 instead of aborting.
     */
    public JSONObject timingInfo() {
        PerformanceTimer.Measure appLoad = PerformanceTimer.measure("appLoad", "appLoadStart", "webAppLoadStart");
        PerformanceTimer.Measure webAppLoad = PerformanceTimer.measure("webAppLoad", "appLoadStart", "webAppLoadEnd");
        PerformanceTimer.Measure profilesViewLoad = PerformanceTimer.measure("profilesViewLoad", "appLoadStart", "profilesViewLoadEnd");
        // Unlike the others, this one spans entering and leaving the profiles view rather than
        // starting at app load.
        PerformanceTimer.Measure profilesViewDuration = PerformanceTimer.measure("profilesViewDuration", "profilesViewEnter", "profilesViewLeave");
        PerformanceTimer.Measure webAppPageLoad = PerformanceTimer.measure("webAppPageLoad", "webAppLoadStart", "webAppLoadEnd");
        PerformanceTimer.Measure deepLinkVideoStart = PerformanceTimer.measure("deepLinkVideoStart", "appLoadStart", "deepLinkVideoStart");

        // appLoad gates the whole response; the other measures fall back to 0.0 inside the
        // payload.
        if(appLoad != null)
            return new ResponseBuilder()
                   .setMessage("timingInfo")
                   .addPayload("appLoad", appLoad == null ? 0.0 : appLoad.getDurationMillis())
                   .addPayload("webAppLoad", webAppLoad == null ? 0.0 : webAppLoad.getDurationMillis())
                   .addPayload("profilesViewLoad", profilesViewLoad == null ? 0.0 : profilesViewLoad.getDurationMillis())
                   .addPayload("profilesViewDuration", profilesViewDuration == null ? 0.0 : profilesViewDuration.getDurationMillis())
                   .addPayload("appLoadStart", PerformanceTimer.getMarkClockTime("appLoadStart"))
                   .addPayload("wasPaused", PerformanceTimer.getWasPaused())
                   .addPayload("webAppPageLoad",webAppPageLoad == null ? 0.0 : webAppPageLoad.getDurationMillis())
                   .addPayload("deepLinkVideoStart",deepLinkVideoStart == null ? 0.0 :deepLinkVideoStart.getDurationMillis())
                   .build();
        else
            return null;
    }

    /**
     * Builds one display-oriented snapshot from stats and sends it without waiting for a reply.
     * Most values are preformatted strings with units attached, ready to show as text.
     */
    public void debugInfo(PlaybackStats stats) {
        JSONArray bitrates = stats.getAvailabeBitrates();
        JSONArray bitratesMbps = new JSONArray();
        if (bitrates!=null) {
            for (int i=0;i<bitrates.length();i++) {
                try {
                    // Scales each bitrate by one million so it matches the "Mbps" label used
                    // below; for example 4500000 becomes 4.5.
                    bitratesMbps.put(bitrates.getDouble(i) / 1000000);
                } catch (JSONException e) {
                    // An entry that cannot be read as a number is skipped after its stack trace is
                    // printed, so the converted list can be shorter than the source.
                    e.printStackTrace();
                }
            }
        }
        // Composite fields join related values with " / ". For example, bitRate 3000000 yields
        // "3.0 Mbps", and bitRates puts that same current value in front of the converted list.
        // PerceivedBandwidth is divided by 1000 and labelled Kbps.
        sendMessage(new MessageBuilder()
                .setPath(DebugType)
                .setMessage("debugInfo")
                .addPayload("deviceId", stats.getDeviceType() + "-" + stats.getDeviceID())
                .addPayload("network", stats.getConnectionType() + ":" + stats.getIPAddress())
                .addPayload("apkVersion", stats.getApkVersion())
                .addPayload("streamUrl", stats.getStreamUrl())
                .addPayload("bitRate", stats.getBitRate() / 1000000f + " Mbps")
                .addPayload("bitRates", (stats.getBitRate() / 1000000f) + " / " + bitratesMbps + " Mbps")
                .addPayload("playerState", stats.getPlayerState())
                .addPayload("frameRate", stats.getFrameRate())
                .addPayload("bufferingTime", stats.getBufferingTime())
                .addPayload("bufferTime", stats.getBufferLength() +" / "+ stats.getBufferTime())
                .addPayload("emptyBufferCount", stats.getEmptyBufferCount())
                .addPayload("videoTimes", stats.getTimeToLoad() + " / " + stats.getTimeToStart() )
                .addPayload("lastSeekTime", stats.getLastSeekTime())
                .addPayload("downloadSpeed", (stats.getDownlaodSpeed()) + " kbps")
                .addPayload("playRates", stats.getCurrentPlayRate() + " / " + stats.getAvailabePlayRates())
                .addPayload("appServer",stats.getAppServer())
                .addPayload("videoType", stats.getVideoType())
                .addPayload("viewerId", stats.getViewerId())
                .addPayload("trim", stats.getTrim()+", TIT2:"+stats.getNumberOfTIT2())
                .addPayload("CCTracks", stats.getAvailabeCCTracks())
                .addPayload("PerceivedBandwidth", (stats.getPerceivedBandwidth() / 1000) + " Kbps")
                .addPayload("SDKVersions", stats.getSDKVersions())
                .build());
    }

    /**
     * Every listener returned by listenersCopy receives the same flag.
     */
    private void notifyDebugMode(boolean enabled) {
        for (DebugListener listener : listenersCopy()) {
            listener.setDebugMode(enabled);
        }
    }

    @Override
    public void onReceiveMessage(JSONObject json) {
        JSONObject payload = SafeJson.safeGetJson(json, "payload");
        // A missing or unknown "message" resolves to null and is logged below.
        DebugMessageType messageType = DebugMessageType.fromApiValue(SafeJson.safeGetString(payload, "message"));
        if (messageType == null) {
            log("onJsonReceived :: no detected message for json %s", json.toString());
            return;
        }

        switch (messageType) {
            case Enabling:
                // fromJson returns null when the payload has no readable "enabled" boolean; in
                // that case listeners are left untouched and only a log line is written.
                DebugModePayload debugPayload = DebugModePayload.fromJson(payload);
                log("receiveMessage :: debugMode from json %s", debugPayload);
                if (debugPayload != null) {
                    this.notifyDebugMode(debugPayload.enabled);
                } else {
                    log("receiveMessage :: error parsing debug mode from json %s", payload);
                }
                break;
        }
    }

    @Override
    public JSONObject _onReceiveRequest(JSONObject json) {
        JSONObject payload = SafeJson.safeGetJson(json, "payload");
        DebugRequestType requestType = DebugRequestType.fromApiValue(SafeJson.safeGetString(payload, "message"));

        if (requestType != null) {
            switch (requestType) {
                case TimingInfo:
                    return this.timingInfo();
                default:
                    log("onRequestReceived :: requestType not handled for json %s", json);
            }
        } else {
            log("onRequestReceived :: requestType not handled for json %s", json);
        }

        return null;
    }

    private enum DebugRequestType {
        TimingInfo("timingInfo");

        /**
         * Linear scan over the constants. equals is called on the constant's value, so a null
         * input simply matches nothing and yields null.
         */
        static DebugRequestType fromApiValue(String apiValue) {
            for (DebugRequestType debugRequestType: values()) {
                if (debugRequestType.apiValue.equals(apiValue))
                    return debugRequestType;
            }
            return null;
        }

        private final String apiValue;
        DebugRequestType(String apiValue) {
            this.apiValue = apiValue;
        }
    }

    private enum DebugMessageType {
        Enabling("enabling");

        static DebugMessageType fromApiValue(String apiValue) {
            for (DebugMessageType debugMessageType: values()) {
                if (debugMessageType.apiValue.equals(apiValue))
                    return debugMessageType;
            }
            return null;
        }

        private final String apiValue;
        DebugMessageType(String apiValue) {
            this.apiValue = apiValue;
        }
    }

    public static class DebugModePayload {
        public boolean enabled;

        @Override
        public String toString() {
            return String.format("enabled:%b", enabled);
        }
        /**
         * org.json getBoolean accepts a boolean or the strings "true"/"false" in any case. A
         * missing key or any other value throws JSONException, which becomes a null result.
         */
        public static DebugModePayload fromJson(JSONObject json) {
            if (json == null)
                return null;

            try {
                DebugModePayload returnVal = new DebugModePayload();
                returnVal.enabled = json.getBoolean("enabled");
                Logger2.i(TAG, String.format("DebugMode :: enabled bool %s", returnVal.enabled));
                return returnVal;
            } catch (JSONException e) {
                return null;
            }

        }
    }


}
