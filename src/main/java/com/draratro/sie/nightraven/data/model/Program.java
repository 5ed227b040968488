/*
 * Models one program (titles, channel, flags and date strings) bound from JSON, and derives its
 * airing, expiry and playability from them. The urls, airings and genres lists are built from
 * mJson on first use and cached, so setJson must have run before any getter. airing() picks the
 * airing that matches airingDate and copies its DVR, VOD and catchup flags onto the program.
 * logicalVideoType reads those flags, so it should follow a call to airing(). Every time check
 * compares against SunsetDates.now().
 */
package com.draratro.sie.nightraven.data.model;

import com.jsoniter.annotation.JsonIgnore;
import com.jsoniter.annotation.JsonProperty;
import com.jsoniter.spi.JsonException;
import com.draratro.sie.http.model.JsonModel;
import com.draratro.sie.http.model.list.JsonModelList;
import com.draratro.sie.http.model.list.ModelList;
import com.draratro.sie.nightraven.data.util.SunsetDates;

import java.text.ParseException;
import java.util.Date;

public class Program extends JsonModel {
    public int id;
    public String title;
    public String synopsis;
    public Channel channel;
    @JsonProperty(from = "display_title")
    public String displayTitle;
    @JsonProperty(from = "display_episode_title")
    public String displayEpisodeTitle;
    public boolean playable;
    public boolean watched;
    public boolean expiring;
    @JsonProperty(from = "dvr_expiring")
    public boolean dvrExpiring;
    @JsonProperty(from = "is_new")
    public boolean isNew;
    @JsonProperty(from = "is_favorite")
    public boolean isFavorite;
    /**
     * airing_date is bound through this setter. A string that SunsetDates.iso8601 cannot parse
     * leaves airingDate unchanged.
     */
    @JsonProperty(from = "airing_date")
    public void setAiringDate(String date) {
        try {
            airingDate = SunsetDates.iso8601.parse(date);
        }
        catch (java.text.ParseException e) {
        }
    }
    @JsonProperty(from = "dvr_expiration_date")
    public String dvrExpiration;
    @JsonProperty(from = "expiration_date")
    public String expiration;

    @JsonProperty(from = "sentv_type")
    public String senTvType;
    @JsonProperty(from = "tms_id")
    public String tmsId;

    @JsonIgnore
    private ModelList<Genre> mGenres;
    @JsonIgnore
    public Date airingDate;
    @JsonIgnore
    private Date expirationDate;
    /**
     * The binder ignores these three flags. airing() sets them, and only when it finds an airing
     * whose start equals airingDate.
     */
    @JsonIgnore
    public boolean isVOD;
    @JsonIgnore
    public boolean isCatchup;
    @JsonIgnore
    public boolean isDVR;
    @JsonIgnore
    private UrlList mUrls;
    @JsonIgnore
    private ModelList<Airing> mAirings;
    @JsonIgnore
    private Airing airing;

    /**
     * @return list of images for the program
     */
    public UrlList getUrls() {
        if (mUrls == null) {
            try {
                mUrls = new UrlList(mJson.get("urls").mustBeValid());
            } catch (JsonException e) {
            }
        }
        return mUrls;
    }

    /**
     * @return list of airings for the program
     */
    public ModelList<Airing> getAirings() {
        if (mAirings == null) {
            try {
                mAirings = new JsonModelList<>(Airing.class, mJson.get("airings").mustBeValid());
            } catch (JsonException e) {
            }
        }
        return mAirings;
    }

    public ModelList<Genre> getGenres() {
        if (mGenres == null) {
            try {
                mGenres = new JsonModelList<>(Genre.class, mJson.get("genres").mustBeValid());
            } catch (JsonException e) {
            }
        }
        return mGenres;
    }

    /**
     * Caches the airing whose start equals airingDate to the millisecond. Example: with airingDate
     * 20:00 and airings at 19:00 and 20:00, it selects the second and copies its flags. With no
     * match, it takes the first airing and copies no flags. With no airings list, it caches an
     * empty Airing.
     */
    public Airing airing() {
        if (airing == null) {
            ModelList<Airing> airings = getAirings();
            if (airings != null) {
                if (airingDate != null) {
                    long ts = airingDate.getTime();
                    for (int i = 0, size = airings.size(); i < size; i++) {
                        if (airings.get(i).date().getTime() == ts) {
                            airing = airings.get(i);
                            this.isDVR = airing.isDVR;
                            this.isVOD = airing.isVOD;
                            this.isCatchup = airing.isCatchup;
                            return airing;
                        }
                    }
                }
                return airing = airings.get(0);
            }
            airing = new Airing();
        }
        return airing;
    }

    /**
     * Favorites take dvr_expiration_date and other programs take expiration_date. A parse failure
     * leaves the field null, so the string is parsed again on the next call and isExpired reports
     * false.
     */
    public Date expirationDate() {
        if (this.expirationDate != null) {
            return this.expirationDate;
        }
        try {
            if (isFavorite) {
                this.expirationDate = SunsetDates.iso8601.parse(dvrExpiration);
            } else {
                this.expirationDate = SunsetDates.iso8601.parse(expiration);
            }
        } catch (ParseException e) {
        }
        return this.expirationDate;
    }

    public boolean isComingUp() {
        Airing airing = airing();
        // Coming up means the chosen airing starts later than now.
        return airing != null && airing.date().getTime() > SunsetDates.now();
    }

    public boolean isExpired() {
        Date expDate = expirationDate();
        if (expDate == null) {
            return false;
        }
        // An expiry exactly equal to now already counts as expired.
        return expDate.getTime() <= SunsetDates.now();
    }

    public boolean isLive() {
        Airing airing = airing();
        if (airing != null) {
            long now = SunsetDates.now();
            // Live means start <= now < end. Example: start 20:00, end 21:00 and now 21:00 is not
            // live.
            return airing.date().getTime() <= now && airing.endDate().getTime() > now;
        }
        return false;
    }

    public boolean isPlayable() {
        if (isLive()) {
            return true;
        }
        // A live airing is playable whatever the expiry or flag. Otherwise an expired program is
        // not playable, and a current one follows the bound playable flag.
        return isExpired() ? false : playable;
    }

    public Airing.Badge logicalVideoType(Stream stream) {
        // A "live" or "complete" stream type, in any case, gives LIVE. Otherwise the first set
        // flag among DVR, VOD and catchup wins, and UNAVAILABLE is the fallback.
        if (stream != null && (stream.streamType.equalsIgnoreCase("live") ||
                stream.streamType.equalsIgnoreCase("complete"))) {
            return Airing.Badge.LIVE;
        }
        return isDVR ? Airing.Badge.DVR :
                isVOD ? Airing.Badge.VOD :
                        isCatchup ? Airing.Badge.CATCHUP :
                                Airing.Badge.UNAVAILABLE;
    }
}
