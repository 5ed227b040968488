package com.syvelor.vue.webview;

import android.media.MediaPlayer;
import android.net.Uri;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.VideoView;

import com.syvelor.vue.webview.bridge.PreviewPlayerHandler;

/**
 * The page's preview player: a video in the rectangle the page gives, under the page and above the
 * main video, muted unless the page asks for audio. deactivate hides it, which frees its decoder;
 * activate shows it again, and it reopens the same stream.
 */
public class PreviewPlayer implements PreviewPlayerHandler.PreviewPlayerListener {
    private final VideoView mVideo;
    private boolean mAudio;
    private boolean mPlaying;

    public PreviewPlayer(FrameLayout container) {
        mVideo = new VideoView(container.getContext());
        mVideo.setZOrderMediaOverlay(true);
        mVideo.setVisibility(View.GONE);
        mVideo.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer player) {
                final float volume = mAudio ? 1f : 0f;
                player.setVolume(volume, volume);
            }
        });
        container.addView(mVideo, 0);
    }

    @Override
    public void playUrl(String liveStreamUrl, String reqPayload, Integer left, Integer top, Integer width, Integer height, Boolean audio) {
        mAudio = audio;
        final FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(width, height);
        params.leftMargin = left;
        params.topMargin = top;
        mVideo.setLayoutParams(params);
        mVideo.setVideoURI(Uri.parse(liveStreamUrl));
        mVideo.setVisibility(View.VISIBLE);
        mVideo.start();
        mPlaying = true;
    }

    @Override
    public void pause() {
        mVideo.pause();
        mPlaying = false;
    }

    @Override
    public void resume() {
        mVideo.start();
        mPlaying = true;
    }

    @Override
    public void stop() {
        mVideo.stopPlayback();
        mVideo.setVisibility(View.GONE);
        mPlaying = false;
    }

    @Override
    public void activate() {
        mVideo.setVisibility(View.VISIBLE);
        if (mPlaying) {
            mVideo.start();
        }
    }

    @Override
    public void deactivate() {
        mVideo.setVisibility(View.GONE);
    }
}
