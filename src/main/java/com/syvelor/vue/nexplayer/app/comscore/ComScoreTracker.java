/*
 * Turns player, IMA and ad-slot callbacks into comScore streaming events on one StreamingAnalytics
 * object. willPlay resets the per-item state and opens a playback session, and onPlay then labels
 * content from the item's comscoreData. Ads are measured from IMA start and end callbacks, or by
 * matching heartbeat progress against stored ad slots. Each switch ends the current measurement
 * before setting new metadata and calling notifyPlay. mInAd tells later play and break-end
 * callbacks which kind of segment is running.
 */
package com.syvelor.vue.nexplayer.app.comscore;

import android.content.Context;

import com.comscore.Analytics;
import com.comscore.streaming.StreamingAnalytics;
import com.google.ads.interactivemedia.v3.api.Ad;
import com.google.ads.interactivemedia.v3.api.AdEvent;
import com.syvelor.vue.core.model.ads.AdSlot;
import com.syvelor.vue.nexplayer.app.Player;
import com.syvelor.vue.nexplayer.app.playback.PlaybackItem2;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * comScore streaming measurement of the player's content and ads. Content is labelled from the
 * item's comscoreData; ads come from IMA events or, for FreeWheel streams, from the ad slots the
 * playhead enters.
 */
public class ComScoreTracker implements Player.Listener2, ImaAdListener, AdSessionListener.AdSlotListener {
    /**
     * Lives as long as the tracker; each willPlay opens a new session on this same object.
     */
    private final StreamingAnalytics mStreaming = new StreamingAnalytics();
    /**
     * onAdSlots appends to it, and only willPlay and destroy clear it, so slots from several calls
     * build up for one item.
     */
    private final List<AdSlot> mAdSlots = new ArrayList<>();
    private PlaybackItem2 mItem;
    /**
     * Compared by reference in onHeartbeat, so a change is seen only when a different slot object
     * holds the playhead.
     */
    private AdSlot mCurrentSlot;
    private boolean mInAd = false;

    public ComScoreTracker(Context context) {
        Analytics.start(context);
    }

    /**
     * Playback is measured in the foreground, or in the background when resuming it there.
     */
    public void start(boolean resume) {
        Analytics.notifyUxActive();
    }

    public void stop() {
        Analytics.notifyUxInactive();
    }

    public void destroy() {
        // Ends any running measurement; mCurrentSlot and mInAd stay as they are until the next
        // willPlay resets them.
        mStreaming.notifyEnd();
        mAdSlots.clear();
        mItem = null;
    }

    private Map<String, String> contentLabels() {
        Map<String, String> labels = new HashMap<>();
        if (mItem != null && mItem.mComscoreData != null) {
            Iterator<String> keys = mItem.mComscoreData.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                labels.put(key, mItem.mComscoreData.optString(key));
            }
        }
        // Written after the copied labels, so it replaces any ns_st_ad key from comscoreData.
        labels.put("ns_st_ad", "0");
        return labels;
    }

    private static Map<String, String> adLabels(String id, long durationMs) {
        Map<String, String> labels = new HashMap<>();
        labels.put("ns_st_ad", "1");
        labels.put("ns_st_ami", id);
        // In milliseconds: a 30-second slot gives "30000".
        labels.put("ns_st_cl", String.valueOf(durationMs));
        return labels;
    }

    private void playContent() {
        mInAd = false;
        mStreaming.setMetadata(contentLabels());
        mStreaming.notifyPlay();
    }

    private void playAd(String id, long durationMs) {
        mInAd = true;
        mStreaming.setMetadata(adLabels(id, durationMs));
        mStreaming.notifyPlay();
    }

    @Override
    public void willPlay(Player player) {
        mItem = player.getPlaybackItem();
        mAdSlots.clear();
        mCurrentSlot = null;
        mInAd = false;
        // State is reset before the session opens, so slots or ad state from the previous item
        // cannot carry into it.
        mStreaming.createPlaybackSession();
    }

    @Override
    public void onReady(Player player) {
    }

    @Override
    public void onPlay(Player player) {
        // Inside an ad only play is signalled, which keeps the ad metadata; otherwise the content
        // labels are set again before play.
        if (mInAd) {
            mStreaming.notifyPlay();
        } else {
            playContent();
        }
    }

    @Override
    public void onPause(Player player) {
        mStreaming.notifyPause();
    }

    @Override
    public void onResume(Player player) {
        mStreaming.notifyPlay();
    }

    @Override
    public void onStop(Player player) {
        mStreaming.notifyEnd();
    }

    @Override
    public void onBuffer(Player player) {
        mStreaming.notifyBufferStart();
    }

    @Override
    public void onStreamEnded(Player player) {
        mStreaming.notifyEnd();
    }

    @Override
    public void onError(Player player, Exception e) {
        mStreaming.notifyEnd();
    }

    @Override
    public void onEsni() {
    }

    /**
     * Switches between content and the FreeWheel ad slot that holds the playhead, if any.
     */
    @Override
    public void onHeartbeat(PlaybackItem2 item, String playheadDateTime, long duration, long progress, float speed,
                            long downloadSpeed, long playbackTime) {
        // Progress 95500 ms gives second 95. A slot at 90 lasting 30 covers seconds 90 to 119, so
        // it matches until progress reaches 120000. When slots overlap, the last matching one in
        // the list wins.
        long second = progress / 1000;
        AdSlot slot = null;
        for (AdSlot candidate : mAdSlots) {
            try {
                long start = Long.parseLong(candidate.effectiveTimePosition);
                if (start <= second && second < start + Long.parseLong(candidate.effectiveDuration)) {
                    slot = candidate;
                }
            } catch (NumberFormatException e) {
                // a slot without numeric timing is not tracked
            }
        }
        if (slot != mCurrentSlot) {
            mCurrentSlot = slot;
            // The old segment ends before the new metadata is set. Nothing is sent while the
            // playhead stays in the same slot or stays outside all slots.
            mStreaming.notifyEnd();
            if (slot != null) {
                // This parse cannot fail, because a slot is chosen only after its duration parsed
                // in the loop.
                playAd(slot.customId, Long.parseLong(slot.effectiveDuration) * 1000);
            } else {
                playContent();
            }
        }
    }

    @Override
    public void onTimedMetadata(String id, String value, long timecode) {
    }

    @Override
    public void onAvailableBitrates(List<Integer> bitrates) {
    }

    @Override
    public void onAvailablePlaybackSpeeds(List<Float> speeds) {
    }

    @Override
    public void onStatisticListener(int downloadSpeed, int bitrate, int fps, int framePeriod, int droppedFrames,
                                    int bufferLength, int maxBufferDuration, int bufferingTime, int timeToLoad, int timeToStart) {
    }

    @Override
    public void onAdSlots(List<AdSlot> adSlots, boolean isLive) {
        if (adSlots != null) {
            mAdSlots.addAll(adSlots);
        }
    }

    @Override
    public void ImaAdPods(String adPods) {
    }

    @Override
    public void ImaStreamId(String streamId) {
    }

    @Override
    public void ImaAdBreakStarted() {
    }

    @Override
    public void ImaAdBreakEnded() {
        // Nothing is sent when no ad was being measured, so a break end with no ad start leaves
        // content measurement alone.
        if (mInAd) {
            mStreaming.notifyEnd();
            playContent();
        }
    }

    /**
     * IMA passes the ad's duration in seconds second and its creative id fifth.
     */
    @Override
    public void ImaAdStarted(String contentType, int durationSec, int adPosition, int totalAds, String creativeId,
                             String title, Ad ad, AdEvent.AdEventType adEventType) {
        mStreaming.notifyEnd();
        // The 1000L keeps the multiply in long arithmetic; 15 seconds gives 15000.
        playAd(creativeId, durationSec * 1000L);
    }

    @Override
    public void ImaOnAdCompleted() {
        // Ending the ad leaves mInAd true, so content labels come back only through
        // ImaAdBreakEnded or a slot change in onHeartbeat.
        mStreaming.notifyEnd();
    }

    @Override
    public void ImaOnAdPaused() {
        mStreaming.notifyPause();
    }

    @Override
    public void ImaOnAdResumed() {
        mStreaming.notifyPlay();
    }

    @Override
    public void ImaOnAdSkipped() {
        mStreaming.notifyEnd();
    }

    @Override
    public void ImaOnAdPeriodStarted() {
    }

    @Override
    public void ImaOnAdPeriodEnded() {
    }

    @Override
    public void onImaPlaybackItemError(PlaybackItem2 playbackItem2) {
    }

    @Override
    public void onImaPlaybackItemReady(PlaybackItem2 playbackItem2) {
    }
}
