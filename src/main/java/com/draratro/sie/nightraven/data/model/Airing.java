/*
 * Models one airing as parsed from JSON, plus values derived from it on first use. Parser-filled
 * fields sit beside ignored fields that methods fill lazily: start and end dates, duration,
 * watched progress and the URL list, the last two read from the raw JSON kept by the JsonModel
 * base. Setting the badge also sets the four isX flags, and logicalVideoType reads those flags
 * when the stream is not live or complete.
 */
package com.draratro.sie.nightraven.data.model;

import com.jsoniter.annotation.JsonIgnore;
import com.jsoniter.annotation.JsonProperty;
import com.jsoniter.spi.JsonException;
import com.draratro.sie.http.model.JsonModel;
import com.draratro.sie.nightraven.data.util.SunsetDates;
import com.draratro.sie.nightraven.data.util.TimeUtils;

import java.text.ParseException;
import java.util.Date;

@SuppressWarnings("unused")
public class Airing extends JsonModel {
    @JsonIgnore
    public Date date;
    @JsonIgnore
    public Date endDate;
    @JsonIgnore
    public Badge badge;
    /**
     * -1 marks not yet computed; duration() fills it in seconds.
     */
    @JsonIgnore
    private long duration = -1;
    @JsonIgnore
    private int watchedProgress = -1;
    @JsonProperty(from = "airing_id")
    public int airingId;
    @JsonProperty(from = "airing_date")
    public String airingDate;
    @JsonProperty(from = "airing_enddate")
    public String airingEndDate;
    public String vod;
    @JsonProperty(from = "expiration_date")
    public String expirationDate;
    @JsonProperty(from = "channel_id")
    public int channelId;
    @JsonProperty(from = "channel_name")
    public String channelName;
    @JsonProperty(from = "channel_logo")
    public String channelLogo;
    @JsonProperty(from = "age_rating")
    public String ageRating;
    @JsonProperty(from = "complete_playlist_available")
    public boolean completePlaylistAvailable;
    @JsonProperty(from = "block_fast_forward")
    public boolean blockFastForward;
    @JsonProperty(from = "restrict_out_of_home")
    public boolean restrictOutOfHome;
    @JsonProperty(from = "restrict_mobile")
    public boolean restrictMobile;
    @JsonProperty(from = "restrict_dvr_out_of_home")
    public boolean restrictDvrOutOfHome;
    @JsonProperty(from = "dvr_expiration_date")
    public String dvrExpirationDate;
    @JsonIgnore
    private UrlList mUrls;
    public boolean entitled;
    public boolean isCatchup;
    public boolean isDVR;
    public boolean isVOD;
    public boolean isLive;

    public enum Badge {
        NEW(-0x132e4),
        LIVE(-0x2cf2f4),
        COMING_UP(-0x99999a),
        UNAVAILABLE(-0x99999a),
        VOD(-0x543eef),
        DVR(-0xd5790e),
        CATCHUP(-0xd5790e);

        public int color;
        Badge(int color) {
            this.color = color;
        }

        /**
         * Matches the name case-insensitively by upper-casing it; null or any unknown name, e.g.
         * "replay", gives UNAVAILABLE instead of an exception.
         */
        public static Badge fromJSON(String str) {
            Badge out = UNAVAILABLE;
            if (str != null) {
                try {
                    out = valueOf(str.toUpperCase());
                } catch (Exception ignored) {}
            }
            return out;
        }
    }

    /**
     * Called by the parser for the badge key; the four flags are kept in step only here, so
     * assigning the badge field directly leaves them stale.
     */
    @JsonProperty(from = "badge")
    public void setBadge(String badge) {
        this.badge = Badge.fromJSON(badge);
        isCatchup = this.badge == Badge.CATCHUP;
        isDVR = this.badge == Badge.DVR;
        isVOD = this.badge == Badge.VOD;
        isLive = this.badge == Badge.LIVE;
    }

    /**
     * Built once from the raw urls value; if urls is missing or invalid, mustBeValid throws, mUrls
     * stays null and the next call tries again.
     */
    public UrlList getUrls() {
        if (mUrls == null) {
            try {
                mUrls = new UrlList(mJson.get("urls").mustBeValid());
            } catch (JsonException ignored) {}
        }
        return mUrls;
    }

    /**
     * Parsed once and cached. A missing airing date returns the current time without caching it,
     * while an unparsable one caches the current time. Seconds are zeroed, so a start at 10:15:42
     * becomes 10:15:00.
     */
    public Date date() {
        if (date != null) return date;
        if (airingDate == null) return new Date();
        try {
            date = SunsetDates.iso8601.parse(airingDate);
            date.setSeconds(0);
        } catch (ParseException ex) {
            date = new Date();
        }
        return date;
    }

    /**
     * Seconds from start to end, e.g. 10:00 to 10:30 gives 1800. A negative result is not cached
     * and is recomputed on each call.
     */
    public long duration() {
        if (duration < 0) {
            duration = (endDate().getTime() - date().getTime()) / 1000;
        }
        return duration;
    }

    public Date endDate() {
        if (endDate != null) return endDate;
        if (airingEndDate == null) return new Date();
        try {
            endDate = SunsetDates.iso8601.parse(airingEndDate);
            endDate.setSeconds(0);
        } catch (ParseException ex) {
            endDate = new Date();
        }
        return endDate;
    }

    /**
     * A stream whose type is live or complete, in any case, wins over the badge; otherwise DVR is
     * checked before VOD and then catch-up. When stream is non-null its streamType must be
     * non-null too.
     */
    public Badge logicalVideoType(Stream stream) {
        if (stream != null &&
                (stream.streamType.equalsIgnoreCase("live") ||
                        stream.streamType.equalsIgnoreCase("complete"))) {
            return Badge.LIVE;
        } else {
            if (isDVR) return Badge.DVR;
            if (isVOD) return Badge.VOD;
            if (isCatchup) return Badge.CATCHUP;
            return Badge.UNAVAILABLE;
        }
    }

    /**
     * Reads last_timecode from the raw JSON once and converts it with TimeUtils.hhmmssToSeconds. A
     * missing key or no raw JSON leaves 0, and since 0 is cached the lookup is not repeated.
     */
    public long watchedProgress() {
        if (watchedProgress >= 0) return watchedProgress;
        watchedProgress = 0;
        try {
            String timecode = mJson == null ? null : mJson.get("last_timecode").as(String.class);
            if (timecode != null) {
                watchedProgress = TimeUtils.hhmmssToSeconds(timecode);
            }
        } catch (JsonException ignored) {}
        return watchedProgress;
    }
}
