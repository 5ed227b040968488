/*
 * Turns each incoming "kochava" message into a BridgeMessage using Gson with KochavaDeserializer,
 * then passes it to each registered KochavaListener. Requests on this path get no reply.
 */
package com.syvelor.vue.webview.bridge;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.syvelor.vue.messages.BridgeMessage;
import com.syvelor.vue.webview.model.KochavaDeserializer;

import java.util.List;

import org.json.JSONObject;

public class KochavaHandler extends BaseBridge<KochavaHandler.KochavaListener> {
    public interface KochavaListener {
        void onKochavaEventReceived(BridgeMessage kochavEvent);
    }

    KochavaHandler(JsBridge jsBridge) {
        super(jsBridge);
    }

    @Override
    public JSONObject _onReceiveRequest(JSONObject jsonObject) {
        return null;
    }

    @Override
    public void onReceiveMessage(JSONObject jsonObject) {
        // A new Gson is built for every message, and the whole message, not just its payload, goes
        // to the deserializer.
        final GsonBuilder gsonBuilder = new GsonBuilder().registerTypeAdapter(BridgeMessage.class, new KochavaDeserializer());
        final Gson gson = gsonBuilder.create();

        BridgeMessage kochavaEvent = gson.fromJson(jsonObject.toString(), BridgeMessage.class);
        // If Gson yields null, no listener is called.
        if (kochavaEvent != null) {
            List<KochavaListener> listeners = listenersCopy();
            for (KochavaListener listener : listeners) {
                listener.onKochavaEventReceived(kochavaEvent);
            }
        }
    }

}
