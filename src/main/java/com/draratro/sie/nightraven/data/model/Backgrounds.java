/*
 * Wraps a list of Background entries and, when its raw JSON is set, hands each entry its own
 * element of the backgrounds array so each can read its raw JSON. Elements are matched by
 * position, so the list order must equal the array order.
 */
package com.draratro.sie.nightraven.data.model;

import com.jsoniter.ValueType;
import com.jsoniter.annotation.JsonIgnore;
import com.jsoniter.any.Any;
import com.draratro.sie.http.model.JsonModel;

import java.util.List;

@SuppressWarnings("unused")
public class Backgrounds extends JsonModel {
    public List<Background> backgrounds;

    @Override
    @JsonIgnore
    public void setJson(Any json) {
        super.setJson(json);
        Any wrongFormat = json.get("backgrounds");
        if (wrongFormat.valueType() == ValueType.ARRAY) {
            int idx = 0;
            for (Background background : backgrounds) {
                background.setJson(wrongFormat.get(idx));
                idx++;
            }
        }
    }
}
