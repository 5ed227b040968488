/*
 * A JSON-backed list of Url entries that adds lookup by size label.
 */
package com.draratro.sie.nightraven.data.model;

import com.jsoniter.any.Any;
import com.jsoniter.spi.JsonException;
import com.draratro.sie.http.model.list.JsonModelList;

public class UrlList extends JsonModelList<Url> {
    public UrlList(Any any) {
        super(Url.class, any);
    }

    /**
     * Scans the raw array in order and returns the first entry whose "size" string equals key, or
     * null. Entries without a size still advance pos. key must not be null.
     */
    public Url findByKey(String key) {
        int pos = 0;
        for (Any any : mJson) {
            try {
                Any value = any.get("size").mustBeValid();
                String s = value.as(String.class);
                if (key.equals(s)) {
                    return get(pos);
                }
            } catch (JsonException e) {
            }
            pos++;
        }
        return null;
    }
}
