/*
 * Response header bound from JSON, whose error part is bound lazily to a JsonModel type the caller
 * picks. getError binds the error object once and hands it its own raw JSON; when error is
 * missing, invalid or not an object it returns null and tries again next time. Once an error is
 * cached it is returned whatever class is passed later.
 */
package com.draratro.sie.nightraven.data.model;

import com.jsoniter.ValueType;
import com.jsoniter.annotation.JsonIgnore;
import com.jsoniter.annotation.JsonProperty;
import com.jsoniter.any.Any;
import com.jsoniter.spi.JsonException;
import com.draratro.sie.http.model.JsonModel;

@SuppressWarnings("unused")
public class Header <E extends JsonModel> extends JsonModel {
    public String status;
    public String request;
    @JsonProperty(from = "time_stamp")
    public String timeStamp;
    @JsonProperty(from = "request_id")
    public String requestId;
    @JsonIgnore
    private E mError;

    public E getError(Class<E> clazz) {
        if (mError == null) {
            try {
                Any error = mJson.get("error").mustBeValid();
                if (error.valueType() == ValueType.OBJECT) {
                    mError = error.as(clazz);
                    mError.setJson(error);
                }
            } catch (JsonException ignored) {}

        }
        return mError;
    }
}
