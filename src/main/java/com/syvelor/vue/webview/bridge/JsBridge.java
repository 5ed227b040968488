/*
 * Two-way JSON message channel between native code and a page in a WebView. Objects passed to send
 * are serialized into a javascript:receive(...) URL and loaded through the attached
 * WebViewNavigator. Until the page confirms that its receive function exists, they wait in a
 * static queue while a one-second poll asks the page to call onLoaded. Strings from the page
 * arrive through receive, are parsed and dispatched on the main thread by type and path to the
 * sub-bridge routed for that path. A request's returned object is stamped as a response and sent
 * back; one instance is built lazily and torn down by deleteInstance.
 */
package com.syvelor.vue.webview.bridge;

import android.os.Handler;
import android.os.Looper;
import android.webkit.JavascriptInterface;

import com.syvelor.vue.core.util.Logger2;
import com.syvelor.vue.core.util.SafeJson;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.Queue;

import org.json.JSONException;
import org.json.JSONObject;

public class JsBridge {
    private static final String TAG = "VuePrime_" + JsBridge.class.getSimpleName();
    /**
     * Holds outgoing messages until the page reports its receive function. The queue is also the
     * lock that guards jsBridgeAvailable, enqueueing and draining, so a send cannot enqueue after
     * a drain has finished. It is static, so every instance shares it.
     */
    private final static Queue<JSONObject> bridgeMessageQueue = new LinkedList<JSONObject>();
    /**
     * Set true only by onLoaded when the page answers "function", and set back to false by
     * setWebViewUrlLoader.
     */
    public static boolean jsBridgeAvailable = false;
    /**
     * Handler on the main looper; receive posts each parsed message here, so sub-bridges are
     * always called on the main thread.
     */
    private final Handler mMainThreadHandler = new Handler(Looper.getMainLooper());
    /**
     * Maps a path string to its sub-bridge. Keys are matched exactly, case included, against the
     * "path" field of incoming messages, so "CAPTION" must arrive in upper case.
     */
    private final Map<String, MessageHandler> jsonMessageHandlers = new HashMap<>();
    /**
     * Field initializers run before the constructor body, so every sub-bridge exists when route
     * registers it. Each sub-bridge is given this bridge so it can call send.
     */
    public final VideoPlayerBridge videoPlayer = new VideoPlayerBridge(this);
    public final EnvironmentBridge environment = new EnvironmentBridge(this);
    public final LocationHandler location = new LocationHandler(this);
    public final AuthBridge auth = new AuthBridge(this);
    public final ProgramInfoHandler telemetry = new ProgramInfoHandler(this);
    public final DebugHandler debug = new DebugHandler(this);
    public final KeysHandler keys = new KeysHandler(this);
    public final CaptionBridge caption = new CaptionBridge(this);
    public final RecastHandler recast = new RecastHandler(this);
    public final NielsenHandler nielsen = new NielsenHandler(this);
    public final DeepLinkHandler deepLink = new DeepLinkHandler(this);
    private WebViewNavigator webViewUrlLoader;
    public final AccessibilityHandler accessibility = new AccessibilityHandler(this);
    public final PreviewPlayerHandler previewPlayer = new PreviewPlayerHandler(this);
    public final AudioTrackHandler audioTrack = new AudioTrackHandler(this);
    public final CommandBridge command = new CommandBridge(this);
    public final CommerceBridge commerce = new CommerceBridge(this);
    public final FirebaseClickHandler analytics = new FirebaseClickHandler(this);
    public final KochavaHandler kochava = new KochavaHandler(this);

    /**
     * Handler running the availability poll, or null when no poll is active; checkIfBridgeUp uses
     * this to start only one poll at a time.
     */
    private Handler bridgeAvailCheckHandler;

    private static JsBridge sInstance;

    /**
     * Registers each sub-bridge under the path the page uses. Some paths differ from the field
     * names: "telemetry" reaches ProgramInfoHandler and "analytics" reaches FirebaseClickHandler.
     * Messages for paths not listed here find no handler.
     */
    private JsBridge() {
        route("videoplayer", videoPlayer);
        route("environment", environment);
        route("location", location);
        route("auth", auth);
        route("telemetry", telemetry);
        route("debug", debug);
        route("keys", keys);
        route("CAPTION", caption);
        route("recast", recast);
        route("nielsen", nielsen);
        route("deepLink", deepLink);
        route("accessibility", accessibility);
        route("previewplayer", previewPlayer);
        route("audiotrack", audioTrack);
        route("command", command);
        route("commerce", commerce);
        route("analytics", analytics);
        route("kochava", kochava);
    }

    /**
     * Creates the instance on the first call and returns that same one until deleteInstance clears
     * it.
     */
    public static JsBridge getInstance() {
        if (sInstance == null) {
            sInstance = new JsBridge();
        }
        return sInstance;
    }

    /**
     * Destroys every sub-bridge, empties the route table, stops the poll and drops the loader,
     * then clears the singleton so the next getInstance builds a fresh bridge. Calling it when no
     * instance exists does nothing.
     */
    public static void deleteInstance() {
        if (sInstance != null) {
            sInstance.environment.destroy();
            sInstance.location.destroy();
            sInstance.auth.destroy();
            sInstance.videoPlayer.destroy();
            sInstance.telemetry.destroy();
            sInstance.debug.destroy();
            sInstance.keys.destroy();
            sInstance.caption.destroy();
            sInstance.recast.destroy();
            sInstance.nielsen.destroy();
            sInstance.deepLink.destroy();
            sInstance.accessibility.destroy();
            sInstance.previewPlayer.destroy();
            sInstance.audioTrack.destroy();
            sInstance.command.destroy();
            sInstance.commerce.destroy();
            sInstance.analytics.destroy();
            sInstance.kochava.destroy();
            sInstance.jsonMessageHandlers.clear();
            sInstance.stopBridgeCheck();
            sInstance.webViewUrlLoader = null;
            sInstance = null;
        }
    }

    ////////////// Public Methods ///////////////
    public void send(JSONObject object) {
        // A message needs a non-empty "type". A null object or a missing type throws, so it never
        // reaches the page.
        if(object == null) {
            throw new IllegalArgumentException("cannot send a null json object");
        }
        String messageType = SafeJson.safeGetString(object, "type");
        if(SafeJson.isNullOrEmpty(messageType)) {
            throw new IllegalArgumentException("must provide a type " + object.toString());
        }

        // The timestamp is set on every send, so a queued message gets a new one when onLoaded
        // resends it.
        try {
            object.put("timestamp", System.currentTimeMillis());
        } catch (JSONException ignored) {
        }


        // The whole object becomes the JavaScript argument. For example,
        // {"type":"MESSAGE","path":"keys"} becomes
        // javascript:receive({"type":"MESSAGE","path":"keys","timestamp":...}).
        final String urlString = "javascript:receive(" + object.toString() + ")";

        // Without a loader the message is only logged and dropped; it is not queued.
        if (webViewUrlLoader != null) {
            synchronized (bridgeMessageQueue) {
                // Until the page confirms receive, the object itself is queued, not the URL, and
                // the poll is started. The URL is built again when onLoaded calls send for it.
                if (!jsBridgeAvailable) {
                    bridgeMessageQueue.add(object);
                    checkIfBridgeUp();
                } else {
                    webViewUrlLoader.loadUrl(urlString);
                }

            }
            log("send :: url loader in javascriptbridge. %s", urlString);
        } else {
            log("send :: url loader in javascriptbridge. will not load url %s", urlString);
        }

    }

    @JavascriptInterface
    public void onLoaded(String message) {
        // The poll evaluates typeof receive in the page, so only the answer "function" marks the
        // bridge up. Any other answer, such as "undefined", leaves the queue waiting for the next
        // poll.
        if (message.equals("function")) {
            synchronized (bridgeMessageQueue) {
                // The flag is set before draining, so each send below loads its URL directly
                // instead of queueing the message again. The lock is reentrant, so send can take
                // it again here.
                jsBridgeAvailable = true;

                JSONObject msg = bridgeMessageQueue.poll();

                while (msg != null) {
                    Logger2.info(TAG, "onLoaded: sending queued message: " + msg.toString());
                    // A failing message is logged and skipped, so the rest of the queue still goes
                    // out. If the loader was removed in the meantime, send drops the messages.
                    try {
                        send(msg);
                    } catch (Throwable e) {
                        Logger2.error(TAG, "onLoaded: failed sending queued message: " + e.getMessage());
                    }
                    msg = bridgeMessageQueue.poll();
                }
            }
        }
    }

    /** Stops the availability poll and forgets its handler, so the next queued send starts anew. */
    private void stopBridgeCheck() {
        if (bridgeAvailCheckHandler != null) {
            bridgeAvailCheckHandler.removeCallbacksAndMessages(null);
        }
        bridgeAvailCheckHandler = null;
    }

    /**
     * Starts at most one poll. The runnable runs at once, then reposts itself every 1000 ms and
     * asks the page to call android.onLoaded with typeof receive. It stops reposting on the first
     * run after jsBridgeAvailable becomes true, or when stopBridgeCheck removes its callbacks.
     */
    private void checkIfBridgeUp() {
        if (bridgeAvailCheckHandler == null) {
            final Handler checkHandler = new Handler();
            bridgeAvailCheckHandler = checkHandler;
            checkHandler.post(new Runnable() {
                @Override
                public void run() {
                    synchronized (bridgeMessageQueue) {
                        if (!jsBridgeAvailable) {
                            // The repost happens before the loader check, so polling continues
                            // even while no loader is attached.
                            checkHandler.postDelayed(this, 1000);
                            if (webViewUrlLoader != null) {
                                webViewUrlLoader.loadUrl("javascript:android.onLoaded(typeof receive)");
                            }
                        }
                    }
                }
            });
        }
    }

    @JavascriptInterface
    public void receive(final String jsonString) {
        try {
            final JSONObject json = new JSONObject(jsonString);
            mMainThreadHandler.post(new Runnable() {
                @Override
                public void run() {
                    String bridgeMessageString = SafeJson.safeGetString(json, "type");

                    ApiMessageType messageType = ApiMessageType.fromApiValue(bridgeMessageString);

                    if (messageType != null) {
                        switch (messageType) {
                            case Message:
                                handleMessage(json);
                                break;
                            case Request:
                                handleRequest(json);
                                break;
                            case Response:
                            default:
                                break;
                        }
                    } else {
                        log("receive :: no bridge found for json = %s, bridgeType = %s", jsonString, messageType);
                    }
                }
            });
        } catch (JSONException e) {
            log("receive :: json parse exception %s", e);
        }
    }

    /**
     * Bind a message callback with a data path.
     */
    private void route(String jsonPath, MessageHandler messageHandler) {
        // A second call with the same path replaces the earlier handler.
        jsonMessageHandlers.put(jsonPath, messageHandler);
    }

    /**
     * Attaching a loader restarts the handshake. The flag is cleared and the poll stopped and its
     * handler forgotten, so the next queued send starts polling the new page.
     */
    public void setWebViewUrlLoader(WebViewNavigator loader) {
        jsBridgeAvailable = false;
        stopBridgeCheck();
        webViewUrlLoader = loader;
    }

    /**
     * A message for an unknown path is ignored without logging.
     */
    private void handleMessage(JSONObject jsonData) {
        String path = SafeJson.safeGetString(jsonData, "path");
        MessageHandler handler = jsonMessageHandlers.get(path);
        if (handler != null) {
            handler.onReceiveMessage(jsonData);
        }
    }

    /**
     * Builds the reply to a page request: the handler's returned object is stamped with type
     * RESPONSE and the request's "id" and "path". For example, a request with id 7 on path
     * "nielsen" whose handler returns {"payload":{...}} goes back as
     * {"payload":{...},"type":"RESPONSE","id":7,"path":"nielsen"}. A null result sends nothing,
     * and a missing payload is only logged.
     */
    private void handleRequest(JSONObject jsonData) {
        String path = SafeJson.safeGetString(jsonData, "path");
        MessageHandler handler = jsonMessageHandlers.get(path);
        JSONObject responseData = null;
        if (handler != null) {
            responseData = handler.onReceiveRequest(jsonData);
        } else {
            log("no message receiver for json = %s", jsonData);
        }
        if (responseData == null) {
            log("no response was specified");
            return;
        } else {
            JSONObject payload = SafeJson.safeGetJson(responseData, "payload");
            if (payload == null) {
                log("no payload was specified");
            }
        }

        SafeJson.safePut(responseData, "type", ApiMessageType.Response.apiValue);
        SafeJson.safePut(responseData, "id", SafeJson.safeGetInteger(jsonData, "id"));
        SafeJson.safePut(responseData, "path", SafeJson.safeGetString(jsonData, "path"));

        send(responseData);
    }

    private static void log(String format, Object... args) {
        Logger2.debug(TAG, String.format(format, args));
    }

    /**
     * Wire values of the "type" field. fromApiValue maps them back with an exact, case-sensitive
     * match and returns null for anything else, including null.
     */
    public enum ApiMessageType {
        Request("REQUEST"),
        Response("RESPONSE"),
        Message("MESSAGE");

        public final String apiValue;

        ApiMessageType(String name) {
            apiValue = name;
        }

        public static ApiMessageType fromApiValue(String message) {
            ApiMessageType messageType = null;
            ApiMessageType[] values = values();
            for (ApiMessageType value : values) {
                if (value.apiValue.equals(message)) {
                    messageType = value;
                    break;
                }
            }
            return messageType;
        }
    }
}
