/*
 * Holds one program from the search results as a mutable bean. SearchTask fills it through the
 * setters after parsing a program's JSON, and callers read the values back through the getters.
 */
package com.syvelor.vue.search;

public final class ProgramItem {

    /**
     * Every string field starts as an empty string and the flag as false, so a getter returns
     * these defaults until a setter runs; the setters store whatever they get, null included.
     */
    private String mType = "";
    private String mTitle = "";
    private String mThumbnail = "";
    private String mProgramId = "";
    private String mGenere = "";
    private String mChannelId = "";
    private String mChannelName = "";
    private String mProductionYear = "";
    private boolean mPlayable = false;


    public String getTitle() {
        return mTitle;
    }

    public void setTitle(String title) {
        mTitle = title;
    }

    public String getThumbnail() {
        return mThumbnail;
    }

    public void setThumbnail(String url) {
        mThumbnail = url;
    }

    public String getProgramId(){ return mProgramId; }

    public void setProgramId(String id){
        mProgramId = id;
    }

    public String getGenere() { return mGenere; }

    public void setGenere(String genre) {
        mGenere = genre;
    }

    public String getType() {
        return mType;
    }

    public void setType(String mType) {
        this.mType = mType;
    }

    public void setChannelId(String channelId) {
        this.mChannelId =channelId;
    }

    public void setChannelName(String channelName) {
        this.mChannelName = channelName;
    }

    public String getChannelName() {
        return mChannelName;
    }

    /**
     * The year accessors read and write mProductionYear; the search parser stores either a year
     * taken from the broadcast date or its fixed fallback there.
     */
    public void setYear(String productionYear){ mProductionYear = productionYear; };

    public String getYear(){ return mProductionYear;}

    public void setPlayable(boolean mPlayable){this.mPlayable = mPlayable;};

    public boolean getPlayable(){return mPlayable;};
}
