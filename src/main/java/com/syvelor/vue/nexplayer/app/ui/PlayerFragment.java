package com.syvelor.vue.nexplayer.app.ui;

import android.content.Context;
import android.media.AudioManager;
import android.media.session.MediaSession;
import android.os.Bundle;
import android.os.PowerManager;
import com.syvelor.vue.core.util.Logger2;

/**
 * An extension of Nex Player fragment.
 */
public class PlayerFragment extends PlayerFragment2 {
    public static final String TAG = "Nex_" + PlayerFragment2.class.getName();
    private MediaSessionController mPlayingnowCard;
    private boolean isPlaybackInBackground = false;

    public PlayerFragment() {
        // An empty arguments bundle is set here so getArguments() in onActivityCreated, which
        // reads "appName", never returns null.
        setArguments(new Bundle());
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The controller is created only on Lollipop and later; every other use checks
        // mPlayingnowCard for null, so older versions skip media session updates.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            // Create the playing now card handler that keeps the media session updated
            mPlayingnowCard = new MediaSessionController(getActivity().getApplicationContext(), getArguments().getString("appName"));

            //Add listener to update media session on state change
            getPlayer().addListener(mPlayingnowCard);
        }

    }

    @Override
    public void onResume() {
        Logger2.info(TAG, "onResume()");
        super.onResume();

        // The flag is set only when onPause was allowed to keep playing behind with the screen on;
        // it is cleared here so the next pause decides again.
        if (!isPlaybackInBackground) {
            requestAudioFocus(AudioManager.AUDIOFOCUS_GAIN);
            updateTelemetrySession();
            if (getPlayer().getPlaybackItem() != null && mPlayingnowCard != null) {
                mPlayingnowCard.onActivityResume();
            }
        } else {
            Logger2.info(TAG, "onResume Playback in background");
            isPlaybackInBackground = false;
            //Resume the updates from media session
            if (mPlayingnowCard != null) {
                mPlayingnowCard.onActivityResume();
            }


            //Re-Enable comscore
            if (isComscoreEnable && (mComScore != null)) {
                mComScore.start(true);
            }
        }

    }

    @Override
    public void onPause() {
        Logger2.info(TAG, "onPause()");
        super.onPause();
        //If playback in background tell the system we want to continue playing
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {

            // This asks to keep playing behind other activities; if refused, playback is handled
            // as if the visible-behind grant were cancelled.
            if (!getActivity().requestVisibleBehind(true)) {
                //Playing behind other activities was not granted
                onVisibleBehindCanceled();

            } else {
                Logger2.info(TAG, "onPause() Playing in background");
                //If the screen is off stop comScore tracking
                PowerManager powerManager = (PowerManager) getActivity().getSystemService(Context.POWER_SERVICE);
                // With the screen off, comScore stops and the background flag stays unset, so the
                // next onResume takes the foreground path.
                if (!powerManager.isInteractive()) {
                    if (isComscoreEnable && (mComScore != null)) {
                        mComScore.stop();
                    }

                } else {
                    isPlaybackInBackground = true;
                }
            }
        } else {
            onVisibleBehindCanceled();
        }

    }

    @Override
    public void onStop() {
        super.onStop();
        if (mPlayingnowCard != null) {
            mPlayingnowCard.onActivateSession(false);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mPlayingnowCard != null) {
            mPlayingnowCard.destroy();
        }
        // Cleared after destroy so the null checks in later callbacks skip the released
        // controller.
        mPlayingnowCard = null;

    }

    @Override
    public void setGoogleMediaSessionHandler(final MediaSession mediaSession) {
        //Pass media session to Playing Now background card handler
        if (mPlayingnowCard != null) {
            mPlayingnowCard.setMediaSession(mediaSession);
        }
    }


    @Override
    public long GoogleMediaOnSeekTo(long pos) {
        long mDvrTime = 0;

        if (getPlayer() != null && getPlayer().getPlaybackItem() != null && getPlayer().getPlaybackItem().startTrim != null) {
            mDvrTime = getPlayer().getPlaybackItem().startTrim.duration;
        }
        // pos is in ms from the seekable range's start, as the session publishes the heartbeat's
        // untrimmed playhead; the engine's position is counted the same way, so the start trim
        // cancels out. The page seeks by whole seconds.
        long[] range = getPlayer().getPlayer().getSeekableRangeInfo();
        long position = getPlayer().getPlayer().getCurrentPosition() - (range != null ? range[2] : 0);
        return (pos - position) / 1000;

    }

}
