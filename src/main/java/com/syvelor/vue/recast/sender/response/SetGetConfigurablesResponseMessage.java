package com.syvelor.vue.recast.sender.response;

import com.google.gson.JsonElement;

/**
 * Response to the `get_configurables` request sent to the SEC Player.  The configurables are
 * kept as a Gson element.
 */
public class SetGetConfigurablesResponseMessage extends ResponseMessage   {

    /**
     * The Gson representation of the configurables.
     */
    public JsonElement configurables;

}
