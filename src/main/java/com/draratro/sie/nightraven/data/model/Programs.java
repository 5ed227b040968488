/*
 * Binds a page of programs, then hands each Program its own JSON node so that its lazy urls,
 * airings and genres getters can read it.
 */
package com.draratro.sie.nightraven.data.model;

import com.jsoniter.ValueType;
import com.jsoniter.annotation.JsonIgnore;
import com.jsoniter.any.Any;
import com.jsoniter.spi.JsonException;
import com.draratro.sie.http.model.JsonModel;

import java.util.List;

public class Programs extends JsonModel {
    public List<Program> items;

    /**
     * Override {@link JsonModel#setJson(Any)} to fill in items
     */
    @JsonIgnore
    @Override
    public void setJson(Any any) {
        super.setJson(any);
        try {
            Any items = any.get("items").mustBeValid();
            if (items.valueType() == ValueType.ARRAY) {
                int idx = 0;
                // Bound programs and array entries are paired by position. A missing "items" node
                // is printed and skipped. A non-array node skips the pass silently.
                for (Program program : this.items) {
                    program.setJson(items.get(idx++));
                }
            }
        } catch (JsonException e) {
            e.printStackTrace();
        }
    }
}
