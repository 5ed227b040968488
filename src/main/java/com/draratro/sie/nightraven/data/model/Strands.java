/*
 * Binds the "strands" array into Strand models, then feeds each Strand its own JSON node. Each
 * Strand in turn passes program nodes down to its Programs, so setJson cascades from the top of
 * the tree.
 */
package com.draratro.sie.nightraven.data.model;

import com.jsoniter.ValueType;
import com.jsoniter.annotation.JsonIgnore;
import com.jsoniter.annotation.JsonProperty;
import com.jsoniter.any.Any;
import com.jsoniter.spi.JsonException;
import com.draratro.sie.http.model.JsonModel;

import java.util.List;

public class Strands extends JsonModel {
    @JsonProperty(from = "strands")
    public List<Strand> items;

    /**
     * Override {@link JsonModel#setJson(Any)} to fill in items
     */
    @JsonIgnore
    @Override
    public void setJson(Any any) {
        super.setJson(any);
        try {
            Any items = any.get("strands").mustBeValid();
            if (items.valueType() == ValueType.ARRAY) {
                int idx = 0;
                // Strands and array elements are matched by position. An absent "strands" node
                // throws from mustBeValid and only prints a stack trace. A non-array value skips
                // the pass.
                for (Strand strand : this.items) {
                    strand.setJson(items.get(idx++));
                }
            }
        } catch (JsonException e) {
            e.printStackTrace();
        }
    }
}
