/*
 * Outbound favorite request: Gson sends msgType favorite with the boolean value, and a reply is
 * parsed as FavoriteResponseMessage.
 */
package com.syvelor.vue.recast.sender.request;

import com.syvelor.vue.recast.sender.response.FavoriteResponseMessage;

public class FavoriteRequestMessage extends RequestMessage<FavoriteResponseMessage> {

    public boolean value;
    public FavoriteRequestMessage(boolean value) {
        super("favorite", FavoriteResponseMessage.class);
        this.value = value;
    }

}
