package com.draratro.sie.http.model;

import com.jsoniter.annotation.JsonIgnore;
import com.jsoniter.any.Any;

/**
 * Supports reading everything from json for declared vars,
 * and allowing direct access to the json
 */
public class JsonModel {

    /**
     * Kept out of json binding; it holds the raw json this model was read from.
     */
    @JsonIgnore
    protected Any mJson;

    @JsonIgnore
    public void setJson(Any json) {
        mJson = json;
    }

    @JsonIgnore
    public Any getJson() {
        return mJson;
    }
}
