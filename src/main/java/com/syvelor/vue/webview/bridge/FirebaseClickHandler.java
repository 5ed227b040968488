/*
 * Forwards click analytics from the web page: a message with target "firebase" and message "click"
 * becomes a content-select event built from the payload and passed to the analytics helper. The
 * helper is supplied through the chained firebase setter and cleared on destroy, and until it is
 * set such messages are dropped. Other targets or messages are ignored, and requests return null.
 */
package com.syvelor.vue.webview.bridge;

import org.json.JSONObject;

import com.syvelor.vue.analytics.FirebaseAnalyticsHelper;
import com.syvelor.vue.core.util.Logger2;
import com.syvelor.vue.core.util.SafeJson;

public class FirebaseClickHandler extends BaseBridge<Object> implements MessageHandler {
    public static final String TAG = FirebaseClickHandler.class.getName();

    private FirebaseAnalyticsHelper mFirebase;

    FirebaseClickHandler(JsBridge jsBridge) {
        super(jsBridge);
    }

    @Override
    protected void destroy() {
        super.destroy();
        mFirebase = null;
    }

    public FirebaseClickHandler firebase(FirebaseAnalyticsHelper firebase) {
        mFirebase = firebase;
        return this;
    }

    @Override
    public void onReceiveMessage(JSONObject json) {
        JSONObject payload = SafeJson.safeGetJson(json, "payload");
        String messageType = SafeJson.safeGetString(payload, "message");
        String target = SafeJson.safeGetString(payload, "target");
        Logger2.info(TAG, "onReceiveMessage: "+messageType+", target: "+target);
        // Null target and message are mapped to the empty string, because switching on a null
        // String throws.
        switch (null != target? target : "") {
            case "firebase": {
                if (mFirebase != null) {
                    switch (null != messageType? messageType : "") {
                        case "click":
                            mFirebase.onClick(newClickEvent(payload));
                            break;
                    }
                }
                break;
            }
        }
    }

    /**
     * Copies five payload keys into the event fields of the same names.
     */
    private final static FirebaseAnalyticsHelper.ContentSelectEvent newClickEvent(JSONObject json) {
        return new FirebaseAnalyticsHelper.ContentSelectEvent()
            .contentId(SafeJson.safeGetString(json, "contentId"))
            .contentName(SafeJson.safeGetString(json, "contentName"))
            .contentType(SafeJson.safeGetString(json, "contentType"))
            .location(SafeJson.safeGetString(json, "location"))
            .source(SafeJson.safeGetString(json, "source"));
    }

    @Override
    public JSONObject _onReceiveRequest(JSONObject json) {
        return null;
    }
}
