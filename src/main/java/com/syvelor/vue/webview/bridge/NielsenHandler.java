/*
 * Handles the "nielsen" path. The page can push an opt-out status, which goes to each
 * NielsenListener, or request the opt-out URL or current status, which are read from providers set
 * by native code. Each answer is built with ResponseBuilder as a RESPONSE whose payload holds a
 * message label plus the provider's fields. JsBridge then adds the request's id and path before
 * sending. Without the matching provider a request gets null, and the page gets no reply.
 */
package com.syvelor.vue.webview.bridge;

import java.util.List;

import org.json.JSONObject;

import static com.syvelor.vue.core.util.SafeJson.isNullOrEmpty;
import static com.syvelor.vue.core.util.SafeJson.safeGetJson;
import static com.syvelor.vue.core.util.SafeJson.safeGetString;
import static com.syvelor.vue.core.util.SafeJson.safePut;

public class NielsenHandler extends BaseBridge<NielsenHandler.NielsenListener> implements MessageHandler {

    private final String NielsenType = "nielsen";
    private OptOutStatusProvider optoutStatusRequestHandler;
    private OptOutUrlProvider optoutUrlRequestHandler;

    NielsenHandler(JsBridge jsBridge) {
        super(jsBridge);
    }

    /**
     * Drops both providers after the base teardown, so a destroyed handler answers no opt-out
     * requests.
     */
    @Override
    protected void destroy() {
        super.destroy();

        optoutUrlRequestHandler = null;
        optoutStatusRequestHandler = null;
    }

    @Override
    public void onReceiveMessage(JSONObject jsonObject) {
        // Only "setOptOutStatus" is acted on; other messages are logged.
        final JSONObject payload = safeGetJson(jsonObject, "payload");

        String jsonMessage = safeGetString(payload, "message");
        NielsenMessageType messageType = NielsenMessageType.fromApiValue(jsonMessage);
        if (messageType == null) {
            log("onJsonReceived :: no detected message for json %s", jsonObject.toString());
        } else {
            switch (messageType) {
                case SetOptOutStatus:
                    // The status is passed on as the raw string from "value". An empty or missing
                    // value is logged, and no listener is called.
                    final String status = safeGetString(payload, "value");

                    if (!isNullOrEmpty(status)) {
                        notifySetOptOutStatus(status);
                    } else {
                        log("onJsonReceived :: no reqPayload found in payload of json %s", jsonObject.toString());
                    }
                    break;
            }
        }
    }

    @Override
    public JSONObject _onReceiveRequest(JSONObject jsonObject) {
        final JSONObject payload = safeGetJson(jsonObject, "payload");
        String jsonMessage = safeGetString(payload, "message");

        // Requests are matched exactly on "getOptOutUrlString" or "getOptOutStatus"; anything else
        // is logged and gets null.
        NielsenRequestType requestType = NielsenRequestType.fromApiValue(jsonMessage);
        JSONObject response = null;
        if (requestType != null) {
            switch (requestType) {
                case GetOptOutUrlString:
                    // Returns directly; the result is null when no URL provider is set.
                    return getOptOutUrlStringResponse();
                case GetOptOutStatus:
                    // The built response, or null when no status provider is set, is returned
                    // after the switch.
                    response = getOptOutStatusResponse();
                default:
                    log("onRequestReceived :: requestType not handled for json %s", jsonObject);
            }
        } else {
            log("onRequestReceived :: requestType not handled for json %s", jsonObject);
        }
        return response;
    }

    public void setOptOutUrlRequestHandler(OptOutUrlProvider optOutUrlRequestHandler) {
        this.optoutUrlRequestHandler = optOutUrlRequestHandler;
    }

    public void setOptOutStatusRequestHandler(OptOutStatusProvider optOutStatusRequestHandler) {
        this.optoutStatusRequestHandler = optOutStatusRequestHandler;
    }

    /**
     * For example, a provider returning new OptOutUrl(u) gives
     * {"type":"RESPONSE","payload":{"message":"getOptOutUrlstring","url":u}}. The provider's
     * result must be non-null, since toJson is called on it directly.
     */
    private JSONObject getOptOutUrlStringResponse() {
        JSONObject obj = null;
        if (optoutUrlRequestHandler != null) {
            obj = optoutUrlRequestHandler
                    .getOptOutUrl()
                    .toJson();

            return new ResponseBuilder()
                    .setMessage("getOptOutUrlstring")
                    .updatePayload(obj)
                    .build();
        }

        return obj;
    }

    /**
     * For example, new OptOutStatus(true) gives
     * {"type":"RESPONSE","payload":{"message":"getOptOutStatus","status":true}}. The provider is
     * called on each request, and its result must be non-null, since toJson is called on it
     * directly.
     */
    private JSONObject getOptOutStatusResponse() {
        JSONObject obj = null;
        if (optoutStatusRequestHandler != null) {
            obj = optoutStatusRequestHandler
                    .getOptOutStatus()
                    .toJson();

            return new ResponseBuilder()
                    .setMessage("getOptOutStatus")
                    .updatePayload(obj)
                    .build();
        }

        return obj;
    }

    /**
     * Each listener in listenersCopy() receives the same status string.
     */
    private void notifySetOptOutStatus(String status) {
        List<NielsenListener> listeners = listenersCopy();
        for (NielsenListener listener : listeners) {
            listener.SetOptOutStatus(status);
        }
    }

    /**
     * Page messages this handler recognizes; fromApiValue returns null for anything not matched
     * exactly, including null.
     */
    private enum NielsenMessageType {
        SetOptOutStatus("setOptOutStatus");

        private final String apiValue;

        NielsenMessageType(String path) {
            apiValue = path;
        }

        static NielsenMessageType fromApiValue(String message) {
            NielsenMessageType messageType = null;
            NielsenMessageType[] values = values();
            for (NielsenMessageType value : values) {
                if (value.apiValue.equals(message)) {
                    messageType = value;
                    break;
                }
            }
            return messageType;
        }
    }

    private enum NielsenRequestType {
        GetOptOutUrlString("getOptOutUrlString"),
        GetOptOutStatus("getOptOutStatus");

        private final String apiValue;

        NielsenRequestType(String path) {
            apiValue = path;
        }

        static NielsenRequestType fromApiValue(String message) {
            NielsenRequestType messageType = null;
            NielsenRequestType[] values = values();
            for (NielsenRequestType value : values) {
                if (value.apiValue.equals(message)) {
                    messageType = value;
                    break;
                }
            }
            return messageType;
        }
    }

    /**
     * Serialized as {"url": url}, and those fields are merged into the response payload.
     */
    public static class OptOutUrl {
        private final String url;

        public OptOutUrl(String url) {
            this.url = url;
        }

        public JSONObject toJson() {
            JSONObject jsonOut = new JSONObject();
            safePut(jsonOut, "url", url);
            return jsonOut;
        }
    }

    /**
     * Serialized as {"status": true} or {"status": false}.
     */
    public static class OptOutStatus {
        private final boolean status;

        public OptOutStatus(boolean status) {
            this.status = status;
        }

        public JSONObject toJson() {
            JSONObject jsonOut = new JSONObject();
            safePut(jsonOut, "status", status);
            return jsonOut;
        }
    }

    /**
     * Set through setOptOutUrlRequestHandler and consulted on each getOptOutUrlString request.
     */
    public interface OptOutUrlProvider {
        OptOutUrl getOptOutUrl();
    }

    public interface OptOutStatusProvider {
        OptOutStatus getOptOutStatus();
    }

    /**
     * Receives the status string pushed by the page's setOptOutStatus message.
     */
    public interface NielsenListener {
        void SetOptOutStatus(String status);
    }

}
