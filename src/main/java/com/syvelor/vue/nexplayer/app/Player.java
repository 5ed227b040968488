package com.syvelor.vue.nexplayer.app;

import com.syvelor.vue.nexplayer.app.playback.PlaybackItem2;

import java.util.List;

/**
 * A player that plays one PlaybackItem2 at a time and tells its listeners about the session.
 */
public interface Player {

    PlaybackItem2 getPlaybackItem();

    interface Listener2 {
        void willPlay(Player player);

        void onReady(Player player);

        void onPlay(Player player);

        void onPause(Player player);

        void onResume(Player player);

        void onStop(Player player);

        void onBuffer(Player player);

        void onStreamEnded(Player player);

        void onError(Player player, Exception e);

        void onEsni();

        /**
         * playheadDateTime is "yyyy-MM-dd HH:mm:ss"; duration, progress and playbackTime are in ms.
         */
        void onHeartbeat(PlaybackItem2 item, String playheadDateTime, long duration, long progress, float speed,
                         long downloadSpeed, long playbackTime);

        void onTimedMetadata(String id, String value, long timecode);

        void onAvailableBitrates(List<Integer> bitrates);

        void onAvailablePlaybackSpeeds(List<Float> speeds);

        void onStatisticListener(int downloadSpeed, int bitrate, int fps, int framePeriod, int droppedFrames,
                                 int bufferLength, int maxBufferDuration, int bufferingTime, int timeToLoad, int timeToStart);
    }
}
