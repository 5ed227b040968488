/*
 * Bridges the active Google Cast session and the app's JavaScript layer. The constructor takes the
 * current CastSession and registers one ReceiverChannel for both the protocol and the error
 * namespaces. The channel parses each incoming JSON message, dispatches on its msgType, and pushes
 * results to JsBridge, CastModule and ReceiverMsgManager. The static castSession and
 * protocolNamespace are shared with RequestMessage.send for outbound traffic. The static
 * playbackState holds the last receiver state forwarded to the video player. destroy unregisters
 * the callbacks the constructor set up.
 */
package com.syvelor.vue.recast;

import android.content.Context;

import com.crashlytics.android.Crashlytics;
import com.google.android.gms.cast.Cast;
import com.google.android.gms.cast.CastDevice;
import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.CastSession;
import com.google.gson.Gson;
import com.syvelor.vue.resources.AppResources;
import com.syvelor.vue.core.app.LifecycleActivity;
import com.syvelor.vue.core.util.Logger2;
import com.syvelor.vue.recast.model.ClosedCaption;
import com.syvelor.vue.recast.receiver.AiringTransitionMessage;
import com.syvelor.vue.recast.receiver.AiringUpdateMessage;
import com.syvelor.vue.recast.receiver.ConnectMessage;
import com.syvelor.vue.recast.receiver.PlaybackStatusMessage;
import com.syvelor.vue.recast.sender.request.MessageType;
import com.syvelor.vue.recast.sender.request.RequestMessage;
import com.syvelor.vue.recast.sender.response.Listener;
import com.syvelor.vue.webview.bridge.JsBridge;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class VueCastSession {
    private static final String TAG = VueCastSession.class.getSimpleName();

    private LifecycleActivity activity;
    /**
     * Static so RequestMessage.send can reach it; each construction overwrites it and destroy does
     * not clear it.
     */
    public static CastSession castSession;
    private ReceiverChannel receiverChannel = new ReceiverChannel();
    /**
     * Namespace that outbound requests go out on, read by RequestMessage.send.
     */
    public static String protocolNamespace;

    /**
     * Last closed-caption state pushed to JS. It starts false, so the first Streaming status with
     * captions active triggers an update.
     */
    private boolean cc = false;
    private static Gson gson = new Gson();

    private static final List<Listener> responseListeners = new ArrayList<Listener>();

    /**
     * Last receiver state forwarded to the video player. Connect and airing messages reset it to
     * null so that the next status is always forwarded.
     */
    public static String playbackState;
    /**
     * Receiver build id taken from the most recent CONNECT message.
     */
    public String buildId;

    /**
     * The session is dereferenced at once, so a cast session must already be current. Both
     * namespaces share one callback, and dispatch goes by msgType, not by namespace. A failed
     * registration is only logged, and the object is still built, without listeners.
     */
    VueCastSession(LifecycleActivity activity) {
        this.activity = activity;
        castSession = CastContext.getSharedInstance(activity).getSessionManager().getCurrentCastSession();
        protocolNamespace = activity.getString(AppResources.Strings.cast_namespace_protocol);

        try {
            castSession.setMessageReceivedCallbacks(receiverChannel.getProtocolNamespace(activity), receiverChannel);
            castSession.setMessageReceivedCallbacks(receiverChannel.getErrorNamespace(activity), receiverChannel);
        } catch (IOException ex) {
            Logger2.error(TAG, "Failed configuring channel: " + ex.getMessage());
        }
    }

    /**
     * Removes the two namespaces registered in the constructor, resolved from the same activity.
     * The static session and state are left unchanged.
     */
    public void destroy() {
        try {
            castSession.removeMessageReceivedCallbacks(receiverChannel.getProtocolNamespace(activity));
            castSession.removeMessageReceivedCallbacks(receiverChannel.getErrorNamespace(activity));
        } catch(IOException ex) {
            Logger2.error(TAG, "Failed de-registering message listeners: " + ex.getMessage());
        }
    }

    /**
     * Inner, non-static class so that its handler can write the enclosing instance's buildId and
     * cc fields.
     */
    class ReceiverChannel implements Cast.MessageReceivedCallback {

        /**
         * Namespaces are read from string resources on every call, so registration and removal use
         * identical strings.
         */
        public String getProtocolNamespace(Context context) {
            return context.getString(AppResources.Strings.cast_namespace_protocol);
        }

        public String getErrorNamespace(Context context) {
            return context.getString(AppResources.Strings.cast_namespace_error);
        }

        /**
         * Runs for every message on either namespace. Text that is not JSON, or that has no
         * msgType, raises JSONException and is dropped after the raw text is logged. An
         * unrecognized msgType maps to UNKNOWN and is ignored.
         */
        @Override
        public void onMessageReceived(CastDevice castDevice, String namespace, String message) {

            Logger2.info(TAG, "Received message from receiver: " + message);
            JSONObject jsonMsg;
            try {
                jsonMsg = new JSONObject(message);
                // Records the last received message so that it appears alongside crash reports.
                Crashlytics.setString("Cast (RX)", jsonMsg.toString());

                // The type string is matched against MessageType values without regard to case.
                MessageType type = MessageType.fromString(jsonMsg.getString("msgType"));

                ConnectMessage rxConnect;
                AiringUpdateMessage airingUpdateMessage;
                AiringTransitionMessage airingTransitionMessage;
                PlaybackStatusMessage playbackStatusMessage;

                switch (type) {
                    // A new connection resets playbackState, so the next status reaches the player
                    // even if its state equals the old one.
                    case CONNECT:
                        rxConnect = gson.fromJson(jsonMsg.toString(), ConnectMessage.class);
                        playbackState = null;
                        buildId = rxConnect.buildId;
                        JsBridge.getInstance().recast.onConnect(
                                rxConnect.status, rxConnect.protocolVer, rxConnect.buildId,
                                rxConnect.readOnlyProperties, rxConnect.writableProperties,
                                rxConnect.configurableProperties
                        );
                        break;

                    case AIRING_LAUNCHED:
                        playbackState = null;
                        airingUpdateMessage = gson.fromJson(jsonMsg.toString(), AiringUpdateMessage.class);
                        // Storing the airing id makes later playback status messages count as
                        // having something playing.
                        CastModule.currentAiring = airingUpdateMessage.playbackItem.airing.airing_id;

                        // When isLive is absent, the previous start-over flag is kept. isLive
                        // false sets start-over mode to true, and true sets it to false.
                        if (airingUpdateMessage.playbackItem.isLive != null) {
                            CastModule.currentAiringIsStartOverMode =
                                    !airingUpdateMessage.playbackItem.isLive;
                        }
                        JsBridge.getInstance().recast.onAiringUpdate(
                                airingUpdateMessage.playbackItem.airing.airing_id,
                                CastModule.currentAiringIsStartOverMode
                        );
                        break;

                    // Handled like AIRING_LAUNCHED, but parsed as AiringTransitionMessage.
                    case AIRING_TRANSITION:
                        playbackState = null;
                        airingTransitionMessage = gson.fromJson(jsonMsg.toString(), AiringTransitionMessage.class);
                        CastModule.currentAiring = airingTransitionMessage.playbackItem.airing.airing_id;

                        if (airingTransitionMessage.playbackItem.isLive != null) {
                            CastModule.currentAiringIsStartOverMode =
                                    !airingTransitionMessage.playbackItem.isLive;
                        }

                        JsBridge.getInstance().recast.onAiringUpdate(
                                airingTransitionMessage.playbackItem.airing.airing_id,
                                CastModule.currentAiringIsStartOverMode
                        );
                        break;

                    case ADS_AVAILABLE:
                        // Only a trigger: the ad pod list itself is fetched through
                        // ReceiverMsgManager.
                        ReceiverMsgManager.getAdPods();
                        break;
                    case PLAYBACK_STATUS:
                        playbackStatusMessage = gson.fromJson(jsonMsg.toString(), PlaybackStatusMessage.class);
                        String receiverPlaybackState = null;

                        receiverPlaybackState = playbackStatusMessage.playbackStatus.playbackState;

                        // Forwards a state only when a play was requested or an airing is known,
                        // and the state differs from the last one forwarded. For example, with
                        // playbackState Paused, a Streaming status calls onPlay once, and repeated
                        // Streaming statuses call nothing more.
                        if ((ReceiverMsgManager.lastPlayRequest != null || CastModule.currentAiring != null) && (playbackState == null || !playbackState.equals(receiverPlaybackState))) {
                            switch (receiverPlaybackState) {
                                case "Paused":
                                    JsBridge.getInstance().videoPlayer.onPause();
                                    break;
                                case "Streaming":
                                    JsBridge.getInstance().videoPlayer.onPlay();
                                    // Ad pods are requested on the first Streaming after null or
                                    // Idle, as right after an airing launch, but not on a resume
                                    // from Paused.
                                    if (playbackState == null || playbackState.equals("Idle")) {
                                        ReceiverMsgManager.getAdPods();
                                    }
                                    break;
                                case "Idle":
                                    JsBridge.getInstance().videoPlayer.onStop();
                                    break;
                            }
                            // Updated even for a state outside the three cases; such a state makes
                            // no player callback.
                            playbackState = receiverPlaybackState;
                        }
                        // Runs on every Streaming status regardless of the change check above, so
                        // ReceiverMsgManager sees each progress report.
                        if (receiverPlaybackState.equals("Streaming")) {
                            ReceiverMsgManager.notifyPlaybackStatus(playbackStatusMessage.playbackStatus);

                            ClosedCaption newCC = playbackStatusMessage.playbackStatus.cc;
                            // Captions go to JS only when the active flag differs from the stored
                            // cc field.
                            if (VueCastSession.this.cc != newCC.active) {
                                VueCastSession.this.cc = newCC.active;
                                JsBridge.getInstance().caption.onCaptionUpdated(newCC.active);
                            }
                        }
                        break;
                    case SET_GET_CONFIGURABLES:
                        // Passed through as raw JSON text, without parsing into a model.
                        JsBridge.getInstance().recast.onConfigurables(jsonMsg.toString());
                        break;
                    case PROPERTY:
                        // Property values and request responses are matched against pending
                        // requests in RequestMessage.
                        RequestMessage.forwardProperty(jsonMsg);
                        break;
                    case RESPONSE:
                        RequestMessage.forwardResponse(jsonMsg);
                        break;
                    case UNKNOWN:
                    default:
                        break;
                }
            } catch (JSONException ex) {
                // ignore
            }
        } // onMessageReceived
    }
}
