/*
 * Availability record bound from JSON: an availability value, the raw available_date string and a
 * description.
 */
package com.draratro.sie.nightraven.data.model;

import com.jsoniter.annotation.JsonProperty;
import com.draratro.sie.http.model.JsonModel;

@SuppressWarnings("unused")
public class Availability extends JsonModel {
    public int available;
    @JsonProperty(from = "available_date")
    public String availableDate;
    public String description;
}
