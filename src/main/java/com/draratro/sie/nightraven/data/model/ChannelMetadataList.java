/*
 * Looks up per-channel metadata in a JSON object keyed by channel id as text, binding each entry
 * to ChannelMetadata on first request and caching it by key. The adTags value under dai is parsed
 * again from its text into an org.json JSONObject and stored on the entry. Before the raw JSON is
 * set, every lookup returns null.
 */
package com.draratro.sie.nightraven.data.model;

import com.jsoniter.annotation.JsonIgnore;
import com.jsoniter.annotation.JsonProperty;
import com.jsoniter.any.Any;
import com.jsoniter.spi.JsonException;
import com.draratro.sie.http.model.JsonModel;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ChannelMetadataList extends JsonModel {
    @JsonIgnore
    private Map<String, ChannelMetadata> mCache;

    @JsonIgnore
    public ChannelMetadata metadata(int channelId) {
        if (mJson != null) {
            // Ids become string keys, e.g. 42 becomes "42", to match the JSON object's keys.
            String key = "" + channelId;
            mCache = mCache == null ? new HashMap<String, ChannelMetadata>() : mCache;
            ChannelMetadata out = mCache.get(key);
            if (out != null) return out;

            try {
                // mustBeValid throws for a missing key, so an absent id ends in the catch and
                // returns null.
                Any metadata = mJson.get(key).mustBeValid();
                if (metadata != null) {
                    // The entry is cached before its ad tags are attached, so unparsable ad tags
                    // are only printed and leave adTags null on the cached entry.
                    mCache.put(key, out = metadata.as(ChannelMetadata.class));
                    Any dai = metadata.get("dai");
                    if (dai != null) {
                        Any adTags = dai.get("adTags");
                        if (adTags != null) {
                            try {
                                out.adTags = new JSONObject(adTags.toString());
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                    return out;
                } else return null;
            } catch (JsonException ex) {
                return null;
            }
        }
        return null;
    }

    /**
     * Binding target for one channel entry; adTags is set by metadata() after binding.
     */
    public static class ChannelMetadata {
        public DAI dai;
        public String name;
        public @JsonProperty(from = "comscore") ComScore comScore;
        public @JsonProperty(from = "channel_id") int channelId;
        public @JsonProperty(from = "originator_name") String originatorName;
        public @JsonProperty(from = "originator_sign") String originatorSign;
        public @JsonProperty(from = "vmf") String vmf;
        public JSONObject adTags;

        /**
         * DAI settings read by MetadataUtils: profile and csid each carry one value per video
         * type, with c3 used for catch-up.
         */
        public static class DAI {
            public Profile profile;
            public CSID csid;
            public String coverage;

            public static class Profile {
                public String vod;
                public String live;
                public String c3;
                public String dvr;
            }

            public static class CSID {
                public String vod;
                public String live;
                public String c3;
                public String dvr;
            }
        }

        public static class ComScore {
            public String c3;
            public String c2;
            public String c4;
            public String ca2;
            public String ca4;
        }
    }
}
