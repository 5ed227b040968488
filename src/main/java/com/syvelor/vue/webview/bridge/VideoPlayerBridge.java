/*
 * Connects a web page's video-player commands to native player code and reports player state back
 * to the page. Outgoing events such as play, heartbeat and error are built with MessageBuilder on
 * the "videoplayer" path and handed to sendMessage. Incoming messages are decoded in
 * onReceiveMessage by their payload "message" string and mapped to a MessageType. The notify
 * helpers then fan each one out, either to mChromecastListeners while mJavascriptBridge.recast
 * reports a connection, or to mPlayerListeners otherwise. Requests arrive through
 * _onReceiveRequest, where only playbackInfo is answered, by asking the registered
 * PlaybackInfoProvider and wrapping its JSON strings. PlayRequest flattens either a page payload
 * or a PlaybackData into the stream and ad fields that listeners receive.
 */
package com.syvelor.vue.webview.bridge;

import android.util.Base64;

import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.syvelor.vue.core.app.PlaybackData;
import com.syvelor.vue.core.model.MediaTypes.AdProvider;
import com.syvelor.vue.core.model.MediaTypes.AdScope;
import com.syvelor.vue.core.model.MediaTypes.StreamType;
import com.syvelor.vue.core.util.BuildInfo;
import com.syvelor.vue.core.util.Logger2;
import com.syvelor.vue.core.util.SafeJson;
import com.draratro.sie.http.model.list.ModelList;
import com.draratro.sie.nightraven.data.util.MetadataUtils;
import com.draratro.sie.nightraven.data.model.Airing;
import com.draratro.sie.nightraven.data.model.ChannelMetadataList;
import com.draratro.sie.nightraven.data.model.Genre;
import com.draratro.sie.nightraven.data.model.Profile;
import com.draratro.sie.nightraven.data.model.Program;
import com.draratro.sie.nightraven.data.model.Stream;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds two listener sets and one provider, and destroy empties all three. After destroy, incoming
 * commands reach no listener until new listeners are added, and playbackInfo requests get null
 * until a provider is set again.
 */
public class VideoPlayerBridge extends BaseBridge<VideoPlayerBridge.PlayerListener> implements MessageHandler {

    // region Static Fields

    private static final String TAG =
            "Nex_" + VideoPlayerBridge.class.getSimpleName();

    // endregion

    // region Fields

    private final Set<PlayerListener> mPlayerListeners = new HashSet<>();
    /**
     * Gets the same callbacks as mPlayerListeners, but only while recast.isConnected() is true. A
     * listener placed in both sets is called from whichever set the connection state selects for
     * each message, so it is never called twice for one message.
     */
    private final Set<PlayerListener> mChromecastListeners = new HashSet<>();
    /**
     * Read on each playbackInfo request. While it is null, every such request is answered with
     * null.
     */
    private PlaybackInfoProvider mPlaybackInfoRequestHandler;
    /**
     * Path stamped on every outgoing message built in this class. Changing it moves all player
     * events to a different route at once.
     */
    private final String VideoPlayerPath = "videoplayer";

    // endregion

    // region Constructor

    VideoPlayerBridge(JsBridge bridge) {
        // The notify helpers later read mJavascriptBridge.recast, which this class never assigns
        // itself. They depend on the base class having that bridge ready before the first command
        // arrives.
        super(bridge);
    }

    // endregion

    // region Overridden Methods

    @Override
    protected void destroy() {
        // Runs the base teardown first, then drops every listener and the provider. Late incoming
        // commands therefore find empty sets, and getPlaybackInfo returns null.
        super.destroy();

        mPlayerListeners.clear();
        mChromecastListeners.clear();
        mPlaybackInfoRequestHandler = null;
    }

    // endregion

    // region Shared Methods

    public void setPlaybackInfoRequestHandler(PlaybackInfoProvider handler) {
        // Replaces any earlier provider, because only one is kept. Passing null makes later
        // playbackInfo requests return null.
        mPlaybackInfoRequestHandler = handler;
    }

    // endregion

    // region Outgoing Player Events

    public void onPlay() {
        // Each on* method in this region sends a one-way event and expects no reply. This method
        // and its plain siblings carry only a message name and no payload.
        sendMessage(new MessageBuilder()
                .setPath(VideoPlayerPath)
                .setMessage("onPlay")
                .build());
    }

    public void onPause() {
        sendMessage(new MessageBuilder()
                .setPath(VideoPlayerPath)
                .setMessage("onPause")
                .build());
    }

    public void onStop() {
        sendMessage(new MessageBuilder()
                .setPath(VideoPlayerPath)
                .setMessage("onStop")
                .build());
    }

    public void onBuffer() {
        sendMessage(new MessageBuilder()
                .setPath(VideoPlayerPath)
                .setMessage("onBuffer")
                .build());
    }

    public void onStreamEnded() {
        sendMessage(new MessageBuilder()
                .setPath(VideoPlayerPath)
                .setMessage("onStreamEnded")
                .build());
    }

    /**
     * Reports the current playback state. Position, duration and seekRange are ints, bit rates are
     * longs, the play rate is a float, and the two JSONArrays are passed through as they are.
     */
    public void onHeartbeat(int position,
                            int duration,
                            String presentationStartTime,
                            long bitRate,
                            String startStreamTime,
                            long downloadBitRate,
                            JSONArray availableBitRates,
                            float playRate,
                            JSONArray availablePlayRates,
                            int seekRange) {
        // Payload keys must match the names the page reads. Renaming a key silently drops that
        // value on the page side, while the order in which addPayload is called makes no
        // difference to the resulting JSON object.
        sendMessage(new MessageBuilder()
                            .setPath(VideoPlayerPath)
                            .setMessage("onHeartbeat")
                            .addPayload("position", position)
                            .addPayload("bitRate", bitRate)
                            .addPayload("duration", duration)
                            .addPayload("presentationStartTime", presentationStartTime)
                            .addPayload("downloadBitRate", downloadBitRate)
                            .addPayload("availableBitRates",availableBitRates)
                            .addPayload("availablePlayRates", availablePlayRates)
                            .addPayload("playRate", playRate)
                            .addPayload("seekRange", seekRange)
                            .build());
    }

    /**
     * A null XML string is sent as a null adPodsXML with xmlEncoded false. Otherwise the text is
     * turned into bytes with String.getBytes() in the platform default charset, encoded as Base64
     * without line breaks, and flagged with xmlEncoded true.
     */
    public void onAdPodsReceived(String adPodsXml) {
        sendMessage(new MessageBuilder()
                            .setPath(VideoPlayerPath)
                            .setMessage("onAdPodsReceived")
                            .addPayload("adPodsXML", adPodsXml == null ? null : Base64.encodeToString(adPodsXml.getBytes(), Base64.NO_WRAP))
                            .addPayload("xmlEncoded", adPodsXml != null)
                            .build());
    }

    /**
     * Sends the numeric apiValue of the ErrorCode rather than its enum name, together with the raw
     * error text. errorCode must be non-null because its field is read directly.
     */
    public void onError(ErrorCode errorCode, String rawError) {
        sendMessage(new MessageBuilder()
                            .setPath(VideoPlayerPath)
                            .setMessage("onError")
                            .addPayload("errorCode", errorCode.apiValue)
                            .addPayload("rawError", rawError)
                            .build());
    }

    public void onSeekComplete() {
        sendMessage(new MessageBuilder()
                            .setPath(VideoPlayerPath)
                            .setMessage("onSeekComplete")
                            .build());
    }

    public void onEsniTag() {
        sendMessage(new MessageBuilder()
                            .setPath(VideoPlayerPath)
                            .setMessage("onEsniTag")
                            .build());
    }

    /**
     * Unlike the other events, sleep and wakeup keep the built message in a local variable, so the
     * exact JSON that was sent can also be logged.
     */
    public void onSleep() {
        JSONObject msg =  new MessageBuilder()
                .setPath(VideoPlayerPath)
                .setMessage("onSleep")
                .build();
        sendMessage(msg);
        Logger2.info(TAG,"onSleep::"+msg);
    }

    public void onWakeup() {
        JSONObject msg =  new MessageBuilder()
                .setPath(VideoPlayerPath)
                .setMessage("onWakeup")
                .build();
        sendMessage(msg);
        Logger2.info(TAG,"onWakeup::"+msg);
    }

    /**
     * Forwards the JSON text as a plain string value with no Base64 step, unlike onAdPodsReceived.
     */
    public void onImaAdPodsReceived(String json) {
        sendMessage(new MessageBuilder()
            .setPath(VideoPlayerPath)
            .setMessage("onImaAdPodsReceived")
            .addPayload("adPodsJson", json)
            .build());
    }

    /**
     * Answers the playbackInfo request synchronously. The handler field is read once into a local,
     * so a concurrent setPlaybackInfoRequestHandler(null) cannot swap it between the null check
     * and the call.
     */
    public JSONObject getPlaybackInfo() {
        PlaybackInfoProvider handler = mPlaybackInfoRequestHandler;
        if (handler == null) {
            return null;
        }

        // The provider's result is only dereferenced inside the try below. A null PlaybackInfo
        // therefore ends in the catch and a null return, rather than escaping as an exception.
        PlaybackInfo playbackInfo = handler.getPlaybackInfo();

        // program and stream are required. Each string is parsed with new JSONObject, and any null
        // or malformed text there sends the whole reply to null rather than returning a partial
        // payload.
        try {
            JSONObject payload = new JSONObject();
            payload.put("program", new JSONObject(playbackInfo.program));
            payload.put("stream", new JSONObject(playbackInfo.stream));

            // streamMetadata and channelMetadata are optional and are left out of the payload when
            // null. A string that is present but malformed still fails the whole call through the
            // same catch.
            if (playbackInfo.streamMetadata != null) {
                payload.put("streamMetadata", new JSONObject(playbackInfo.streamMetadata));
            }

            // airingIndex is always written. If the provider never set it, the int default of 0 is
            // sent.
            payload.put("airingIndex", playbackInfo.airingIndex);

            if (playbackInfo.channelMetadata != null) {
                payload.put("channelMetadata", new JSONObject(playbackInfo.channelMetadata));
            }

            // Wraps the payload as a reply named playbackInfo, matching the RequestType value that
            // triggered this call.
            return new ResponseBuilder()
                    .setMessage("playbackInfo")
                    .updatePayload(payload)
                    .build();
        } catch (Exception e) {
            return null;
        }
    }

    // endregion

    // region Incoming Player Events

    @Override
    public void onReceiveMessage(JSONObject json) {
        // payload is looked up through SafeJson, and its "message" string selects the MessageType.
        // A missing payload, a missing message or an unknown name all reach the null check below.
        JSONObject payload = SafeJson.safeGetJson(json, "payload");
        MessageType messageType = MessageType.fromApiValue(SafeJson.safeGetString(payload, "message"));

        if (messageType == null) {
            log("handleMessage :: no detected message for json %s", json.toString());
            return;
        }

        // Records the last recognised command name for crash reports before dispatch. A crash
        // inside a listener callback is then reported together with the command that caused it.
        Crashlytics.setString("Last Player Message", messageType.toString());

        switch (messageType) {
            // Every case funnels into a notify helper, which picks cast or local listeners by
            // connection state. Only SetVolume skips that choice and always goes to local
            // listeners.
            case Preparing: {
                log("onJsonReceived :: Preparing found in payload of json %s", json.toString());
                notifyPreparing();
                break;
            }

            case PlayUrl: {
                // A play command without a non-empty url is dropped entirely. No listener ever
                // receives a PlayRequest from this path that lacks its stream address.
                if (SafeJson.isNullOrEmpty(SafeJson.safeGetString(payload, "url"))) {
                    log("receiveMessage :: no url found in payload of json %s", json.toString());
                    return;
                }

                log("onJsonReceived :: PlayUrl found in payload of json %s", json.toString());
                // Logs the whole message a second time, under a literal tag that equals TAG.
                Logger2.info("Nex_VideoPlayerBridge", "PlayUrl:"+json.toString());
                // PlayRequest.from(JSONObject) flattens the payload into fields. The listener also
                // gets the original payload text through the request's toString.
                notifyPlay(PlayRequest.from(payload));
                break;
            }

            case UpNext: {
                // Same url guard as PlayUrl. UpNext differs only in the listener method it calls
                // and in sending no analytics event.
                if (SafeJson.isNullOrEmpty(SafeJson.safeGetString(payload, "url"))) {
                    log("receiveMessage :: no url found in payload of json %s", json.toString());
                    return;
                }

                log("onJsonReceived :: UpNext found in payload of json %s", json.toString());
                notifyUpNext(PlayRequest.from(payload));
                break;
            }

            case Pause:
                notifyPause();
                break;

            case Resume:
                notifyResume();
                break;

            case SeekBy:
                // delta stays boxed, so a null result, meaning no usable value, can be told apart
                // from a real 0 and is skipped with a log entry.
                Integer delta = SafeJson.safeGetInteger(payload, "delta");

                if (delta != null) {
                    notifySeekBy(delta);
                } else {
                    log("receiveMessage :: no delta received");
                }

                break;

            case SeekToBeginning:
                notifySeekToBeginning();
                break;

            case SeekToEnd:
                notifySeekToEnd();
                break;

            case SetClosedCaptions:
                // fromJson reads "enabled" directly from the command payload. It returns null when
                // the key is absent or cannot be read as a boolean, and in that case nothing is
                // dispatched.
                ClosedCaptions closedCaption = ClosedCaptions.fromJson(payload);
                log("receiveMessage :: closedCaption from json %s", closedCaption);

                if (closedCaption != null) {
                    notifySetClosedCaptions(closedCaption);
                } else {
                    log("receiveMessage :: error parsing closed captions from json %s", payload);
                }

                break;

            case Stop:
                notifyStop();
                break;

            case SetPlayRate:
                // Same null check as SeekBy. Any float that comes back, including 0 or a negative
                // one, is forwarded unchanged.
                Float rate = SafeJson.safeGetFloat(payload, "rate");

                if (rate != null) {
                    notifyPlayRate(rate);
                } else {
                    log("receiveMessage :: no rate received");
                }

                break;

            case SetPlayerConfiguration: {
                boolean discontinuityCheck = SafeJson.safeGetBoolean(payload, "discontinuityCheck");
                boolean fps60 = SafeJson.safeGetBoolean(payload, "60fps");
                boolean aggressiveBitrate = SafeJson.safeGetBoolean(payload, "aggressiveBitrate");
                boolean nativeCrashlytics = SafeJson.safeGetBoolean(payload, "nativeCrashlytics");

                // Both bitrates start at 0 and are filled inside one try, where unboxing a null
                // Integer throws. Example: a missing initialBitrate leaves both values at 0, even
                // if maximumBitrate was present. A missing maximumBitrate keeps the initial value,
                // and only the maximum stays 0.
                int initialBitrate = 0;
                int maximumBitrate = 0;

                try {
                    initialBitrate = SafeJson.safeGetInteger(payload, "initialBitrate");
                    maximumBitrate = SafeJson.safeGetInteger(payload, "maximumBitrate");
                } catch (Exception e) {
                }

                // These two strings only decide which listener method is called. The enableNielsen
                // string itself is never forwarded; the flag that is sent is read again from the
                // same key as a boolean.
                String enableNielsen = SafeJson.safeGetString(payload, "enableNielsen");
                String versionLabel = SafeJson.safeGetString(payload, "versionLabel");

                // Message calls setPlayerConfiguration2, if neither nielsen flag nor version label is present.
                if (enableNielsen == null && versionLabel == null) {
                    notifyPlayerConfiguration2(discontinuityCheck,
                            fps60,
                            aggressiveBitrate,
                            initialBitrate,
                            maximumBitrate);
                } else {
                    // Example: a payload with versionLabel "x" and no enableNielsen key lands
                    // here. setPlayerConfiguration then receives versionLabel "x" and whatever
                    // boolean SafeJson returns for the absent enableNielsen key.
                    notifyPlayerConfiguration(discontinuityCheck,
                            fps60,
                            aggressiveBitrate,
                            initialBitrate,
                            maximumBitrate,
                            SafeJson.safeGetBoolean(payload, "enableNielsen"),
                            versionLabel,
                            nativeCrashlytics);
                }

                break;
            }

            case SetMaxBitrate:
                try {
                    // A missing value throws while unboxing, and the catch ignores it. Zero and
                    // negative values are skipped too, so only a positive cap such as 3000000
                    // reaches listeners.
                    int maximumBitrate = SafeJson.safeGetInteger(payload, "maximumBitrate");

                    if (maximumBitrate > 0) {
                        notifyMaxBitrate(maximumBitrate);
                    }
                } catch (Exception e) {
                }
                break;

            case ResizeVideo:
                // Each coordinate and the volume default to 0, and aboveui to false, only when the
                // key is absent. A key that is present is passed on as whatever SafeJson returns
                // for it.
                Integer left = payload.has("left") ? SafeJson.safeGetInteger(payload, "left") : 0;
                Integer top = payload.has("top") ? SafeJson.safeGetInteger(payload, "top") : 0;
                Integer width = payload.has("width") ? SafeJson.safeGetInteger(payload, "width") : 0;
                Integer height = payload.has("height") ? SafeJson.safeGetInteger(payload, "height") : 0;
                Integer volume = payload.has("volume") ? SafeJson.safeGetInteger(payload, "volume") : 0;
                Boolean aboveUi = payload.has("aboveui") ? SafeJson.safeGetBoolean(payload, "aboveui") : false;
                log("onJsonReceived :: ResizeVideo found in payload of json %s", json.toString());
                notifyResizeVideo(left, top, width, height, volume, aboveUi);
                break;

            case Fullscreen:
                log("onJsonReceived :: Fullscreen found in payload of json %s", json.toString());
                // Fullscreen reuses the resize path with left and top at 0 and width and height at
                // -1. Unlike ResizeVideo, its volume defaults to 100 when absent.
                notifyResizeVideo(0, 0, -1, -1, payload.has("volume") ? SafeJson.safeGetInteger(payload, "volume") : 100, payload.has("aboveui") ? SafeJson.safeGetBoolean(payload, "aboveui") : false);
                break;

            case Extended:
                notifyExtended();
                break;

            case SetVolume:
                // Volume defaults to 100 when the key is absent, and the value reaches only local
                // listeners, through notifyVolumeChange.
                notifyVolumeChange(payload.has("volume") ? SafeJson.safeGetInteger(payload, "volume") : 100);
                break;
        }
    }

    @Override
    public JSONObject _onReceiveRequest(JSONObject json) {
        // Unlike onReceiveMessage, this method returns a reply. Null means there is no answer,
        // both for unknown request names and for a playbackInfo the provider could not supply.
        JSONObject payload = SafeJson.safeGetJson(json, "payload");
        RequestType requestType = RequestType.fromApiValue(SafeJson.safeGetString(payload, "message"));

        if (requestType == null) {
            log("onRequestReceived :: requestType not handled for json %s", json);
            return null;
        }

        switch (requestType) {
            case PlaybackInfo:
                // The only request handled here. Its reply, or null, comes straight from
                // getPlaybackInfo.
                return getPlaybackInfo();
        }

        // Reached only when a RequestType constant exists without a matching case in the switch
        // above.
        log("onRequestReceived :: requestType not handled for json %s", json);

        return null;
    }

    // endregion

    // region Shared Methods to Manage Listeners

    public void addPlayerListener(PlayerListener playerListener) {
        // Because these are HashSets, adding the same listener twice has no effect and removing an
        // unregistered one is harmless. Membership follows the listener's equals and hashCode, and
        // the order of callbacks is not defined.
        mPlayerListeners.add(playerListener);
    }

    public void removePlayerListener(PlayerListener playerListener) {
        mPlayerListeners.remove(playerListener);
    }

    public void addChromecastListener(PlayerListener playerListener) {
        // Same set rules as the local listeners. Registering here has no effect while recast is
        // disconnected, because the helpers then read only mPlayerListeners.
        mChromecastListeners.add(playerListener);
    }

    public void removeChromecastListener(PlayerListener playerListener) {
        mChromecastListeners.remove(playerListener);
    }

    // endregion

    // region Private Methods to Notify Listeners

    private Collection<PlayerListener> playerListenersCopy() {
        // Dispatch iterates over a fresh copy. A listener may therefore add or remove listeners
        // inside its own callback without causing a ConcurrentModificationException on the live
        // set.
        return new HashSet<>(mPlayerListeners);
    }

    private Collection<PlayerListener> chromecastListenersCopy() {
        return new HashSet<>(mChromecastListeners);
    }

    private void notifyPreparing() {
        // The connection state is read once per dispatch. Every callback for one command is taken
        // from the same set, even if the state changes while the loop runs.
        if (mJavascriptBridge.recast.isConnected()) {
            for (PlayerListener playerListener : chromecastListenersCopy()) {
                playerListener.preparing();
            }
        } else {

            for (PlayerListener playerListener : playerListenersCopy()) {
                playerListener.preparing();
            }
        }
    }

    private void notifyPlay(PlayRequest request) {
        // Logs the program JSON only when the payload carried a playbackItem object.
        if (request.program != null) {
            log("ProgramObject: " + request.program.toString());
        }

        if (mJavascriptBridge.recast.isConnected()) {
            for (PlayerListener playerListener : chromecastListenersCopy()) {
                playerListener.play(request);
            }

            // Sends one analytics event per play, after the listeners have run. Its Play attribute
            // records whether the cast set or the local set handled it.
            Answers.getInstance().logCustom(new CustomEvent("Player").putCustomAttribute("Play", "Chromecast"));
        } else {
            for (PlayerListener playerListener : playerListenersCopy()) {
                playerListener.play(request);
            }

            Answers.getInstance().logCustom(new CustomEvent("Player").putCustomAttribute("Play", "Local"));
        }

    }

    private void notifyUpNext(PlayRequest request) {
        if (request.program != null) {
            log("ProgramObject: " + request.program.toString());
        }

        if (mJavascriptBridge.recast.isConnected()) {
            for (PlayerListener playerListener : chromecastListenersCopy()) {
                playerListener.upNext(request);
            }
        } else {
            for (PlayerListener playerListener : playerListenersCopy()) {
                playerListener.upNext(request);
            }
        }
    }

    private void notifyPause() {
        if (mJavascriptBridge.recast.isConnected()) {
            for (PlayerListener playerListener : chromecastListenersCopy()) {
                playerListener.pause();
            }
        } else {
            for (PlayerListener playerListener : playerListenersCopy()) {
                playerListener.pause();
            }
        }
    }

    private void notifyResume() {
        if (mJavascriptBridge.recast.isConnected()) {
            for (PlayerListener playerListener : chromecastListenersCopy()) {
                playerListener.resume();
            }
        } else {
            for (PlayerListener playerListener : playerListenersCopy()) {
                playerListener.resume();
            }
        }
    }

    private void notifySeekBy(int delta) {
        if (mJavascriptBridge.recast.isConnected()) {
            for (PlayerListener playerListener : chromecastListenersCopy()) {
                playerListener.seekBy(delta);
            }
        } else {
            for (PlayerListener playerListener : playerListenersCopy()) {
                playerListener.seekBy(delta);
            }
        }
    }

    private void notifySeekToBeginning() {
        if (mJavascriptBridge.recast.isConnected()) {
            for (PlayerListener playerListener : chromecastListenersCopy()) {
                playerListener.seekToBeginning();
            }
        } else {
            for (PlayerListener playerListener : playerListenersCopy()) {
                playerListener.seekToBeginning();
            }
        }
    }

    private void notifySeekToEnd() {
        if (mJavascriptBridge.recast.isConnected()) {
            for (PlayerListener playerListener : chromecastListenersCopy()) {
                playerListener.seekToEnd();
            }
        } else {
            for (PlayerListener playerListener : playerListenersCopy()) {
                playerListener.seekToEnd();
            }
        }
    }

    private void notifySetClosedCaptions(ClosedCaptions closedCaptions) {
        if (mJavascriptBridge.recast.isConnected()) {
            for (PlayerListener playerListener : chromecastListenersCopy()) {
                playerListener.setClosedCaptions(closedCaptions);
            }
        } else {
            for (PlayerListener playerListener : playerListenersCopy()) {
                playerListener.setClosedCaptions(closedCaptions);
            }
        }
    }

    private void notifyStop() {
        if (mJavascriptBridge.recast.isConnected()) {
            for (PlayerListener playerListener : chromecastListenersCopy()) {
                playerListener.stop();
            }
        } else {
            for (PlayerListener playerListener : playerListenersCopy()) {
                playerListener.stop();
            }
        }
    }

    private void notifyPlayRate(float rate) {
        if (mJavascriptBridge.recast.isConnected()) {
            for (PlayerListener playerListener : chromecastListenersCopy()) {
                playerListener.setPlayRate(rate);
            }
        } else {
            for (PlayerListener playerListener : playerListenersCopy()) {
                playerListener.setPlayRate(rate);
            }
        }
    }

    /**
     * The eight-argument form is used when the payload carries enableNielsen or versionLabel.
     * Otherwise notifyPlayerConfiguration2 passes on only the five shared values.
     */
    private void notifyPlayerConfiguration(boolean discontinuityCheck, boolean fps60, boolean aggressiveBitrate,
                                           int initialBitrate, int maximumBitrate,
                                           boolean enableNielsen, String versionLabel, boolean nativeCrashlytics) {
        if (mJavascriptBridge.recast.isConnected()) {
            for (PlayerListener playerListener : chromecastListenersCopy()) {
                playerListener.setPlayerConfiguration(discontinuityCheck, fps60, aggressiveBitrate,
                        initialBitrate, maximumBitrate,
                        enableNielsen, versionLabel, nativeCrashlytics);
            }
        } else {
            for (PlayerListener playerListener : playerListenersCopy()) {
                playerListener.setPlayerConfiguration(discontinuityCheck, fps60, aggressiveBitrate,
                        initialBitrate, maximumBitrate,
                        enableNielsen, versionLabel, nativeCrashlytics);
            }
        }
    }

    private void notifyPlayerConfiguration2(boolean discontinuityCheck, boolean fps60, boolean aggressiveBitrate,
                                            int initialBitrate, int maximumBitrate) {
        if (mJavascriptBridge.recast.isConnected()) {
            for (PlayerListener playerListener : chromecastListenersCopy()) {
                playerListener.setPlayerConfiguration2(discontinuityCheck, fps60, aggressiveBitrate,
                        initialBitrate, maximumBitrate);
            }
        } else {
            for (PlayerListener playerListener : playerListenersCopy()) {
                playerListener.setPlayerConfiguration2(discontinuityCheck, fps60, aggressiveBitrate,
                        initialBitrate, maximumBitrate);
            }
        }
    }

    /**
     * Only ever called from the SetMaxBitrate case, with a positive maximumBitrate.
     */
    private void notifyMaxBitrate(int maximumBitrate) {
        if (mJavascriptBridge.recast.isConnected()) {
            for (PlayerListener playerListener : chromecastListenersCopy()) {
                playerListener.setMaxBitrate(maximumBitrate);
            }
        } else {
            for (PlayerListener playerListener : playerListenersCopy()) {
                playerListener.setMaxBitrate(maximumBitrate);
            }
        }
    }

    /**
     * The boxed arguments are unboxed when passed to resizeVideo, whose parameters are the
     * primitive types int and boolean.
     */
    private void notifyResizeVideo(Integer left, Integer top, Integer width, Integer height, Integer volume, Boolean aboveUi) {
        if (mJavascriptBridge.recast.isConnected()) {
            for (PlayerListener playerListener : chromecastListenersCopy()) {
                playerListener.resizeVideo(left, top, width, height, volume, aboveUi);
            }
        } else {
            for (PlayerListener playerListener : playerListenersCopy()) {
                playerListener.resizeVideo(left, top, width, height, volume, aboveUi);
            }
        }
    }

    private void notifyExtended() {
        if (mJavascriptBridge.recast.isConnected()) {
            for (PlayerListener playerListener : chromecastListenersCopy()) {
                playerListener.extended();
            }
        } else {
            for (PlayerListener playerListener : playerListenersCopy()) {
                playerListener.extended();
            }
        }
    }

    /**
     * Ignores the recast state, so volume changes never reach mChromecastListeners.
     */
    private void notifyVolumeChange(int volume) {
        for (PlayerListener playerListener : playerListenersCopy()) {
            playerListener.setVolume(volume);
        }
    }

    // endregion

    // region Public Nested Classes

    public static class ClosedCaptions {

        /**
         * Mirrors the payload's "enabled" value. A ClosedCaptions object only exists once that key
         * has been read successfully.
         */
        public boolean enabled;

        /**
         * Returns null for a null json object, or when getBoolean throws. With the org.json
         * library that happens when the key is missing, or when its value is neither a boolean nor
         * the text "true" or "false".
         */
        public static ClosedCaptions fromJson(JSONObject json) {
            if (json == null) {
                return null;
            }

            ClosedCaptions closedCaptions;

            try {
                closedCaptions = new ClosedCaptions();
                closedCaptions.enabled = json.getBoolean("enabled");
                Logger2.info(TAG,String.format("ClosedCaptions :: enabled bool %s", closedCaptions.enabled));
            } catch (JSONException e) {
                return null;
            }

            return closedCaptions;
        }

        @Override
        public String toString() {

            // Produces "enabled:true" or "enabled:false". The log call in onReceiveMessage prints
            // this text.
            StringBuilder closedCaptionString = new StringBuilder();

            closedCaptionString.append(String.format("enabled:%b", enabled));

            return closedCaptionString.toString();
        }
    }

    /**
     * Holds JSON text, not parsed objects. getPlaybackInfo parses program and stream as required
     * objects, and parses the two metadata strings only when they are non-null.
     */
    public static class PlaybackInfo {

        public String program;
        public String stream;
        public String streamMetadata;
        public int airingIndex;
        public String channelMetadata;
    }

    /**
     * Carries what a listener needs to start one stream and is built by one of two factories.
     * Fields a factory does not touch keep Java defaults, except daiCoverage, which starts at
     * AdScope.None, and amazonAds, which starts at BuildInfo.isFireTV.
     */
    public static class PlayRequest {

        public int airingId;
        public String age;
        public String airData;
        public String broadcastDate;
        public String caid;
        public String categoryType;
        public String cdn;
        public String channelName;
        public String csid;
        public AdScope daiCoverage = AdScope.None;
        public AdProvider daiMethod;
        public AdProvider daiOriginalMethod;
        public String dma;
        public String endTime;
        public Integer episodeNumber;
        public String freewheelUrl;
        public String gender;
        public String genre;
        public String genreType;
        public String hashedProfile;
        public boolean isExtended;
        public boolean isStartOverMode;
        public JSONArray mcidSegments;
        public Integer offset;
        public String originatorSign;
        public String playerProfile;
        public JSONObject program;
        public String rating;
        public String reqPayload;
        public Integer seasionNumber;
        public String seriesName;
        public String showTitle;
        public String startTime;
        public String telemetryVideoType;
        public String tmsID;
        public String url;
        public String vcid;
        public String vdur;
        public StreamType videoType;
        public String dfpAssetId;
        public String dfpCid;
        public String dfpVid;
        public int duration;
        public String thumbnailUrl;
        public JSONObject comscoreData;
        public String adContentId;
        public String profileID;
        public String viewerId;
        public boolean inHome;
        public boolean failOver;
        public boolean previewVideo;
        public boolean multiView;
        /**
         * The PlaybackData factory overwrites this to true. The JSON factory overwrites it with
         * AMAZON_ADS whenever freewheelParams exists, so only a payload without freewheelParams
         * keeps this build default.
         */
        public boolean amazonAds = BuildInfo.isFireTV;
        public boolean adInsightReceived;
        public boolean isAdInsights;
        public JSONObject adTags;
        /**
         * Exactly one of deepLinkResult and json is set, by the matching private constructor.
         * Which one is set decides how toString renders the request.
         */
        private PlaybackData deepLinkResult;
        private JSONObject json;
        /**
         * Caches the rendering. Once it is set, later changes to fields no longer show up in
         * toString.
         */
        private String toString;

        /**
         * Builds a request from already loaded profile, program and stream data rather than from a
         * page command.
         */
        public static PlayRequest from(PlaybackData result) {
            PlayRequest request = new PlayRequest(result);

            Profile profile = result.profile;
            Program program = result.program;
            Stream stream = result.stream;
            int airingIndex = result.airingIndex;

            // If profile, program or stream is missing, the request comes back with only
            // deepLinkResult and the field defaults set.
            if (profile == null || program == null || stream == null) {
                return request;
            }

            // A null streamType counts as non-live, and only the exact lowercase text "live" marks
            // a live stream.
            String streamType = stream.streamType != null ? stream.streamType : "";
            boolean isLive = streamType.equals("live");

            ModelList<Airing> airings = program.getAirings();
            Airing airing;
            String startDate = null, endDate = null;

            // Uses an empty Airing when there is no list or airingIndex is past its end, which
            // leaves the start and end times null. Example: index 2 with two airings takes this
            // branch.
            if (airings == null || airings.size() <= airingIndex) {
                Logger2.warn(TAG, "deep link with faux airing");
                airing = new Airing();
            } else {
                airing = airings.get(airingIndex);
                // Live streams never carry start or end dates, even when a real airing was found.
                if (!isLive) {
                    startDate = airing.airingDate;
                    endDate = airing.airingEndDate;
                }
            }

            request.rating = airing.ageRating;

            // if the channel comes with channel metadata, populate additional tokens
            if (result.channelMetadata != null) {
                // Metadata is looked up by the program's channel id and may be null. The
                // MetadataUtils calls below still receive it, so csid, coverage and profile are
                // derived whenever channelMetadata itself exists.
                ChannelMetadataList.ChannelMetadata metadata = result.channelMetadata.metadata(program.channel.channelId);

                if (metadata != null) {
                    request.originatorSign = metadata.originatorSign;
                    request.adTags = metadata.adTags;
                }

                // The platform label passed to csid depends on BuildInfo.isAndroidTV. The airing's
                // logical video type for this stream is the other input.
                request.csid = MetadataUtils.csid(BuildInfo.isAndroidTV ? "android_tv" : "firetv", airing.logicalVideoType(stream), metadata);
                request.daiCoverage = AdScope.fromApiValue(MetadataUtils.coverage(metadata));
                request.playerProfile = MetadataUtils.profile(airing.logicalVideoType(stream), metadata);
            }

            ModelList<Genre> genres = program.getGenres();
            if (genres != null && genres.size() > 0) {
                // Only the first genre is kept. An empty or missing list leaves genre null.
                request.genre = genres.get(0).genre;
            }

            request.age = MetadataUtils.ageCode(profile.dateOfBirth);

            // Overrides the field default, so this path always reports amazonAds as true.
            request.amazonAds = true;

            // String concatenation turns the numeric airing id into text. vdur is built the same
            // way a few lines below.
            request.caid = "" + airing.airingId;
            request.daiMethod = AdProvider.fromApiValue(stream.daiMethod);
            // daiOriginalMethod starts equal to daiMethod on this path, whereas the JSON path
            // reads the two values from separate keys.
            request.daiOriginalMethod = request.daiMethod;
            request.dma = result.profiles.homeZipCode;

            request.endTime = endDate;
            request.gender = MetadataUtils.genderCode(profile.gender);
            request.mcidSegments = MetadataUtils.mcidSegments(result.mcid);
            // Live streams get a null offset. Other streams use the airing's watched progress,
            // truncated to an int.
            request.offset = (isLive ? null : (int) airing.watchedProgress());
            request.reqPayload = result.reqPayload;
            request.startTime = startDate;
            request.url = stream.url;
            request.vcid = result.profiles.uuid;
            request.vdur = "" + airing.duration();
            // UNKNOWN stays unless the switch below matches one of the four logical types.
            request.videoType = StreamType.UNKNOWN;
            request.adContentId = result.stream.adContentId;

            switch (airing.logicalVideoType(result.stream)) {
                case LIVE:
                    request.videoType = StreamType.LIVE;
                    break;
                case DVR:
                    request.videoType = StreamType.DVR;
                    break;
                case VOD:
                    request.videoType = StreamType.VOD;
                    break;
                case CATCHUP:
                    request.videoType = StreamType.CATCHUP;
                    break;
                default:
                    break;
            }

            String cdn = result.stream.cdn;
            // Ad ids are chosen per cdn, and only when the stream has both a dfp block and a cdn.
            // They also replace any playerProfile derived from channel metadata with a fixed one
            // picked by BuildInfo.isAndroidTV.
            if (result.stream.dfp != null && cdn != null) {
                // Dfp_live fills only dfpAssetId, and Dfp_vod fills only dfpCid and dfpVid. Any
                // other method leaves all three null.
                switch (request.daiMethod) {
                    case Dfp_live:
                        Logger2.info(TAG, "asset ids: " + result.stream.dfp.assetIds.toString());
                        request.dfpAssetId = result.stream.dfp.assetId(cdn);
                        if (BuildInfo.isAndroidTV) {
                            request.playerProfile = "380903:androidTV_VAST_Live";
                        } else {
                            request.playerProfile = "380903:firetv_VAST_Live";
                        }
                        break;
                    case Dfp_vod:
                        Logger2.info(TAG, "cid: " + result.stream.dfp.cids.toString());
                        Logger2.info(TAG, "vid: " + result.stream.dfp.vids.toString());
                        request.dfpCid = result.stream.dfp.cid(cdn);
                        request.dfpVid = result.stream.dfp.vid(cdn);
                        if (BuildInfo.isAndroidTV) {
                            request.playerProfile = "380903:androidTV_VAST_VOD";
                        } else {
                            request.playerProfile = "380903:fireTV_VAST_VOD";
                        }
                        break;
                    default:
                }
            }

            request.channelName = airing.channelName;

            request.seriesName = program.displayTitle;

            request.showTitle = program.displayEpisodeTitle;

            request.telemetryVideoType = stream.streamType;

            // hashedProfile and adInsightReceived are only ever filled from the JSON path, so here
            // they are set to their empty values.
            request.hashedProfile = null;

            request.adInsightReceived = false;

            // Restart from the beginning when more than 95% of the program was already watched.
            try {
                // Uses integer arithmetic. Example: with vdur "3600", an offset of 3500 gives
                // 350000/3600 = 97, which is above 95, so playback starts at 0. An offset of 3420
                // gives exactly 95 and is kept. A vdur that is not a whole number leaves the
                // offset as it is.
                int maximum = Integer.valueOf(request.vdur);
                if (request.offset != null && (request.offset * 100 / maximum) > 95) {
                    request.offset = 0;
                }
            } catch (NumberFormatException exception){

            }

            return request;
        }

        /**
         * Builds a request from a page command. Top-level keys give the times, url, offset and
         * video type, freewheelParams supplies the ad and audience fields, and telemetryData
         * supplies the reporting fields.
         */
        public static PlayRequest from(JSONObject payload) {
            PlayRequest request = new PlayRequest(payload);

            request.endTime = SafeJson.safeGetString(payload, "programEndDate");
            request.freewheelUrl = SafeJson.safeGetString(payload, "freewheelSessionUrl");
            request.isExtended = SafeJson.safeGetBoolean(payload, "isExtended");
            request.isStartOverMode = SafeJson.safeGetBoolean(payload, "isStartOverMode");
            // offset is boxed, so an absent value stays null rather than becoming 0. Unlike the
            // PlaybackData path, no 95% reset is applied here.
            request.offset = SafeJson.safeGetInteger(payload, "offset");
            request.program = SafeJson.safeGetJson(payload, "playbackItem");
            request.reqPayload = SafeJson.safeGetString(payload, "reqPayload");
            request.startTime = SafeJson.safeGetString(payload, "programStartDate");
            request.url = SafeJson.safeGetString(payload, "url");
            String videoType = SafeJson.safeGetString(payload, "videoType");
            request.videoType = StreamType.fromApiValue(videoType);

            // Both ad methods default to None, and that value stays when freewheelParams is
            // missing.
            request.daiMethod = AdProvider.None;
            request.daiOriginalMethod = AdProvider.None;

            JSONObject freewheelParams = SafeJson.safeGetJson(payload, "freewheelParams");
            JSONObject telemetryData = SafeJson.safeGetJson(payload, "telemetryData");

            if (freewheelParams != null) {
                request.age = SafeJson.safeGetString(freewheelParams, "AGE_CODE");
                request.amazonAds = SafeJson.safeGetBoolean(freewheelParams, "AMAZON_ADS");
                request.csid = SafeJson.safeGetString(freewheelParams, "CSID");
                request.caid = SafeJson.safeGetString(freewheelParams, "AIRING_ID");
                // DAI_COVERAGE is looked up only when the key is present, so an absent key gives
                // None rather than whatever fromApiValue would return for null.
                request.daiCoverage = freewheelParams.has("DAI_COVERAGE")
                        ? AdScope.fromApiValue(SafeJson.safeGetString(freewheelParams, "DAI_COVERAGE"))
                        : AdScope.None;
                request.daiMethod = AdProvider.fromApiValue(SafeJson.safeGetString(freewheelParams, "DAI_METHOD"));
                request.daiOriginalMethod = AdProvider.fromApiValue(SafeJson.safeGetString(freewheelParams, "DAI_ORIGINAL"));
                request.dma = SafeJson.safeGetString(freewheelParams, "ZIP_CODE");
                request.gender = SafeJson.safeGetString(freewheelParams, "GENDER_CODE");
                request.genre = SafeJson.safeGetString(freewheelParams, "PRIMARY_GENRE");
                request.rating = SafeJson.safeGetString(freewheelParams, "AGE_RATING");
                request.playerProfile = SafeJson.safeGetString(freewheelParams, "PLAYER_PROFILE");

                request.vcid = SafeJson.safeGetString(freewheelParams, "ACCOUNT_UUID");
                request.vdur = SafeJson.safeGetString(freewheelParams, "AIRING_DURATION_SEC");

                // Same rule as the PlaybackData path: which dfp ids are read depends on daiMethod,
                // taken here from DAI_METHOD.
                switch (request.daiMethod) {
                    case Dfp_live:
                        request.dfpAssetId = SafeJson.safeGetString(freewheelParams, "DFP_ASSET_ID");
                        break;
                    case Dfp_vod:
                        request.dfpCid = SafeJson.safeGetString(freewheelParams, "DFP_CID");
                        request.dfpVid = SafeJson.safeGetString(freewheelParams, "DFP_VID");
                        break;
                    default:
                }

                request.adContentId = SafeJson.safeGetString(freewheelParams, "AD_CONTENT_ID");
                try {
                    // A MCID_SEGMENTS value of the wrong type throws JSONException, which is
                    // printed and leaves the field null. The rest of the request is still built,
                    // and AD_TAGS below is handled the same way.
                    request.mcidSegments = freewheelParams.has("MCID_SEGMENTS") ?
                            freewheelParams.getJSONArray("MCID_SEGMENTS") :
                            null;
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                try {
                    request.adTags = freewheelParams.has("AD_TAGS") ?
                            freewheelParams.getJSONObject("AD_TAGS") :
                            null;
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                //check if adInsight was received
                if(freewheelParams.has("AD_INSIGHTS")){
                    // adInsightReceived records that the key existed at all, while isAdInsights
                    // holds its value. An explicit false can therefore be told apart from an
                    // absent key.
                    request.adInsightReceived = true;
                    request.isAdInsights = SafeJson.safeGetBoolean(freewheelParams, "AD_INSIGHTS");
                }
            }

            // Without telemetryData the reporting fields keep their defaults, including airingId
            // and duration at 0.
            if (telemetryData == null) {
                return request;
            }

            request.channelName = SafeJson.safeGetString(telemetryData, "channelName");

            request.seriesName = SafeJson.safeGetString(telemetryData, "seriesName");

            request.showTitle = SafeJson.safeGetString(telemetryData, "showTitle");

            Integer telemetryAiringId = SafeJson.safeGetInteger(telemetryData, "airingID");
            // airingId and duration are primitives, so a missing value becomes 0 instead of null.
            request.airingId = telemetryAiringId != null ? telemetryAiringId : 0;
            request.viewerId = SafeJson.safeGetString(telemetryData, "viewerID");
            request.categoryType = SafeJson.safeGetString(telemetryData, "categoryType");
            request.episodeNumber = SafeJson.safeGetInteger(telemetryData, "episodeNumber");
            request.seasionNumber = SafeJson.safeGetInteger(telemetryData, "seasonNumber");
            request.tmsID = SafeJson.safeGetString(telemetryData, "tmsID");
            request.airData = SafeJson.safeGetString(telemetryData, "airingDate");
            request.broadcastDate = SafeJson.safeGetString(telemetryData, "broadcastDate");
            Integer telemetryDuration = SafeJson.safeGetInteger(telemetryData, "duration");
            request.duration = telemetryDuration != null ? telemetryDuration : 0;
            request.profileID = SafeJson.safeGetString(telemetryData, "profileID");
            request.inHome = SafeJson.safeGetBoolean(freewheelParams,"inHome");
            request.failOver = SafeJson.safeGetBoolean(freewheelParams, "failOver");
            request.previewVideo = SafeJson.safeGetBoolean(freewheelParams, "previewVideo");
            request.multiView = SafeJson.safeGetBoolean(freewheelParams ,"multiView");

            // Android telemetry items
            request.thumbnailUrl = SafeJson.safeGetString(telemetryData, "image");
            request.originatorSign = SafeJson.safeGetString(telemetryData, "originatorSign");
            request.comscoreData = SafeJson.safeGetJson(telemetryData, "comscoreData");
            request.cdn = SafeJson.safeGetString(telemetryData, "cdn");

            request.genreType = SafeJson.safeGetString(telemetryData, "genreType");
            // Keeps the raw videoType text, separate from the StreamType parsed into videoType
            // above.
            request.telemetryVideoType = SafeJson.safeGetString(telemetryData, "videoType");

            request.hashedProfile = SafeJson.safeGetString(telemetryData, "hashedProfileID");

            return request;
        }

        private PlayRequest(PlaybackData result) {
            // Keeps the source data so toString can render the stream JSON along with the derived
            // fields.
            deepLinkResult = result;
        }

        private PlayRequest(JSONObject payload) {
            // Keeps the payload so toString can return its JSON text directly.
            json = payload;
        }

        @Override
        public String toString() {
            // The first call fixes the text for good. When json is set it takes priority, and the
            // deepLinkResult branch is used only for requests built from PlaybackData.
            if (toString != null) {
                return toString;
            }

            if (json != null) {
                toString = json.toString();
                return toString;
            }

            if (deepLinkResult != null) {
                StringBuilder builder = new StringBuilder();
                // Starts with the stream's own JSON, then adds one "label: value" line per ad and
                // timing field. Telemetry values such as channelName, airingId and thumbnailUrl
                // are not included.
                builder.append(deepLinkResult.stream.getJson().toString());
                builder.append("age: " + age + "\n");
                builder.append("airing id: " + caid + "\n");
                builder.append("csid: " + csid + "\n");
                builder.append("dai coverage: " + daiCoverage + "\n");
                builder.append("dai method: " + daiMethod + "\n");
                builder.append("zip code(dma): " + dma + "\n");
                builder.append("end time: " + endTime + "\n");
                builder.append("freewheel url: " + freewheelUrl + "\n");
                builder.append("gender: " + gender + "\n");
                builder.append("genre: " + genre + "\n");
                builder.append("is extended: " + isExtended + "\n");
                builder.append("is start over: " + isStartOverMode + "\n");
                builder.append("mcid: " + mcidSegments + "\n");
                builder.append("offset: " + offset + "\n");
                builder.append("player profile: " + playerProfile + "\n");
                builder.append("program: " + program + "\n");
                builder.append("reqPayload: " + reqPayload + "\n");
                builder.append("start time: " + startTime + "\n");
                builder.append("url: " + url + "\n");
                builder.append("uuid: " + vcid + "\n");
                builder.append("duration: " + vdur + "\n");
                builder.append("dfp asset id: " + dfpAssetId + "\n");
                builder.append("dfp cid: " + dfpCid + "\n");
                builder.append("dfp vid: " + dfpVid + "\n");
                builder.append("amazon ads: " + amazonAds + "\n");
                toString = builder.toString();
                return toString;
            }

            return super.toString();
        }
    }

    // endregion

    // region Public Interfaces

    public interface PlaybackInfoProvider {
        /**
         * Called on each playbackInfo request. program and stream must hold JSON object text, or
         * the reply becomes null.
         */
        PlaybackInfo getPlaybackInfo();
    }

    /**
     * Callbacks are invoked from onReceiveMessage, on whichever thread calls it, and one listener
     * may receive them from either set, depending on recast state.
     */
    public interface PlayerListener {

        void preparing();

        /**
         * Receives PlayUrl commands. Each call follows the non-empty url check in
         * onReceiveMessage.
         */
        void play(PlayRequest request);

        /**
         * Receives UpNext commands, built the same way as play requests and under the same url
         * check.
         */
        void upNext(PlayRequest request);

        void pause();

        void resume();

        void seekBy(int delta);

        void seekToBeginning();

        void seekToEnd();

        void stop();

        void setClosedCaptions(ClosedCaptions closedCaptions);

        void setPlayRate(float rate);

        void setPlayerConfiguration(boolean discontinuityCheck, boolean fps60, boolean aggressiveBitrate,
                                    int initialBitrate, int maximumBitrate,
                                    boolean enableNielsen, String versionLabel, boolean nativeCrashlytics);

        /**
         * Chosen when the payload has neither an enableNielsen key nor a versionLabel key.
         */
        void setPlayerConfiguration2(boolean discontinuityCheck, boolean fps60, boolean aggressiveBitrate,
                                     int initialBitrate, int maximumBitrate);

        /**
         * Receives only positive values.
         */
        void setMaxBitrate(int maximumBitrate);

        /**
         * Fullscreen arrives here as left 0, top 0, width -1 and height -1, with a volume that
         * defaults to 100.
         */
        void resizeVideo(int left, int top, int width, int height, int volume, boolean aboveUi);

        /**
         * Only local listeners receive this, whatever the recast state.
         */
        void setVolume(int volume);

        void extended();
    }

    // endregion

    // region Nested Classes

    private enum RequestType {
        /**
         * The only request name answered, matched exactly by fromApiValue.
         */
        PlaybackInfo("playbackInfo");

        private final String apiValue;

        RequestType(String apiValue) {
            this.apiValue = apiValue;
        }

        /**
         * A linear, case-sensitive scan. equals is called on the constant's own value, so a null
         * name never matches and returns null.
         */
        static RequestType fromApiValue(String apiValue) {
            for (RequestType requestType : values()) {
                if (requestType.apiValue.equals(apiValue)) {
                    return requestType;
                }
            }

            return null;
        }
    }

    /**
     * Each constant's string is the exact, case-sensitive name the page sends in payload.message.
     * A constant without a case in onReceiveMessage would be recognised but ignored.
     */
    private enum MessageType {
        Preparing("preparing"),
        PlayUrl("playUrl"),
        UpNext("upNext"),
        Pause("pause"),
        Resume("resume"),
        SeekBy("seekBy"),
        SeekToBeginning("seekToBeginning"),
        SeekToEnd("seekToEnd"),
        SetClosedCaptions("setClosedCaptions"),
        Stop("stop"),
        SetPlayRate("setPlayRate"),
        SetPlayerConfiguration("setPlayerConfiguration"),
        ResizeVideo("resizeVideo"),
        Fullscreen("fullscreen"),
        Extended("extended"),
        SetMaxBitrate("setMaxBitrate"),
        SetVolume("setVolume");

        private final String apiValue;

        MessageType(String apiValue) {
            this.apiValue = apiValue;
        }

        /**
         * Same lookup as RequestType. A null result makes onReceiveMessage log the message and
         * return before any crash-report key is set.
         */
        static MessageType fromApiValue(String apiValue) {
            for (MessageType messageType : values()) {
                if (messageType.apiValue.equals(apiValue)) {
                    return messageType;
                }
            }

            return null;
        }
    }

    /**
     * Only the number is sent, by onError. Renaming a constant leaves the messages unchanged, but
     * changing a number changes what the page receives.
     */
    public enum ErrorCode {
        MEDIA_ERR_ABORTED(10001),
        MEDIA_ERR_NETWORK(10002),
        MEDIA_ERR_DECODE(10003),
        MEDIA_ERR_SRC_NOT_SUPPORTED(10004),
        MEDIA_ERR_INTERNAL(10005),
        MEDIA_ERR_RETRIES_FAILED_NO_MORE_RETRY(10006),
        MEDIA_ERR_IMA_SDK(10007),
        MEDIA_TIMEOUT_IMA_SDK(10008);

        /**
         * Package-private so onError can read it directly when building the payload.
         */
        final int apiValue;

        ErrorCode(int apiValue) {
            this.apiValue = apiValue;
        }
    }

    // endregion
}
