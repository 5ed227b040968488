/*
 * Collects the fields of one recommendation through chained setters, each of which stores its
 * value and returns the same builder. Subclasses read the protected fields when they build and
 * post the result. Nothing is checked when a value is set, so required fields such as the context
 * must be set before a subclass builds. Only the two time setters convert their input; they parse
 * a string into a long.
 */
package com.syvelor.vue.recommendation;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.syvelor.vue.core.util.Logger2;

public class BaseRecommendationBuilder {
    private final static String TAG = "VuePrime_" + BaseRecommendationBuilder.class.getSimpleName();

    /**
     * Subclasses use this to reach system services and resources, so it must be set before
     * building.
     */
    protected Context mContext;
    /**
     * No setter fills this; a subclass looks it up from mContext when it is still null.
     */
    protected NotificationManager mNotificationManager;

    /**
     * Used as the notification id when posting and, as a string, as the "airing_id" extra, so the
     * same id replaces an earlier notification.
     */
    protected int mId;
    protected int mPriority;
    protected String mTitle;
    protected String mDescription;
    protected String mImageUri;
    protected String mBackgroundUri;
    protected int mSmallIcon;
    protected Intent mIntent;
    protected String mSynopsis;
    protected String mGenres;
    protected int mDuration;
    protected int mProgress;
    protected String mMaturityRating;
    protected String mSentvType;
    protected String mLongDescription;
    /**
     * Both flags stay false unless their setters are called.
     */
    protected boolean isPlayable = false;
    protected boolean isLive = false;

    /**
     * The start and end times remain 0 until a parsable value is given.
     */
    protected String year = null;
    protected long utcStartTime = 0;
    protected long utcEndTime = 0;
    protected String programId;
    protected String channelId;
    protected String channelName;
    protected String pdp;
    protected String mProfileId;


    public BaseRecommendationBuilder setContext(Context context) {
        mContext = context;
        return this;
    }

    public BaseRecommendationBuilder setId(int id) {
        mId = id;
        return this;
    }

    public BaseRecommendationBuilder setPriority(int priority) {
        mPriority = priority;
        return this;
    }

    public BaseRecommendationBuilder setTitle(String title) {
        mTitle = title;
        return this;
    }

    public BaseRecommendationBuilder setDescription(String description) {
        mDescription = description;
        return this;
    }

    public BaseRecommendationBuilder setSynopsis(String string) {
        mSynopsis = string;
        return this;
    }

    public BaseRecommendationBuilder setGenres(String string) {
        mGenres = string;
        return this;
    }

    public BaseRecommendationBuilder setImage(String imageUri) {
        mImageUri = imageUri;
        return this;
    }

    public BaseRecommendationBuilder setBackground(String backgroundUri) {
        mBackgroundUri = backgroundUri;
        return this;
    }

    public BaseRecommendationBuilder setSmallIcon(int resourceId) {
        mSmallIcon = resourceId;
        return this;
    }

    public BaseRecommendationBuilder setDuration(int duration) {
        mDuration = duration;
        return this;
    }

    public BaseRecommendationBuilder setProgress(int progress) {
        mProgress = progress;
        return this;
    }

    public BaseRecommendationBuilder setSentvType(String sentvType) {
        mSentvType = sentvType;
        return this;
    }

    public BaseRecommendationBuilder setRating(String rating) {
        mMaturityRating = rating;
        return this;
    }

    public BaseRecommendationBuilder setLongDescription(String description) {
        mLongDescription = description;
        return this;
    }

    public BaseRecommendationBuilder setIsPlayable(boolean playable) {
        isPlayable = playable;
        return this;
    }

    public BaseRecommendationBuilder setIsLive(boolean isLiveBroadcast) {
        isLive = isLiveBroadcast;
        return this;
    }

    public BaseRecommendationBuilder setYear(String str) {
        year = str;
        return this;
    }

    /**
     * Long.valueOf parses the text, so "1500" stores 1500. Unparsable text such as "abc", or null,
     * throws NumberFormatException, which is logged; the field then keeps its previous value,
     * which is 0 if it was never set.
     */
    public BaseRecommendationBuilder setStartTime(String utcTime) {
        try {
            utcStartTime = Long.valueOf(utcTime);
        } catch (NumberFormatException e) {
            Logger2.error(TAG, "setStartTime:" + e.toString());
        }
        return this;
    }

    /**
     * Same parsing and failure handling as setStartTime, applied to the end time.
     */
    public BaseRecommendationBuilder setEndTime(String utcTime) {
        try {
            utcEndTime = Long.valueOf(utcTime);
        } catch (NumberFormatException e) {
            Logger2.error(TAG, "setEndTime:" + e.toString());
        }
        return this;
    }

    public BaseRecommendationBuilder setProgramId(String id) {
        programId = id;
        return this;
    }

    public BaseRecommendationBuilder setChannelId(String request) {
        channelId = request;
        return this;
    }

    public BaseRecommendationBuilder setChannelName(String name) {
        channelName = name;
        return this;
    }

    /**
     * A subclass compares this with "1" to decide whether the launch action is "PDP".
     */
    public BaseRecommendationBuilder setPDP(String request) {
        pdp = request;
        return this;
    }

    /**
     * This value is added to the launch intent only when it is non-null.
     */
    public BaseRecommendationBuilder setProfileId(String profile) {
        mProfileId = profile;
        return this;
    }

    /**
     * Lists only the id, priority, icon, text, image and intent fields, and appears in the debug
     * log written when a notification is built.
     */
    @Override
    public String toString() {
        return "BaseRecommendationBuilder{"
                + ", mId=" + mId
                + ", mPriority=" + mPriority
                + ", mSmallIcon=" + mSmallIcon
                + ", mTitle='" + mTitle + '\''
                + ", mDescription='" + mDescription + '\''
                + ", mImageUri='" + mImageUri + '\''
                + ", mBackgroundUri='" + mBackgroundUri + '\''
                + ", mIntent=" + mIntent
                + '}';
    }
}
