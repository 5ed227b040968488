package com.syvelor.vue.core.model;

import com.syvelor.vue.core.util.SafeJson;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Built from a program's JSON payload. Every field is read once in the constructor, so later edits
 * to the payload do not reach these fields.
 */
public class ProgramMetadata {
	/**
	 * Fallback text that the text and number getters return, so those getters never return null.
	 */
	private static String UNKNOWN = "UNKNOWN";
	
	/** The program's airingID */
	private String			mAiringId;
	/** The program's viewerID */
	private String			mViewerId;
	/** The category type */
	private String			mCategoryType;
	/** The name of the channel */
	private String			mChannelName;
	/** The program's episode number*/
	private Integer			mEpisodeNumber;
	/** The program's season number */
	private Integer			mSeasionNumber;
	/** The series name of the program */
	private String			mSeriesName;
	/** The show title of the program */
	private String			mShowTitle;
	/** The genre type of the program */
	private String 			mGenreType;
	/** The program's video type */
	private String 			mVideoType;
	/** The tmsID of the program */
	private String 			mTmsID;
	/** The air date of the program */
	private String 			mAirData;
	/** The broadcast date of the program */
	private String 			mBroadcastDate;
	/** The duration of the program */
	private String 			mDuration;
	/** The profile ID of the program */
	private String 			mProfileID;
	/** The inhome id program */
	private String 			mInHome;
	/** The fail over of the program */
	private String 			mFailOver;
	/** The preview video of the program */
	private String 			mPreviewVideo;
	/** The multivew  of the program */
	private String 			mMultiView;
	/** The originator sign of the program */
	private String          mOriginatorSign;
	/** The cdn of the program */
	private String 			mCdn;
	/** The thumbnail url of the program */
	private String 			mThumbnailUrl;

	/** The raw payload for the program metadata */
	private JSONObject		mPayload;
	
	/** The comscore data of the payload, or null if absent */
	private JSONObject 		mComscoreData;
	
	/**
	 * The payload must not be null. The comscoreData lookup below calls it directly and only
	 * catches JSONException.
	 */
	public ProgramMetadata(JSONObject payload) {
		mPayload = payload;

		mAiringId 		= SafeJson.safeGetString(mPayload, "airingID");
		mViewerId 		= SafeJson.safeGetString(mPayload, "viewerID");
		mCategoryType 	= SafeJson.safeGetString(mPayload, "categoryType");
		mChannelName 	= SafeJson.safeGetString(mPayload, "channelName");
		mEpisodeNumber 	= SafeJson.safeGetInteger(mPayload, "episodeNumber");
		mSeasionNumber 	= SafeJson.safeGetInteger(mPayload, "seasonNumber");
		mSeriesName 	= SafeJson.safeGetString(mPayload, "seriesName");
		mShowTitle 		= SafeJson.safeGetString(mPayload, "showTitle");
		mGenreType  	= SafeJson.safeGetString(mPayload, "genreType");
		mVideoType      = SafeJson.safeGetString(mPayload, "videoType");
		mTmsID          = SafeJson.safeGetString(mPayload, "tmsID");
		// Read from the "airingDate" key and returned by getAirDate.
		mAirData        = SafeJson.safeGetString(mPayload, "airingDate");
		mBroadcastDate  = SafeJson.safeGetString(mPayload, "broadcastDate");
		mDuration       = SafeJson.safeGetString(mPayload, "duration");
		mProfileID      = SafeJson.safeGetString(mPayload, "profileID");
		mInHome         = SafeJson.safeGetString(mPayload, "inHome");
		mFailOver       = SafeJson.safeGetString(mPayload, "failOver");
		mPreviewVideo   = SafeJson.safeGetString(mPayload, "previewVideo");
		mMultiView      = SafeJson.safeGetString(mPayload, "multiView");
		mOriginatorSign = SafeJson.safeGetString(mPayload, "originatorSign");
		mCdn            = SafeJson.safeGetString(mPayload, "cdn");
		// The thumbnail URL comes from the "image" key.
		mThumbnailUrl   = SafeJson.safeGetString(mPayload, "image");
		
		// getJSONObject throws when the key is missing or its value is not an object. Both cases
		// leave comscore data as null.
		try {
			mComscoreData = mPayload.getJSONObject("comscoreData");
		} catch (JSONException e) {
			mComscoreData =  null;
		}
			
	}
	
	/**
	 * @return the channel name, or UNKNOWN if the channel name is null/empty
	 */
	public String getChannelName() {
		String v = mChannelName;
		if (!SafeJson.isNullOrEmpty(v)) {
			return v;
		}
		return UNKNOWN;
	}
	
	/**
	 * @return the episode number/UNKNOWN if the episode number is null
	 */
	public String getEpisodeNumber() {
		Integer v = mEpisodeNumber;
		if (v == null) {
			return UNKNOWN;
		}
		// Converted to decimal text, e.g. 7 becomes "7". An absent number returns UNKNOWN.
		return Integer.toString(v);
	}
	
	/**
	 * @return the season number/UNKNOWN if the season number is null
	 */
	public String getSeasionNumber() {
		Integer v = mSeasionNumber;
		if (v == null) {
			return UNKNOWN;
		}
		return Integer.toString(v);
	}
	
	/**
	 * @return the series name, or UNKNOWN if the series name is null/empty
	 */
	public String getSeriesName() {
		String v = mSeriesName;
		if (!SafeJson.isNullOrEmpty(v)) {
			return v;
		}
		return UNKNOWN;
	}
	
	/**
	 * @return the show title, or UNKNOWN if the show title is null/empty
	 */
	public String getShowTitle() {
		String v = mShowTitle;
		if (!SafeJson.isNullOrEmpty(v)) {
			return v;
		}
		return UNKNOWN;
	}
	
	/**
	 * @return the getGenreType, or UNKNOWN if the genre type is null/empty
	 */
	public String getGenreType() {
		String v = mGenreType;
		// Unlike the other getters, this one also maps the literal text "null" to UNKNOWN.
		if (!SafeJson.isNullOrEmpty(v) && !v.equals("null")) {
			return v;
		}
		return UNKNOWN;
	}
	
	/**
	 * @return the getTmsID, or UNKNOWN if the tms ID is null/empty
	 */
	public String getTmsID() {
		String v = mTmsID;
		if (!SafeJson.isNullOrEmpty(v)) {
			return v;
		}
		return UNKNOWN;
	}
	
	/**
	 * @return the getAirDate, or UNKNOWN if the air date is null/empty
	 */
	public String getAirDate() {
		String v = mAirData;
		if (!SafeJson.isNullOrEmpty(v)) {
			return v;
		}
		return UNKNOWN;
	}
	
	/**
	 * @return the broadcast date, or UNKNOWN if the broadcast date is null/empty
	 */
	public String getBroadcastDate() {
		String v = mBroadcastDate;
		if (!SafeJson.isNullOrEmpty(v)) {
			return v;
		}
		return UNKNOWN;
	}

	/**
	 * @return the Thumbnail Url, or null if not available
	 */
	public String getThumbnailUrl() {
		String v = mThumbnailUrl;
		if (!SafeJson.isNullOrEmpty(v)) {
			return v;
		}
		// The thumbnail and originator sign fall back to null, not UNKNOWN. Callers must check for
		// null.
		return null;
	}

	/**
	 * @return the Originator Sign, or null if not available
	 */
	public String getOriginatorSign() {
		String v = mOriginatorSign;
		if (!SafeJson.isNullOrEmpty(v)) {
			return v;
		}
		return null;
	}
	
	/**
	 * @return the comscoreData, or null if the payload has none
	 */
	public JSONObject getComscoreData() {
		return mComscoreData;
	}
}
