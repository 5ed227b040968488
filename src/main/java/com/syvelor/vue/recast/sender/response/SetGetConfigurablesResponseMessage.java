package com.syvelor.vue.recast.sender.response;

import com.google.gson.n;

/**
 * Response to the `get_configurables` request sent to the SEC Player.  The configurables are
 * kept as a Gson element.
 */
public class SetGetConfigurablesResponseMessage extends ResponseMessage   {

    /**
     * The Gson representation of the configurables.
     */
    public n configurables;

}
