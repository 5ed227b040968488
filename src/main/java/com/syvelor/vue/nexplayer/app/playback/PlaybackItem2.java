/*
 * Holds everything about one playback: stream type, URLs, metadata copied from a JSON model, ad
 * items, bitrate data and airing times. Parsed start and end dates give the airing duration in
 * milliseconds. Once the player is open, init reads the content duration, and calculateTrimRanges
 * derives start and end trims, measured in seconds, that mark the parts of the media outside the
 * airing. seekOffset() then adds the start trim to the requested offset.
 */
package com.syvelor.vue.nexplayer.app.playback;

import com.nexstreaming.nexplayerengine.NexPlayer;
import com.syvelor.vue.core.model.MediaTypes;
import com.syvelor.vue.core.util.Logger2;
import com.syvelor.vue.core.util.SafeJson;
import com.syvelor.vue.nexplayer.app.NexPlaybackController;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

public class PlaybackItem2 {
	public static final String TAG = "Nex_" + PlaybackItem2.class.getName();
	/**
	 * One shared formatter serves every parse and format in this class. The pattern needs
	 * milliseconds and a literal Z, and the static block below sets UTC so that the Z is honored.
	 */
	public static final DateFormat iso8601 = new SimpleDateFormat(
			"yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");

	static {
		iso8601.setTimeZone(TimeZone.getTimeZone("UTC"));
	}

	public String airingId;
	public String videoType;
	public MediaTypes.StreamType type;

	public String categoryType;
	public String channelName;
	public Integer episodeNumber;
	public String genre;
	public Integer seasonNumber;
	public String showName;
	public String seriesName;
	public String tmsId;
	public String airDate;
	public String broadcastDate;
	public String failover;
	public String inHome;
	public String profileId;
	public String viewerId;
	public String multiView;
	public String previewVideo;
	public String originatorSign;
	public String cdn;
	public String programThumbnailUrl;

	public String url;
	public String displayUrl;

	public Trim startTrim;
	public Trim endTrim;

	public FreeWheelItem freeWheelItem;
	public DfpItem dfpItem;

	public boolean isExtended;
	/**
	 * -1 means no offset was set.
	 */
	public int seekOffset = -1;
	/** A bitrate class which will hold the current, peak and list of rates **/
	public Bitrate bitrate;
	public String reqPayload;
	public JSONObject model;

	public Date startDate;
	public Date endDate;
	/**
	 * Milliseconds between startDate and endDate; stays 0 until both dates are known.
	 */
	public long duration = 0;
	public Date fromDate;
    public JSONObject mComscoreData;

	/**
	 * Bitrate is created here so it is never null on a new item.
	 */
	public PlaybackItem2() {
		this.bitrate = new Bitrate();
	}

	public static class Bitrate {
		public int current = 0;
		public int peak = 0;
		/** ArrayList of Integer **/
		public List<Integer> mRates = new ArrayList<Integer>();

	}

	/**
	 * Trim durations are in seconds. start and end recompute the duration once both dates exist,
	 * while duration(...) overwrites it directly, so a call to duration must come last for its
	 * value to stick.
	 */
	public static class Trim {
		public Date start;
		public Date end;
		public long duration = 0;

		public Trim duration(long duration) {
			this.duration = duration;
			return this;
		}

		public Trim end(Date end) {
			this.end = end;
			calculateDuration();
			return this;
		}

		public Trim start(Date start) {
			this.start = start;
			calculateDuration();
			return this;
		}

		@Override
		public String toString() {
			// Both dates must be set, because formatting a null date fails.
			return String.format("Trim(start: %s, end: %s, duration: %d)",
					iso8601.format(this.start), iso8601.format(this.end),
					this.duration);
		}

		private void calculateDuration() {
			if (start != null && end != null) {
				// Integer division drops the remainder, so dates 90,500 ms apart give 90.
				this.duration = (end.getTime() - start.getTime()) / 1000;
			}
		}
	}

	public PlaybackItem2 reqPayload(String reqPayload) {
		this.reqPayload = reqPayload;
		return this;
	}

	public PlaybackItem2 seekOffset(int seekOffset) {
		this.seekOffset = seekOffset;
		return this;
	}

	/**
	 * Adds the start trim in seconds. The default -1 counts as 0, so a 300 s trim returns 300.
	 */
	public int seekOffset() {
		if (this.startTrim != null) {
			return (int) ((seekOffset == -1 ? 0 : seekOffset) + this.startTrim.duration);
		}
		// With no start trim, the stored value is returned unchanged, and that value can be -1.
		return seekOffset;
	}

	/**
	 * Requires type to be set. Its string form is matched, ignoring case, against the three
	 * live-like names.
	 */
	public boolean isLive() {
		return this.type.toString().equalsIgnoreCase("live")
				|| this.type.toString().equalsIgnoreCase("startover_complete")
				|| this.type.toString().equalsIgnoreCase("startover_dvr");
	}

	/**
	 * A null date clears startDate, and an unparsable one is logged and leaves the old value in
	 * place. Duration is recomputed only when both dates exist, so clearing a date keeps the
	 * previous duration.
	 */
	public PlaybackItem2 startDate(String date) {

		if (date != null) {
			try {
				this.startDate = iso8601.parse(date);
			} catch (ParseException e) {
				Logger2.w(TAG, e.getMessage());
			}
		} else {
			this.startDate = null;
		}

		calculateDuration();

		return this;
	}

	/**
	 * Follows the same rules as startDate, for the end of the airing.
	 */
	public PlaybackItem2 endDate(String date) {

		if (date != null) {
			try {
				this.endDate = iso8601.parse(date);
			} catch (ParseException e) {
				Logger2.w(TAG, e.getMessage());
			}
		} else {
			this.endDate = null;
		}

		calculateDuration();

		return this;
	}

	private void calculateDuration() {
		if (this.startDate != null && this.endDate != null) {
			this.duration = (endDate.getTime() - startDate.getTime());
		}
	}

	/**
	 * Copies fields out of the model through SafeJson; some keys differ from the field names, such
	 * as genreType, showTitle and image. comscoreData is replaced only when the key is present,
	 * and becomes null if that value is not an object; otherwise the previous value stays.
	 */
	public PlaybackItem2 model(JSONObject json) {
		this.model = json;
		this.airingId = SafeJson.safeGetString(json, "airingID");
		this.viewerId = SafeJson.safeGetString(json, "viewerID");

		this.categoryType = SafeJson.safeGetString(json, "categoryType");
		this.channelName = SafeJson.safeGetString(json, "channelName");
		this.episodeNumber = SafeJson.safeGetInteger(json, "episodeNumber");
		this.genre = SafeJson.safeGetString(json, "genreType");
		this.seasonNumber = SafeJson.safeGetInteger(json, "seasonNumber");
		this.seriesName = SafeJson.safeGetString(json, "seriesName");
		this.showName = SafeJson.safeGetString(json, "showTitle");
		this.tmsId = SafeJson.safeGetString(json, "tmsID");
		this.airDate = SafeJson.safeGetString(json, "airingDate");
		this.broadcastDate = SafeJson.safeGetString(json, "broadcastDate");
		this.failover = SafeJson.safeGetString(json, "failOver");
		this.inHome = SafeJson.safeGetString(json, "inHome");
		this.profileId = SafeJson.safeGetString(json, "profileID");
		this.viewerId = SafeJson.safeGetString(json, "viewerID");
		this.multiView = SafeJson.safeGetString(json, "multiView");
		this.previewVideo = SafeJson.safeGetString(json, "previewVideo");
		this.originatorSign = SafeJson.safeGetString(json, "originatorSign");
		this.cdn = SafeJson.safeGetString(json, "cdn");
		this.programThumbnailUrl = SafeJson.safeGetString(json, "image");
        if (json != null && json.has("comscoreData")) {
            try {
                mComscoreData = json.getJSONObject("comscoreData");
            } catch (JSONException e) {
                mComscoreData = null;
            }
        }
		return this;
	}

	public PlaybackItem2 type(MediaTypes.StreamType type) {
		this.type = type;
		return this;
	}

	public PlaybackItem2 url(String mediaUrl) {
		this.url = mediaUrl;
		return this;
	}

	/**
	 * Same effect as url(...), but it cannot be chained.
	 */
	public void setUrl(String url) {
		this.url = url;
	}

	public PlaybackItem2 videoType(String videoType) {
		this.videoType = videoType;
		return this;
	}

	public PlaybackItem2 airingId(String airingId) {
		this.airingId = airingId;
		return this;
	}

	public PlaybackItem2 freeWheelItem(FreeWheelItem freeWheelItem) {
		this.freeWheelItem = freeWheelItem;
		return this;
	}

	public PlaybackItem2 dfpItem(DfpItem fetchDfpItem) {
		dfpItem = fetchDfpItem;
		return this;
	}

	public PlaybackItem2 displayUrl(String urlStr) {
		this.displayUrl = urlStr;
		return this;
	}

	public PlaybackItem2 isExtended(boolean isExtended) {
		this.isExtended = isExtended;
		return this;
	}

    /**
     * Does nothing unless the controller has a player and from is non-null. An unparsable from
     * leaves fromDate null, so no trims are computed.
     */
    public void init(NexPlaybackController nexPlaybackController, String from) {
        NexPlayer nexPlayer = nexPlaybackController.getPlayer();
        if (nexPlayer == null || from == null) {
            return;
        }
        this.fromDate = null;
        try {
            this.fromDate = from != null ? iso8601.parse(from) : null;
        } catch (ParseException e) {
            Logger2.w(TAG, e.getMessage());
        }
        if (this.fromDate != null) {
            // The content duration is added to fromDate's milliseconds further on, so it is
            // treated as milliseconds.
            this.calculateTrimRanges(this.fromDate,
                    nexPlayer.getContentInfo().mMediaDuration);
        }
    }

    /**
     * Calculates the start and end trim ranges.
     *
     * @param fromDate      - start date of the played media
     * @param mediaDuration - duration of the played media
     */
    public void calculateTrimRanges(Date fromDate, long mediaDuration) {
        // Trims are derived only once; any existing trim makes later calls return at once.
        if (this.startTrim != null || this.endTrim != null) {
            return;
        }
        // Without both airing dates there is nothing to trim against, so startDate takes fromDate
        // instead. endDate stays missing, so later calls end up here again.
        if(this.startDate == null || this.endDate == null){
            this.startDate = fromDate;
            return;
        }
        if (fromDate == null) {
            return;
        }
        if (this.type.toString().equalsIgnoreCase("live")) {
            // Start equals end, so the computed duration is 0, and duration(5 * 60) then sets it
            // to 300 s. seekOffset() will add these 300 s.
            this.startTrim = new Trim().start(this.startDate).end(this.startDate).duration(5 * 60);
        } else {
            // For example, an airing that starts 120,000 ms after fromDate yields a start trim of
            // 120 s.
            if(this.startDate.compareTo(fromDate) > 0){
                this.startTrim = new Trim().start(fromDate).end(this.startDate);
            }
            // An end trim is made only when the media runs past the end of the airing.
            if(new Date(fromDate.getTime() + mediaDuration).compareTo(this.endDate) > 0) {
                // The end trim starts at startDate plus duration, which equals endDate when both
                // dates were set through the setters. For example, media of 3,600,000 ms against
                // an airing that ends 3,000,000 ms after fromDate gives an end trim of 600 s.
                this.endTrim = new Trim().start(new Date(this.startDate.getTime() + this.duration))
                        .end(new Date(fromDate.getTime() + mediaDuration));
            }
            if (this.startTrim != null) {
                Logger2.i(TAG, "fromDate:" + fromDate.toString() + " startDate:" + this.startDate.toString() + " StartTrim.duration:" + this.startTrim.duration);
            }
        }
    }

    @Override
    public String toString() {
        // Returns Object's default string, the class name and hash, not the fields.
        return super.toString();
    }
}
