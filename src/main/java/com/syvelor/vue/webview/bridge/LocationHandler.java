/*
 * Answers the page's "location" request with a position from a native LocationRequestHandler. The
 * request's id and path are captured in a one-shot listener. That listener later sends a RESPONSE
 * with latitude, longitude and accuracy, or with an empty payload on failure. The first served
 * request also registers a persistent listener whose later updates go out as MESSAGE objects
 * without id or path. The request method itself returns null, and nothing is sent when no handler
 * has been set.
 */
package com.syvelor.vue.webview.bridge;

import org.json.JSONObject;

import static com.syvelor.vue.core.util.SafeJson.safeGetInteger;
import static com.syvelor.vue.core.util.SafeJson.safeGetJson;
import static com.syvelor.vue.core.util.SafeJson.safeGetString;
import static com.syvelor.vue.core.util.SafeJson.safePut;

public class LocationHandler extends BaseBridge<Object> implements MessageHandler {

    private static final String TAG = "VuePrime_" + LocationHandler.class.getSimpleName();
    private final String environmentType = "location";
    /**
     * Holds the listener returned for the persistent registration; while it is null, each served
     * request tries to register again.
     */
    private LocationListener persistentLocationListener;
    /**
     * Set by setLocationRequestHandler. While it is null, location requests are ignored and the
     * page gets no reply.
     */
    private LocationRequestHandler locationRequestHandler;

    LocationHandler(JsBridge jsBridge) {
        super(jsBridge);
    }

    /**
     * Plain messages on this path are ignored.
     */
    @Override
    public void onReceiveMessage(JSONObject jsonObject) {
    }

    @Override
    public JSONObject _onReceiveRequest(JSONObject jsonObject) {
        final JSONObject payload = safeGetJson(jsonObject, "payload");
        String jsonMessage = safeGetString(payload, "message");

        // Only the payload message "location" is recognized; anything else is logged and gets
        // null.
        LocationRequestType requestType = LocationRequestType.fromApiValue(jsonMessage);
        if (requestType != null) {

            switch (requestType) {
                case Location:
                    if (locationRequestHandler != null) {
                        // The id and path are copied now because the reply is sent later, from the
                        // listener. For example, request id 3 on path "location" gets
                        // {"id":3,"path":"location","type":"RESPONSE","payload":{"latitude":...,"longitude":...,"accuracy":...}}.
                        final int id = safeGetInteger(jsonObject, "id");
                        final String path = safeGetString(jsonObject, "path");
                        LocationListener listener = new LocationListener(false) {
                            @Override
                            public void provideLocation(float latitude, float longitude, int accuracy) {
                                final JSONObject locationObj = new JSONObject();
                                safePut(locationObj, "id", id);
                                safePut(locationObj, "path", path);
                                safePut(locationObj, "type", JsBridge.ApiMessageType.Response.apiValue);
                                final JSONObject mPayload = new JSONObject();
                                safePut(mPayload, "latitude", latitude);
                                safePut(mPayload, "longitude", longitude);
                                safePut(mPayload, "accuracy", accuracy);
                                safePut(locationObj, "payload", mPayload);
                                getJsBridge().send(locationObj);
                            }

                            @Override
                            public void provideLocationFailure() {
                                final JSONObject locationObj = new JSONObject();
                                safePut(locationObj, "id", id);
                                safePut(locationObj, "path", path);
                                safePut(locationObj, "type", JsBridge.ApiMessageType.Response.apiValue);
                                final JSONObject mPayload = new JSONObject();
                                safePut(locationObj, "payload", mPayload);
                                getJsBridge().send(locationObj);
                            }
                        };

                        // The value returned for the one-shot listener is not kept; only the
                        // persistent registration's result is stored.
                        locationRequestHandler.getLocation(listener);
                        // The stored result stops later requests from registering more persistent
                        // listeners, unless the handler returned null.
                        if (persistentLocationListener == null) {
                            persistentLocationListener = locationRequestHandler.getLocation(new LocationListener(true) {
                                @Override
                                public void provideLocation(float latitude, float longitude, int accuracy) {
                                    final JSONObject locationObj = new JSONObject();
                                    // Updates go out as MESSAGE without id or path, so they are
                                    // not tied to any request.
                                    safePut(locationObj, "type", JsBridge.ApiMessageType.Message.apiValue);

                                    final JSONObject mPayload = new JSONObject();
                                    safePut(mPayload, "latitude", latitude);
                                    safePut(mPayload, "longitude", longitude);
                                    safePut(mPayload, "accuracy", accuracy);
                                    safePut(locationObj, "payload", mPayload);

                                    getJsBridge().send(locationObj);
                                }

                                @Override
                                public void provideLocationFailure() {
                                    // A failure sends a bare MESSAGE with no payload.
                                    final JSONObject locationObj = new JSONObject();
                                    safePut(locationObj, "type", JsBridge.ApiMessageType.Message.apiValue);
                                    getJsBridge().send(locationObj);
                                }
                            });
                        }
                    }
                    break;
                default:
                    log("onRequestReceived :: requestType not handled for json %s", jsonObject);
            }
        } else {
            log("onRequestReceived :: requestType not handled for json %s", jsonObject);
        }
        return null;
    }

    public void setLocationRequestHandler(LocationRequestHandler handler) {
        locationRequestHandler = handler;
    }

    /**
     * getLocation receives a listener and returns a LocationListener; this class keeps the return
     * value only for the persistent registration.
     */
    public interface LocationRequestHandler {
        LocationListener getLocation(LocationListener listener);
    }

    /**
     * The flag is fixed at construction and read through isPersistent. This class passes false for
     * request replies and true for the ongoing listener.
     */
    public static abstract class LocationListener {
        private boolean mIsPersistent;

        public LocationListener(boolean isPersistent) {
            mIsPersistent = isPersistent;
        }

        public boolean isPersistent() {
            return mIsPersistent;
        }

        abstract public void provideLocation(float lat, float lon, int accuracy);

        abstract public void provideLocationFailure();
    }

    /**
     * Exact, case-sensitive match on the payload "message"; unknown values and null give null.
     */
    private enum LocationRequestType {
        Location("location");

        private final String apiValue;

        LocationRequestType(String path) {
            apiValue = path;
        }

        static LocationRequestType fromApiValue(String message) {
            LocationRequestType messageType = null;
            LocationRequestType[] values = values();
            for (LocationRequestType value : values) {
                if (value.apiValue.equals(message)) {
                    messageType = value;
                    break;
                }
            }
            return messageType;
        }
    }
}
