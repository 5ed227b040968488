/*
 * Binds playback stream details: URLs, CDN, stream type, program times, blackout and extension
 * flags, and ad-insertion settings. After binding, setJson hands the raw "dfp" node to the bound
 * Dfp. merge takes the DAI method and Dfp from another stream whenever that stream has them, and
 * logs the old and new values. Dfp looks up per-CDN ids by using the cdn string as a key into each
 * of its JSON objects.
 */
package com.draratro.sie.nightraven.data.model;

import android.util.Log;

import com.jsoniter.ValueType;
import com.jsoniter.annotation.JsonProperty;
import com.jsoniter.any.Any;
import com.draratro.sie.http.model.JsonModel;

public class Stream extends JsonModel {
    @JsonProperty(from = "video")
    public String url;
    public String cdn;
    @JsonProperty(from = "dfp")
    public Dfp dfp;
    @JsonProperty(from = "video_alt")
    public String altUrl;
    @JsonProperty(from = "stream_type")
    public String streamType;
    @JsonProperty(from = "program_start_time")
    public String programStartTime;
    @JsonProperty(from = "program_end_time")
    public String programEndTime;
    @JsonProperty(from = "complete_playlist_available")
    public boolean isCompletePlaylistAvailable;
    @JsonProperty(from = "blackout")
    public boolean isBlackout;
    @JsonProperty(from = "extended")
    public boolean isExtended;
    @JsonProperty(from = "ad_content_id")
    public String adContentId;
    @JsonProperty(from = "dai_method")
    public String daiMethod;

    @Override
    public void setJson(Any any) {
        super.setJson(any);
        // Runs only when the binder produced a Dfp. Without a dfp field there is nothing to attach
        // the node to.
        if (dfp != null) {
            Any dfpAny = any.get("dfp");
            dfp.setJson(dfpAny);
        }
    }

    /**
     * Null fields in other leave this stream's values unchanged. The Dfp is taken by reference, so
     * both streams then share one object. other must not be null.
     */
    public void merge(Stream other) {
        if (other.daiMethod != null) {
            Log.i("deeplink", "merge: diaMethod: " + this.daiMethod + ", " + other.daiMethod);
            this.daiMethod = other.daiMethod;
        }
        if (other.dfp != null) {
            Log.i("deeplink", "merge: dfp: " + this.dfp + ", " + other.dfp);
            this.dfp = other.dfp;
        }
    }

    public static class Dfp extends JsonModel {
        @JsonProperty(from = "cids")
        public Any cids;
        @JsonProperty(from = "vids")
        public Any vids;
        @JsonProperty(from = "asset_ids")
        public Any assetIds;

        /**
         * Reads the entry keyed by cdn from a per-CDN JSON object. Returns null when that object
         * was not bound or has no such entry.
         */
        private String cdnValue(Any value, String cdn) {
            if (value != null) {
                value = value.get(cdn);
                // Example: with cids {"a":"1"}, cid("a") gives "1", while cid("b") meets an
                // INVALID value and gives null.
                return value.valueType() != ValueType.INVALID ? value.as(String.class) : null;
            }
            return null;
        }

        public String assetId(String cdn) {
            return cdnValue(assetIds, cdn);
        }

        public String cid(String cdn) {
            return cdnValue(cids, cdn);
        }

        public String vid(String cdn) {
            return cdnValue(vids, cdn);
        }
    }
}
