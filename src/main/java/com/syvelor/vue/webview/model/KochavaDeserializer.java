/*
 * Gson deserializer that reads path, eventName and payload from a JSON object and builds a
 * BridgeMessage from them. It converts the Gson payload into an org.json JSONObject, and on a
 * caught parse failure it returns null.
 */
package com.syvelor.vue.webview.model;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.syvelor.vue.messages.BridgeMessage;

import java.lang.reflect.Type;

import org.json.JSONException;
import org.json.JSONObject;

public class KochavaDeserializer implements JsonDeserializer<BridgeMessage> {

    @Override
    public BridgeMessage deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
        // This call sits outside the try, so a non-object element throws IllegalStateException to
        // Gson's caller.
        JsonObject jsonObject = json.getAsJsonObject();

        try {
            String path = jsonObject.get("path").getAsString();
            String eventName = jsonObject.get("eventName").getAsString();
            JsonObject payload = jsonObject.get("payload").getAsJsonObject();
            // Serializing to a string and parsing it again carries the payload from Gson's tree
            // type to the org.json type that BridgeMessage takes.
            JSONObject jsonPayload = new JSONObject(payload.toString());


            return new BridgeMessage(path, eventName, jsonPayload);
        }
        catch (JSONException | IllegalStateException e) {
            // A payload that is not an object also lands here, since getAsJsonObject throws
            // IllegalStateException, and the method then returns null.
            e.printStackTrace();
        }

        return null;
    }
}
