/*
 * Holds the engine settings as public fields copied from one private shared-preferences file. The
 * constructor only opens the file, and the fields keep Java defaults (0, false, null) until
 * loadPreferenceData copies every stored value in, using a per-key default for missing keys.
 * Callers read the fields directly. setMinMaxBandwidth is the one path that writes back, and it
 * updates both the fields and the file.
 */
package com.syvelor.vue.nexplayer.app;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The engine settings, kept in the "NexPlayerPreferences" shared preferences under the field names
 * without their "m". Bandwidths are in kbps, times in seconds unless the name says otherwise.
 * Defaults leave the engine's own behaviour: no dumps, time shift, external download or DRM.
 */
public class PlayerPreferences {
    /**
     * Opened once per instance in the constructor; every read and the bandwidth write go through
     * it.
     */
    private final SharedPreferences mPrefs;

    /**
     * Public and mutable, these hold only what the last loadPreferenceData or setMinMaxBandwidth
     * put there; assigning a field directly does not store it.
     */
    public int mLogLevel, mRenderMode, mCodecMode, mColorSpace, mMinBandWidth, mMaxBandWidth;
    public int mVideoDisplayWait, mVideoDisplaySkip, mCodecLogLevel, mRendererLogLevel, mProtoclLogLevel;
    public int mDolbyAC3EnhancementGain, mEnableDolbyAC3PostProcessing, mDolbyAC3EndPoint;
    public int mDolbyAC4Virtualization, mDolbyAC4EnhancementGain, mDolbyAC4MainAssoPref, mDolbyAC4PresentationIndex;
    public int mTrackdownThreshold, mTimeShiftMaxBufferSize, mTimeShiftMaxBufferDuration, mMaxThumbnailFrame, mCaptionMode;
    public float mAVSyncOffset;
    public double mBufferTime;
    public String mPrefLanguageAudio, mPrefLanguageText, mSubtitleDownloadPath, mTSDumpPath, mPCMDumpPath, mWidevineDRMServerKey;
    public boolean mPreloadHWOnly, mUseSurfaceTextrue, mUseRenderThread, mEnableID3TTML, mEnableAudioOnlyTrack;
    public boolean mIgnoreTextmode, mEnableWebVTT, mWebVTTWaitOpen, mHLSRunModeStable, mUseEyePleaser, mIsTrackdownEnabled;
    public boolean mIsLowLatencyEnabled, mTSDumpEnable, mPCMDumpEnable, mEnableClientSideTimeShift, mEnableDynamicThumbnail;
    public boolean mUseExternalPD, mEnableStatisticsMonitor, mEnableWVSWDRM, mEnableMediaDRM, mUseUDP;

    public PlayerPreferences(Context context) {
        // MODE_PRIVATE keeps the file to this app; no values are read yet.
        mPrefs = context.getSharedPreferences("NexPlayerPreferences", Context.MODE_PRIVATE);
    }

    /**
     * Overwrites every field from storage, so any value assigned to a field since the last load is
     * lost. Each key is read with the getter for the type it must be stored as; if a key exists
     * under another type, SharedPreferences throws ClassCastException instead of returning the
     * default.
     */
    public void loadPreferenceData() {
        // Most ints default to 0, but LogLevel and DolbyAC4PresentationIndex default to -1 and
        // MaxThumbnailFrame to 100, so an empty file does not give all zeros.
        mLogLevel = mPrefs.getInt("LogLevel", -1);
        mRenderMode = mPrefs.getInt("RenderMode", 0);
        mCodecMode = mPrefs.getInt("CodecMode", 0);
        mColorSpace = mPrefs.getInt("ColorSpace", 0);
        mMinBandWidth = mPrefs.getInt("MinBandWidth", 0);
        mMaxBandWidth = mPrefs.getInt("MaxBandWidth", 0);
        mVideoDisplayWait = mPrefs.getInt("VideoDisplayWait", 0);
        mVideoDisplaySkip = mPrefs.getInt("VideoDisplaySkip", 0);
        mCodecLogLevel = mPrefs.getInt("CodecLogLevel", 0);
        mRendererLogLevel = mPrefs.getInt("RendererLogLevel", 0);
        mProtoclLogLevel = mPrefs.getInt("ProtoclLogLevel", 0);
        mDolbyAC3EnhancementGain = mPrefs.getInt("DolbyAC3EnhancementGain", 0);
        mEnableDolbyAC3PostProcessing = mPrefs.getInt("EnableDolbyAC3PostProcessing", 0);
        mDolbyAC3EndPoint = mPrefs.getInt("DolbyAC3EndPoint", 0);
        mDolbyAC4Virtualization = mPrefs.getInt("DolbyAC4Virtualization", 0);
        mDolbyAC4EnhancementGain = mPrefs.getInt("DolbyAC4EnhancementGain", 0);
        mDolbyAC4MainAssoPref = mPrefs.getInt("DolbyAC4MainAssoPref", 0);
        mDolbyAC4PresentationIndex = mPrefs.getInt("DolbyAC4PresentationIndex", -1);
        mTrackdownThreshold = mPrefs.getInt("TrackdownThreshold", 0);
        mTimeShiftMaxBufferSize = mPrefs.getInt("TimeShiftMaxBufferSize", 0);
        mTimeShiftMaxBufferDuration = mPrefs.getInt("TimeShiftMaxBufferDuration", 0);
        mMaxThumbnailFrame = mPrefs.getInt("MaxThumbnailFrame", 100);
        mCaptionMode = mPrefs.getInt("CaptionMode", 0);
        mAVSyncOffset = mPrefs.getFloat("AVSyncOffset", 0f);
        // Stored as a float and widened into the double field, so it must be written with
        // putFloat; precision beyond float is not kept.
        mBufferTime = mPrefs.getFloat("BufferTime", 0f);
        mPrefLanguageAudio = mPrefs.getString("PrefLanguageAudio", null);
        mPrefLanguageText = mPrefs.getString("PrefLanguageText", null);
        mSubtitleDownloadPath = mPrefs.getString("SubtitleDownloadPath", null);
        mTSDumpPath = mPrefs.getString("TSDumpPath", null);
        mPCMDumpPath = mPrefs.getString("PCMDumpPath", null);
        mWidevineDRMServerKey = mPrefs.getString("WidevineDRMServerKey", null);
        // Among the booleans, EnableAudioOnlyTrack, EnableWebVTT, WebVTTWaitOpen and UseEyePleaser
        // default to true, and the rest default to false.
        mPreloadHWOnly = mPrefs.getBoolean("PreloadHWOnly", false);
        mUseSurfaceTextrue = mPrefs.getBoolean("UseSurfaceTextrue", false);
        mUseRenderThread = mPrefs.getBoolean("UseRenderThread", false);
        mEnableID3TTML = mPrefs.getBoolean("EnableID3TTML", false);
        mEnableAudioOnlyTrack = mPrefs.getBoolean("EnableAudioOnlyTrack", true);
        mIgnoreTextmode = mPrefs.getBoolean("IgnoreTextmode", false);
        mEnableWebVTT = mPrefs.getBoolean("EnableWebVTT", true);
        mWebVTTWaitOpen = mPrefs.getBoolean("WebVTTWaitOpen", true);
        mHLSRunModeStable = mPrefs.getBoolean("HLSRunModeStable", false);
        mUseEyePleaser = mPrefs.getBoolean("UseEyePleaser", true);
        mIsTrackdownEnabled = mPrefs.getBoolean("IsTrackdownEnabled", false);
        mIsLowLatencyEnabled = mPrefs.getBoolean("IsLowLatencyEnabled", false);
        mTSDumpEnable = mPrefs.getBoolean("TSDumpEnable", false);
        mPCMDumpEnable = mPrefs.getBoolean("PCMDumpEnable", false);
        mEnableClientSideTimeShift = mPrefs.getBoolean("EnableClientSideTimeShift", false);
        mEnableDynamicThumbnail = mPrefs.getBoolean("EnableDynamicThumbnail", false);
        mUseExternalPD = mPrefs.getBoolean("UseExternalPD", false);
        mEnableStatisticsMonitor = mPrefs.getBoolean("EnableStatisticsMonitor", false);
        mEnableWVSWDRM = mPrefs.getBoolean("EnableWVSWDRM", false);
        mEnableMediaDRM = mPrefs.getBoolean("EnableMediaDRM", false);
        mUseUDP = mPrefs.getBoolean("UseUDP", false);
    }

    /**
     * Keeps the engine's bandwidth limits, in kbps, for the next session.
     */
    public void setMinMaxBandwidth(int minKbps, int maxKbps) {
        // The fields change first, so this instance has the new limits at once without a reload.
        mMinBandWidth = minKbps;
        mMaxBandWidth = maxKbps;
        // Both keys go in one edit and are stored together; apply() writes to disk asynchronously
        // and reports no failure.
        mPrefs.edit().putInt("MinBandWidth", minKbps).putInt("MaxBandWidth", maxKbps).apply();
    }
}
