package com.syvelor.vue.nexplayer.app.caption;

import com.nexstreaming.nexplayerengine.NexContentInformation;

import java.util.ArrayList;
import java.util.List;

/**
 * The caption tracks of the current content: its text streams, plus the CEA-608 channels or the
 * CEA-708 service found embedded in the video once caption data of that type arrives.
 */
public class CaptionStreamList {
    public static final int CEA608 = 0x50000011;
    public static final int CEA708 = 0x50000012;
    private static final int TEXT_STREAM = 2;

    private final List<CaptionTrack> mTracks = new ArrayList<>();
    private int mPreferCCType = CEA608;
    private int mContentCaptionType = 0;

    public void setPreferCCType(int captionType) {
        mPreferCCType = captionType;
    }

    /**
     * Replaces the text-stream tracks with those of info; embedded channels already found stay.
     */
    public void setCaptionStreams(NexContentInformation info) {
        if (info == null) {
            return;
        }
        mTracks.removeIf(track -> track.channelId == 0);
        for (int i = 0; i < info.mStreamNum; i++) {
            NexContentInformation.Stream stream = info.mArrStreamInformation[i];
            if (stream.mType == TEXT_STREAM) {
                String name = stream.mLanguage != null ? stream.mLanguage : "Text " + stream.mID;
                mTracks.add(new CaptionTrack(name, stream.mID, stream.mLanguage, null, info.mCaptionType,
                        stream.mID == info.mCurrTextStreamID));
            }
        }
    }

    /**
     * Returns true when the content's caption type differs from the one seen last.
     */
    public boolean updateCaptionType(NexContentInformation info) {
        boolean changed = info.mCaptionType != mContentCaptionType;
        mContentCaptionType = info.mCaptionType;
        return changed;
    }

    /**
     * On the first CEA-608 or CEA-708 data, adds that type's embedded channels to the list: CC1 to
     * CC4 for 608 and service 1 for 708, under the current text stream. The first channel is the
     * target when its type is the preferred one.
     */
    public void maybeActivateCCStreams(int currTextStreamId, int painterCaptionType, int captionCaptionType) {
        if ((captionCaptionType != CEA608 && captionCaptionType != CEA708)
                || checkClosedCaptionInCaptionStreams(captionCaptionType)) {
            return;
        }
        int channels = captionCaptionType == CEA608 ? 4 : 1;
        for (int channel = 1; channel <= channels; channel++) {
            String name = (captionCaptionType == CEA608 ? "CC" : "CS") + channel;
            mTracks.add(new CaptionTrack(name, currTextStreamId, channel, captionCaptionType,
                    channel == 1 && captionCaptionType == mPreferCCType));
        }
    }

    public boolean checkClosedCaptionInCaptionStreams(int captionType) {
        for (CaptionTrack track : mTracks) {
            if (track.channelId != 0 && track.captionType == captionType) {
                return true;
            }
        }
        return false;
    }

    public void clear() {
        mTracks.clear();
        mContentCaptionType = 0;
    }
}
