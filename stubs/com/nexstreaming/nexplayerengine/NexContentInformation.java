// Stand-in for the NexPlayer engine's content information (com.nexstreaming.nexplayerengine).
package com.nexstreaming.nexplayerengine;

/** What the engine knows of the opened content. Stream types: 0 audio, 1 video, 2 text. */
public class NexContentInformation {
    public int mMediaType;
    public int mMediaDuration;
    public int mCurrVideoStreamID = -2;
    public int mCurrAudioStreamID = -1;
    public int mCurrTextStreamID = -1;
    public int mCaptionType;
    public int mRotationDegree;
    public int mSubSrcType;
    public int mStreamNum;
    public Stream[] mArrStreamInformation = new Stream[0];

    public static class Stream {
        public final int mID;
        public final int mType;
        public final String mLanguage;
        public final int mTrackCount;
        public final Track[] mArrTrackInformation;

        Stream(int id, int type, String language, Track[] tracks) {
            mID = id;
            mType = type;
            mLanguage = language;
            mTrackCount = tracks.length;
            mArrTrackInformation = tracks;
        }
    }

    public static class Track {
        public final int mTrackID;
        public final int mBandWidth;
        public final boolean mIFrameTrack;

        Track(int id, int bandwidth, boolean iFrame) {
            mTrackID = id;
            mBandWidth = bandwidth;
            mIFrameTrack = iFrame;
        }
    }
}
