/*
 * Sends a devKit request whose configurables come from a caller-supplied JSON string.
 */
package com.syvelor.vue.recast.sender.request;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.syvelor.vue.recast.sender.response.SetGetConfigurablesResponseMessage;

public class SetGetConfigurablesRequestMessage extends RequestMessage<SetGetConfigurablesResponseMessage> {

    public JsonObject configurables;

    public SetGetConfigurablesRequestMessage(String json) {
        super("devKit", SetGetConfigurablesResponseMessage.class);
        JsonParser parser = new JsonParser();
        // Parsed into a JsonObject so that Gson embeds it as a nested object rather than a quoted
        // string; text that is not a JSON object throws here.
        this.configurables = parser.parse(json).getAsJsonObject();
    }

}
