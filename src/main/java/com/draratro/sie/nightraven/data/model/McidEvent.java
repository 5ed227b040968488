/*
 * Binds an event payload whose "stuff" array holds Segment entries, each mapping the "cn" and "cv"
 * keys to name and value.
 */
package com.draratro.sie.nightraven.data.model;

import com.jsoniter.annotation.JsonProperty;
import com.draratro.sie.http.model.JsonModel;

import java.util.List;

public class McidEvent extends JsonModel {
    @JsonProperty(from = "stuff")
    public List<Segment> segments;

    public static class Segment extends JsonModel {
        @JsonProperty(from = "cn")
        public String name;
        @JsonProperty(from = "cv")
        public String value;

    }
}
