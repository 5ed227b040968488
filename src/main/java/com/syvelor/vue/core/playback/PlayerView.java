/*
 * Contract between a playback view and its host. It covers requests to open a ContentDescriptor or
 * to stop, the forwarding of activity and fragment events, listener registration, MediaSession
 * hookup, seek and resize commands, and playback-state queries.
 */
package com.syvelor.vue.core.playback;

import android.media.session.MediaSession;
import android.os.Bundle;
import android.view.View;

import com.syvelor.vue.core.model.ContentDescriptor;

public interface PlayerView {

    public void onOpenReq(ContentDescriptor streamInstance);
    public void onStopReq(boolean clearOpenData);
    public void onVisibleBehindCanceled();
    public void onUserLeaveHint();
    public void onFragmentSaveInstanceState(Bundle saveStateBundle);
    public void onFragmentRestoreInstanceState(Bundle savedInstanceState);
    public void onSleep();
    public void addEventListener(PlayerListener listener);
    public void removeEventListener(PlayerListener listener);
    public void setGoogleMediaSessionHandler(MediaSession mediaSessionHandler);

    public long GoogleMediaOnSeekTo(long pos);
    public void resizeMainVideo(int dialogAction, int margin, int margin2, int resolution, int resolution2);

    public Bundle getArguments();
    public boolean isPlaying();
    public boolean isPaused();
    public View getView();

    /**
     * Listeners added through addEventListener; onResizeMainVideo carries a keepAspectRatio flag
     * that resizeMainVideo's parameters lack.
     */
    interface PlayerListener {
        void onFirstPlayback();
        void onResizeMainVideo(final int dialogAction, final int marginRight, final int marginTop, final int resW, final int resH, final boolean keepAspectRatio);
    }
}
