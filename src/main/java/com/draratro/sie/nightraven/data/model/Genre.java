/*
 * Genre record bound from JSON; genreId is read from the channel_id key and genre from the key of
 * the same name.
 */
package com.draratro.sie.nightraven.data.model;

import com.jsoniter.annotation.JsonProperty;
import com.draratro.sie.http.model.JsonModel;

@SuppressWarnings("unused")
public class Genre extends JsonModel {
    @JsonProperty(from = "channel_id")
    public int genreId;
    public String genre;
}
