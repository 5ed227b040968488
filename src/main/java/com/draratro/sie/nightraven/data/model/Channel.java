/*
 * Channel record bound from JSON, with its URL list built lazily from the raw urls value kept by
 * the JsonModel base. If urls is missing or invalid, getUrls returns null and tries again on the
 * next call, since nothing is cached.
 */
package com.draratro.sie.nightraven.data.model;

import com.jsoniter.annotation.JsonIgnore;
import com.jsoniter.annotation.JsonProperty;
import com.jsoniter.spi.JsonException;
import com.draratro.sie.http.model.JsonModel;

public class Channel extends JsonModel {
    @JsonProperty(from = "channel_id")
    public int channelId;
    public String name;
    @JsonProperty(from = "name_short")
    public String nameShort;
    @JsonProperty(from = "channel_type")
    public String channelType;
    @JsonIgnore
    private UrlList mUrls;

    public UrlList getUrls() {
        if (mUrls == null) {
            try {
                mUrls = new UrlList(mJson.get("urls").mustBeValid());
            } catch (JsonException ignored) {}
        }
        return mUrls;
    }
}
