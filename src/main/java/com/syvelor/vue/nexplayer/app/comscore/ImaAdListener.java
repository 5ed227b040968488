/*
 * Callback contract for ad playback built on the IMA SDK types: implementers receive stream and
 * pod identifiers, break and ad period boundaries, each ad's start with its metadata and later
 * state changes, and readiness or failure of a playback item.
 */
package com.syvelor.vue.nexplayer.app.comscore;

import com.google.ads.interactivemedia.v3.api.Ad;
import com.google.ads.interactivemedia.v3.api.AdEvent;
import com.syvelor.vue.nexplayer.app.playback.PlaybackItem2;

public interface ImaAdListener {

    void ImaAdPods(String adPods);

    void ImaStreamId(String streamId);

    void ImaAdBreakStarted();

    void ImaAdBreakEnded();

    void ImaAdStarted(String contentType, int totalAdLength, int bytes,
                      int uniqueId,
                      String publisherId, String mediaId, Ad ad, AdEvent.AdEventType adEventType);

    void ImaOnAdCompleted();

    void ImaOnAdPaused();

    void ImaOnAdResumed();

    void ImaOnAdSkipped();

    void ImaOnAdPeriodStarted();

    void ImaOnAdPeriodEnded();

    /**
     * Both playback item callbacks pass the item itself, so an implementer can tell which one
     * failed or became ready.
     */
    void onImaPlaybackItemError(PlaybackItem2 playbackItem2);

    void onImaPlaybackItemReady(PlaybackItem2 playbackItem2);


}
