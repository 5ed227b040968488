/*
 * Carries deep-link traffic between native code and the web app. launch serialises DeepLinkOptions
 * into a "launch" message on the "deepLink" path. Incoming "notifyInteractive" fires the single
 * callback set through onInteractive, and "transitionToFragment" forwards a class name to every
 * TransitionListener. Requests are never answered, and destroy clears the interactive callback.
 */
package com.syvelor.vue.webview.bridge;

import com.syvelor.vue.core.util.SafeJson;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles deep link messages exchanged between JsBridge and the WebApp.
 */
public class DeepLinkHandler extends BaseBridge<DeepLinkHandler.TransitionListener> implements MessageHandler {

    /**
     * DeepLinkAction sent to the WebApp when a deep link is launched
     */
    public enum DeepLinkAction {
        PLAY, SEARCH, VIEW;
    }

    /**
     * Options to configure how the Deeplink gets launched
     */
    public static class DeepLinkOptions {
        /**
         * Defaults to VIEW when no action is chosen.
         */
        public DeepLinkAction action = DeepLinkAction.VIEW;
        public String query;
        public String airingId;
        public String channelId;
        public String profileId;
        public String programId;

        /**
         * Each setter returns this so options can be chained.
         */
        public DeepLinkOptions action(DeepLinkAction action) {
            this.action = action;
            return this;
        }

        public DeepLinkOptions airingId(String airingId) {
            this.airingId = airingId;
            return this;
        }

        public DeepLinkOptions channelId(String channelId) {
            this.channelId = channelId;
            return this;
        }

        public DeepLinkOptions programId(String programId) {
            this.programId = programId;
            return this;
        }

        public DeepLinkOptions profileId(String profileId) {
            this.profileId = profileId;
            return this;
        }

        public DeepLinkOptions query(String query) {
            this.query = query;
            // Setting a query also switches the action to SEARCH. A later call to action(...)
            // overrides this, so call order matters.
            this.action = DeepLinkAction.SEARCH;
            return this;
        }

        /**
         * org.json drops keys whose value is null, so fields left unset are absent from the JSON
         * rather than sent as null.
         */
        public JSONObject toJSONObject() {
            JSONObject json = new JSONObject();
            try {
                // The enum constant name is sent as text, e.g. "PLAY".
                json.put("action", action.toString());
                json.put("airingId", airingId);
                json.put("channelId", channelId);
                json.put("programId", programId);
                json.put("profileId", profileId);
                json.put("query", query);
            } catch (JSONException ignored) {
            }

            return json;
        }
    }

    /**
     * DeepLinkHandler listener
     */
    public interface TransitionListener {
        void transitionToFragment(String fragmentClassName);
    }

    /**
     * Callback for when the Web App reports that it is Interactive
     */
    public interface InteractiveListener {
        void onInteractive();
    }

    private enum DeepLinkMessageType {
        NotifyInteractive("notifyInteractive"),
        TransitionToFragment("transitionToFragment");

        static DeepLinkMessageType fromApiValue(String apiValue) {
            for (DeepLinkMessageType type : values()) {
                if (type.apiValue.equals(apiValue))
                    return type;
            }

            return null;
        }

        private final String apiValue;

        DeepLinkMessageType(String apiValue) {
            this.apiValue = apiValue;
        }
    }

    /**
     * Holds at most one callback; each call to onInteractive replaces the previous one.
     */
    private InteractiveListener mOnInteractive;

    public void notifyTransitionToFragment(String fragmentClassName) {
        for (TransitionListener listener : this.listenersCopy()) {
            listener.transitionToFragment(fragmentClassName);
        }
    }

    DeepLinkHandler(JsBridge jsBridge) {
        super(jsBridge);
    }

    @Override
    protected void destroy() {
        // Base cleanup runs first, then the callback is released so it cannot fire after teardown.
        super.destroy();
        mOnInteractive = null;
    }

    public void onInteractive(final InteractiveListener callback) {
        mOnInteractive = callback;
    }

    /**
     * Launches the Deep Link with WebApp
     */
    public void launch(DeepLinkOptions options) {
        sendMessage(
                new MessageBuilder()
                        .setPath("deepLink")
                        .setMessage("launch")
                        .addPayload("options", options.toJSONObject())
                        .build()
        );
    }

    @Override
    public void onReceiveMessage(JSONObject json) {
        JSONObject payload = SafeJson.safeGetJson(json, "payload");
        DeepLinkMessageType messageType = DeepLinkMessageType.fromApiValue(SafeJson.safeGetString(payload, "message"));
        if (messageType == null) {
            log("onJsonReceived :: no detected message for json %s", json.toString());
            return;
        }

        switch (messageType) {
            case NotifyInteractive:
                // Read into a local so the null check and the call see the same reference even if
                // destroy clears the field in between.
                InteractiveListener listener = mOnInteractive;
                if (listener != null)
                    listener.onInteractive();
                break;
            case TransitionToFragment:
                // Forwards whatever string the payload holds under "fragmentClassName" to all
                // registered listeners.
                notifyTransitionToFragment(SafeJson.safeGetString(payload, "fragmentClassName"));
                break;
        }
    }

    /**
     * No requests are handled here.
     */
    @Override
    public JSONObject _onReceiveRequest(JSONObject json) {
        // Always null, so any request routed here gets no answer.
        return null;
    }

}
