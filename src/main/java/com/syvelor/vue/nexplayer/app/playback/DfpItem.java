/*
 * Carries the ad-insertion settings for one playback: the ad provider and its original value,
 * asset and content ids, session id, ad tags and flags. Every field is public and all setters but
 * setSessionId return this, so an item is built by chaining calls.
 */
package com.syvelor.vue.nexplayer.app.playback;

import com.syvelor.vue.core.model.MediaTypes;

import org.json.JSONObject;

public class DfpItem {
	public static final String TAG = DfpItem.class.getName();

	public MediaTypes.AdProvider daiType;
	/**
	 * Set separately from daiType, so the two fields can hold different providers.
	 */
	public MediaTypes.AdProvider daiTypeOriginal;
	public String assetId;
	public String cId;
	public String vId;
	public String sessionId;
	public boolean amazonAds;
	public JSONObject adTags;
	public String hashedProfile;
	public boolean adInsights;

	public DfpItem daiType(MediaTypes.AdProvider daiType) {
		this.daiType = daiType;
		return this;
	}

    public DfpItem daiTypeOriginal(MediaTypes.AdProvider daiTypeOriginal) {
        this.daiTypeOriginal = daiTypeOriginal;
        return this;
    }

    public DfpItem assetId(String assetId) {
		this.assetId = assetId;
		return this;
	}

	public DfpItem cId(String cId) {
		this.cId = cId;
		return this;
	}

    public DfpItem vId(String vId) {
        this.vId = vId;
        return this;
    }

    public DfpItem amazonAds(boolean amazonAds) {
        this.amazonAds = amazonAds;
        return this;
    }

    /**
     * Returns void, so it cannot sit in a setter chain and has to be called on its own.
     */
    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    public DfpItem hashedProfile(String hashedProfile) {
        this.hashedProfile = hashedProfile;
        return this;
    }

    /**
     * Stores the object as passed, under the adTags field.
     */
    public DfpItem adtags(JSONObject adtags) {
        this.adTags = adtags;
        return this;
    }

    public DfpItem adInsights(boolean adInsights) {
        this.adInsights = adInsights;
        return this;
    }

}
