/*
 * Carries the ad-targeting values for one playback: content and asset ids, airing duration, viewer
 * attributes, coverage scope and provider type. Each field has a setter that stores its argument
 * and returns this, so callers build the item in one chain. No value is checked or converted on
 * the way in.
 */
package com.syvelor.vue.nexplayer.app.playback;

import com.syvelor.vue.core.model.MediaTypes;

import org.json.JSONArray;

public class FreeWheelItem {
	public static final String TAG = FreeWheelItem.class.getName();

	public MediaTypes.AdProvider daiType;
	public String adContentId;
	public String caid;
	/**
	 * Kept as a string; nothing here parses it as a number.
	 */
	public String airingDuration;
	/**
	 * The only list-valued field, held as the JSON array passed to mcid.
	 */
	public JSONArray mcid;
	public String dma;
	public String vcid;
	public String profile;
	public String csid;
	public String age;
	public String gender;
	public String genre;

    public MediaTypes.AdScope coverage;

	public FreeWheelItem daiType(MediaTypes.AdProvider daiType) {
		this.daiType = daiType;
		return this;
	}

	public FreeWheelItem csid(String csid) {
		this.csid = csid;
		return this;
	}

	/**
	 * Writes the profile field even though the method name differs.
	 */
	public FreeWheelItem playerProfile(String profile) {
		this.profile = profile;
		return this;
	}

	public FreeWheelItem caid(String caid) {
		this.caid = caid;
		return this;
	}

	public FreeWheelItem airingDuration(String airingDuration) {
		this.airingDuration = airingDuration;
		return this;
	}

	public FreeWheelItem vcid(String vcid) {
		this.vcid = vcid;
		return this;
	}

	public FreeWheelItem age(String age) {
		this.age = age;
		return this;
	}

	public FreeWheelItem gender(String gender) {
		this.gender = gender;
		return this;
	}

	public FreeWheelItem dma(String dma) {
		this.dma = dma;
		return this;
	}

	public FreeWheelItem mcid(JSONArray mcid) {
		this.mcid = mcid;
		return this;
	}

	/**
	 * Writes the coverage field; callers must use this spelling of the method name.
	 */
	public FreeWheelItem daiCovergae(MediaTypes.AdScope coverage) {
		this.coverage = coverage;
		return this;
	}

    public FreeWheelItem genre(String genre) {
        this.genre = genre;
        return this;
    }

    public FreeWheelItem adContentId(String adContentId) {
        this.adContentId = adContentId;
        return this;
    }

}
