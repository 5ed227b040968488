/*
 * Checks whether content has an I-frame track whose bandwidth lies in a configured range, and
 * reports fast play as possible only then. It returns false for null content or when the current
 * video stream ID is -2. Otherwise every track of every stream is scanned.
 */
package com.syvelor.vue.nexplayer.app.util;

import com.nexstreaming.nexplayerengine.NexContentInformation;

public class FastPlayUtils {


    public static boolean isFastPlayPossible(NexContentInformation contentInfo, int minBitrate, int maxBitrate) {
        boolean result = false;

        if (contentInfo != null) {
            if (contentInfo.mCurrVideoStreamID != -2) {
                for (int streaCnt = 0; streaCnt < contentInfo.mStreamNum; streaCnt++) {
                    for (int trackCnt = 0; trackCnt < contentInfo.mArrStreamInformation[streaCnt].mTrackCount; trackCnt++) {
                        if (checkValidBandWidthForFastPlay(contentInfo.mArrStreamInformation[streaCnt].mArrTrackInformation[trackCnt].mBandWidth, minBitrate, maxBitrate)) {
                            if (contentInfo.mArrStreamInformation[streaCnt].mArrTrackInformation[trackCnt].mIFrameTrack) {
                                result = true;
                                // This break leaves only the track loop; the stream loop keeps
                                // running, but result stays true.
                                break;
                            }
                        }
                    }
                }
            }
        }

        return result;
    }

    /**
     * The bounds are scaled by 1000 and are exclusive. With min 500 and max 3000, a track must be
     * above 500000 and below 3000000. Both zero disables the check; a max of 0 with a nonzero min
     * never passes.
     */
    private static boolean checkValidBandWidthForFastPlay(int bitrate, int bitrateMin, int bitrateMax) {
        // If bitrate min & bitrate max is not set, ignore bitrate check
        if (bitrateMin == 0 && bitrateMax == 0) {
            return true;
        } else if (bitrate > bitrateMin * 1000 && bitrate < bitrateMax * 1000) {
            return true;
        } else {
            return false;
        }
    }

}
