/*
 * Mutable holder of playback diagnostics. Device, connection and app-version identity come from
 * the constructor, while stream, buffering, timing, rate and track values are set one at a time.
 * Values are stored as given, mostly as strings, with no parsing or validation. Six getters
 * (device ID, device type, connection type, APK version, stream URL and player state) return
 * "UNKNOWN" when the stored string is null or empty by SafeJson.isNullOrEmpty. The rest return the
 * raw field, which may be null or zero until set.
 */
package com.syvelor.vue.webview.model;

import com.syvelor.vue.core.util.SafeJson;

import org.json.JSONArray;

public class PlaybackStats {
    /**
     * Timing, buffer and rate figures are kept as strings, so callers format them before storing
     * and get them back unchanged.
     */
    private String apkVersion, deviceID, deviceType, connectionType, streamUrl, bufferingTime, bufferLength, bufferTime, emptyBufferCount, frameRate, timeToStart, timeToLoad,
                   lastSeekTime, playerState, videoType, viewerId, IPAddress, mAppServer, trim, sdkVersions;

    /**
     * Fallback returned by the identity, stream URL and player state getters.
     */
    private static String UNKNOWN = "UNKNOWN";
    /**
     * Arrays are stored by reference and the getters return the same instance, so changes made
     * through it show up here.
     */
    private JSONArray availabeBitrates, availabeCCTracks, availabePlayRates;
    /**
     * The = 0 initializer binds only to bitRate; downlaodSpeed gets 0 as the default long value
     * anyway.
     */
    private long downlaodSpeed, bitRate = 0;
    private float mCurrentPlayRate = 0;
    private int  mPerceivedBandwidth = 0, numOfAds = 0, numOfTit2 = 0;


    /**
     * Any argument may be null or empty, in which case the matching getter reports UNKNOWN.
     */
    public PlaybackStats(String deviceID, String deviceType, String connectionType, String apkVersion){
        this.deviceID = deviceID;
        this.deviceType = deviceType;
        this.connectionType = connectionType;
        this.apkVersion = apkVersion;
    }

    public void setDeviceID(String deviceID) {
        this.deviceID = deviceID;
    }
    /**
     * For example a device ID of "" or null returns "UNKNOWN", while "abc" is returned as is.
     */
    public String getDeviceID(){
        if (!SafeJson.isNullOrEmpty(deviceID)) return deviceID;

        return UNKNOWN;
    }

    public void setDeviceType(String deviceType) {
        this.deviceType = deviceType;
    }
    public String getDeviceType(){
        if (!SafeJson.isNullOrEmpty(deviceType)) return deviceType;
        return UNKNOWN;
    }

    public void setConnectionType(String connectionType){
        this.connectionType = connectionType;
    }
    public String getConnectionType(){
        if (!SafeJson.isNullOrEmpty(connectionType)) return connectionType;
        return UNKNOWN;
    }

    public void setAPKVersion(String apkVersion){
        this.apkVersion = apkVersion;
    }
    public String getApkVersion(){
        if (!SafeJson.isNullOrEmpty(apkVersion)) return apkVersion;
        return UNKNOWN;
    }

    public void setStreamUrl(String streamUrl){
        this.streamUrl = streamUrl;
    }
    public String getStreamUrl(){
        if (!SafeJson.isNullOrEmpty(streamUrl)) return streamUrl;
        return UNKNOWN;
    }

    /**
     * Numeric fields have no fallback value, so bitRate reads 0 until set.
     */
    public void setBitRate(long bitRate){
        this.bitRate = bitRate;
    }
    public long getBitRate(){
        return bitRate;
    }

    public void setFrameRate(String framerate){
        this.frameRate = framerate;
    }
    /**
     * Unlike the identity getters, this and the other timing getters return null when unset rather
     * than UNKNOWN.
     */
    public String getFrameRate(){
        return this.frameRate;
    }
    public void setBufferingTime(String bufferingTime){
        this.bufferingTime = bufferingTime;
    }
    public String getBufferingTime(){
        return this.bufferingTime;
    }
    public void setBufferLength(String bufferLength){
        this.bufferLength = bufferLength;
    }
    public String getBufferLength(){
        return this.bufferLength;
    }
    public void setBufferTime(String bufferTime){
        this.bufferTime = bufferTime;
    }
    public String getBufferTime(){
        return this.bufferTime;
    }
    public String getEmptyBufferCount(){
        return this.emptyBufferCount;
    }
    public void setTimeToLoad(String timeToLoad){
        this.timeToLoad = timeToLoad;
    }
    public String getTimeToLoad(){
        return this.timeToLoad;
    }
    public void setTimeToStart(String timeToStart){
        this.timeToStart = timeToStart;
    }
    public String getTimeToStart(){
        return this.timeToStart;
    }
    public String getLastSeekTime(){
        return this.lastSeekTime;
    }
    public void setPlayerState(String playerState){
        this.playerState = playerState;
    }

    public void setAvailabeBitrates(JSONArray availabeBitrates){
        this.availabeBitrates = availabeBitrates;
    }
    public JSONArray getAvailabeBitrates(){
        return availabeBitrates;
    }

    public void setAvailabePlayRates(JSONArray availabePlayRates){
        this.availabePlayRates = availabePlayRates;
    }
    public JSONArray getAvailabePlayRates(){
        return availabePlayRates;
    }

    public JSONArray getAvailabeCCTracks(){
        return availabeCCTracks;
    }

    public void setIPAddress(String IPAddress) {
        this.IPAddress = IPAddress;
    }
    public String getIPAddress(){
        return IPAddress;
    }

    public void setDownlaodSpeed(long downlaodSpeed){
        this.downlaodSpeed = downlaodSpeed;
    }
    public long getDownlaodSpeed(){
        return downlaodSpeed;
    }

    /**
     * Play rate reads 0 until a value is set.
     */
    public void setCurrentPlayRate(float mCurrentPlayRate) {
        this.mCurrentPlayRate = mCurrentPlayRate;
    }
    public float getCurrentPlayRate(){
        return mCurrentPlayRate;
    }

    /**
     * Player state uses the same null-or-empty fallback as the identity fields.
     */
    public String getPlayerState(){
        if (!SafeJson.isNullOrEmpty(playerState)) return playerState;
        return UNKNOWN;
    }

    public void setVideoType(String videoType){
        this.videoType = videoType;
    }

    public String getVideoType(){
        return this.videoType;
    }
    public void setViewerId(String viewerId){
        this.viewerId = viewerId;
    }
    public String getViewerId(){
        return viewerId;
    }

    public void setAppServer(String mAppServer) {
        this.mAppServer = mAppServer;
    }
    public String getAppServer() {
        return this.mAppServer;
    }
    public void setTrim(String trim){
        this.trim = trim;
    }
    public String getTrim(){
        return this.trim;
    }
    public int getPerceivedBandwidth() { return this.mPerceivedBandwidth; }
    public String getSDKVersions() { return this.sdkVersions; }
    /**
     * All SDK versions share one string, and any joining or splitting is left to callers.
     */
    public void setSDKVersions(String sdkVersions){ this.sdkVersions = sdkVersions; }

    public int getNumberOfTIT2(){ return this.numOfTit2; }
}
