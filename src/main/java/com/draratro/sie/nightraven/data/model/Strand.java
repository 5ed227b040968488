/*
 * Binds a strand, an id plus its programs, then gives each Program the matching element of the
 * "programs" array so that its lazily parsed fields work.
 */
package com.draratro.sie.nightraven.data.model;

import com.jsoniter.ValueType;
import com.jsoniter.annotation.JsonIgnore;
import com.jsoniter.any.Any;
import com.jsoniter.spi.JsonException;
import com.draratro.sie.http.model.JsonModel;

import java.util.List;

public class Strand extends JsonModel {
    public String id;
    public List<Program> programs;

    /**
     * Override {@link JsonModel#setJson(Any)} to fill in programs
     */
    @JsonIgnore
    @Override
    public void setJson(Any any) {
        super.setJson(any);
        try {
            Any items = any.get("programs").mustBeValid();
            if (items.valueType() == ValueType.ARRAY) {
                int idx = 0;
                // idx walks the JSON array in step with the bound list, so list item i gets array
                // element i. A missing node only prints a stack trace, and a non-array node is
                // ignored.
                for (Program program : this.programs) {
                    program.setJson(items.get(idx++));
                }
            }
        } catch (JsonException e) {
            e.printStackTrace();
        }
    }

}
