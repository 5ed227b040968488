/*
 * Connects the web-view player's PlayerListener to the cast receiver: play, pause, resume and
 * seekBy are forwarded to ReceiverMsgManager, and every other callback has an empty body. Volume,
 * rate, bitrate, configuration, caption, stop and absolute-seek requests therefore have no effect
 * while casting.
 */
package com.syvelor.vue.recast;

import com.syvelor.vue.webview.bridge.VideoPlayerBridge.ClosedCaptions;
import com.syvelor.vue.webview.bridge.VideoPlayerBridge.PlayRequest;
import com.syvelor.vue.webview.bridge.VideoPlayerBridge.PlayerListener;

final class VideoPlayerListener implements PlayerListener {
    @Override
    public void play(PlayRequest request) {
        // Passes the request fields through unchanged; a null offset lets ReceiverMsgManager skip
        // resending an airing the receiver already plays.
        ReceiverMsgManager.play(
            request.url,
            request.program,
            request.offset,
            request.videoType,
            request.daiMethod,
            request.isStartOverMode,
            request.hashedProfile);
    }
    
    @Override
    public void upNext(PlayRequest request) { }
    
    @Override
    public void resizeVideo(int width, int height, int x, int y, int zIndex, boolean fullscreen) { }
    
    @Override
    public void pause() {
        ReceiverMsgManager.pause();
    }
    
    @Override
    public void resume() {
        ReceiverMsgManager.resume();
    }
    
    @Override
    public void stop() { }

    @Override
    public void seekBy(int seconds) {
        ReceiverMsgManager.seekBy(seconds);
    }
    
    @Override
    public void seekToBeginning() { }

    @Override
    public void seekToEnd() { }
    
    @Override
    public void setVolume(int volume) { }
    
    @Override
    public void setPlayRate(float rate) { }
    
    @Override
    public void setMaxBitrate(int bitrate) { }
    
    @Override
    public void setPlayerConfiguration(boolean discontinuityCheck, boolean fps60, boolean aggressiveBitrate, int initialBitrate, int maximumBitrate, boolean enableNielsen, String versionLabel, boolean nativeCrashlytics) { }
    
    @Override
    public void setPlayerConfiguration2(boolean discontinuityCheck, boolean fps60, boolean aggressiveBitrate, int initialBitrate, int maximumBitrate) { }
    
    /**
     * Captions reach the receiver instead through ReceiverMsgManager.setClosedCaption, which play
     * calls after each successful play using CastModule.isClosedCaptionOn.
     */
    @Override
    public void setClosedCaptions(ClosedCaptions settings) { }
    
    @Override
    public void preparing() {}
    
    @Override
    public void extended() {}
}
