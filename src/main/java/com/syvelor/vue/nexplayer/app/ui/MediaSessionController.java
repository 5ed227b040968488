/*
 * Mirrors playback onto an Android MediaSession. Player callbacks record a PlaybackState constant
 * in mState, and each heartbeat publishes that state with the current position and speed. Program
 * info arriving from the bridge's telemetry handler supplies the title and artwork metadata.
 * Nothing is published until setMediaSession supplies a session. The constructor registers with
 * the telemetry handler and destroy unregisters, so each instance needs a matching destroy call.
 */
package com.syvelor.vue.nexplayer.app.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadata;
import android.media.session.MediaSession;
import android.media.session.PlaybackState;
import android.os.AsyncTask;

import com.syvelor.vue.core.model.ProgramMetadata;
import com.syvelor.vue.core.util.Logger2;
import com.syvelor.vue.core.util.SafeJson;
import com.syvelor.vue.nexplayer.app.Player;
import com.syvelor.vue.nexplayer.app.playback.PlaybackItem2;
import com.syvelor.vue.webview.bridge.JsBridge;
import com.syvelor.vue.webview.bridge.ProgramInfoHandler;

import java.io.InputStream;
import java.net.URL;
import java.util.List;

import org.json.JSONObject;

public class MediaSessionController implements Player.Listener2, ProgramInfoHandler.ProgramInfoListener {

    public static final String TAG = MediaSessionController.class.getName();

    /**
     * Reused across updates, so keys set earlier (art, title) stay until overwritten; destroy sets
     * it to null.
     */
    private MediaMetadata.Builder metadataBuilder;

    private Context context;

    private ProgramMetadata programInfo;

    private MediaSession mSession;
    /**
     * Only recorded here; it reaches the session on the next heartbeat.
     */
    int mState = PlaybackState.STATE_NONE;

    private String mAppName;


    public MediaSessionController(Context context, String appName) {
        this.context = context;
        mAppName = appName;
        this.metadataBuilder = new MediaMetadata.Builder();
        //Register for program info updates
        JsBridge.getInstance().telemetry.addListener(this);
    }
    public void setMediaSession(MediaSession session){
        mSession = session;
    }


    public void destroy() {
        this.metadataBuilder = null;
        //Stop listening for program info updates
        JsBridge.getInstance().telemetry.removeListener(this);
    }

    /**
     * Reapplies the stored program metadata and reactivates the session when the activity returns.
     */
    public void onActivityResume() {
        if (mSession != null) {
            setPlayNowCardMetadata();
            onActivateSession(true);
        }
    }

    public void onActivateSession(boolean activate) {
        if (mSession != null)
            mSession.setActive(activate);
    }

    /**
     * Art comes from the launcher icon when there is no thumbnail; otherwise a background download
     * replaces it later. The metadata set here carries whatever art the builder already held, and
     * the download republishes with the new image. The title falls back from show title to series
     * name, then channel name, then the app name.
     */
    private void setPlayNowCardMetadata() {
        if (programInfo != null && mSession != null) {
            String imageUrl = programInfo.getThumbnailUrl();
            if (imageUrl == null) {
                Bitmap bmp = BitmapFactory.decodeResource(this.context.getResources(), com.syvelor.vue.atv.R.drawable.ic_launcher);
                metadataBuilder.putBitmap(MediaMetadata.METADATA_KEY_ART, bmp);
            } else {
                // The task writes into this same builder, so its later build also includes the
                // title set below.
                new ArtworkLoadTask(this.metadataBuilder).execute(imageUrl);
            }
            if (!SafeJson.isNullOrEmptyOrContentIsNull(programInfo.getShowTitle())) {
                metadataBuilder.putString(MediaMetadata.METADATA_KEY_TITLE, programInfo.getShowTitle());
            } else if (!SafeJson.isNullOrEmptyOrContentIsNull(programInfo.getSeriesName())) {
                metadataBuilder.putString(MediaMetadata.METADATA_KEY_TITLE, programInfo.getSeriesName());
            } else if (!SafeJson.isNullOrEmptyOrContentIsNull(programInfo.getChannelName())) {
                metadataBuilder.putString(MediaMetadata.METADATA_KEY_TITLE, programInfo.getChannelName());
            } else {
                metadataBuilder.putString(MediaMetadata.METADATA_KEY_TITLE, mAppName);
            }
            MediaMetadata data = metadataBuilder.build();
            mSession.setMetadata(data);
        }
    }

    @Override
    public void programInfo(ProgramMetadata metadata, JSONObject data) {
        // With no session yet, the info is only stored and is applied by onActivityResume.
        programInfo = metadata;
        setPlayNowCardMetadata();
    }

    @Override
    public void onEsni() {

    }

    @Override
    public void onStatisticListener(int downloaderSpeed, int bitRate, int frameRate, int framePeriod, int droppedFrames,
                                    int bufferLength, int bufferTime, int bufferingTime, int timeToLoad, int timeToStart) {

    }

    @Override
    public void onTimedMetadata(String type, String metaData, long position) {

    }

    @Override
    public void onAvailableBitrates(List<Integer> bitrates) {

    }

    @Override
    public void onAvailablePlaybackSpeeds(List<Float> speeds) {

    }

    /**
     * Downloads one image URL off the main thread and, on completion, puts it in the shared
     * builder and republishes the metadata.
     */
    private class ArtworkLoadTask extends AsyncTask<String, Void, Bitmap> {

        MediaMetadata.Builder mBuilder = null;

        public ArtworkLoadTask(MediaMetadata.Builder builder) {
            mBuilder = builder;
        }

        @Override
        protected Bitmap doInBackground(String... params) {
            String imgUrl = params[0];
            Bitmap source = null;
            try {
                // try-with-resources closes the stream; any failure is logged and a null bitmap is
                // returned.
                try (InputStream in = new URL(imgUrl).openStream()) {
                    source = BitmapFactory.decodeStream(in);
                }
            } catch (Exception e) {
                Logger2.e(TAG, e.getMessage());
                e.printStackTrace();
            }
            return source;
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            // Runs on the main thread; a null bitmap from a failed load is still put into the
            // builder.
            if (mBuilder != null && mSession != null) {
                mBuilder.putBitmap(MediaMetadata.METADATA_KEY_ART, bitmap);
                mSession.setMetadata(mBuilder.build());
            }
        }
    }

    /**
     * The same fixed set of transport actions is advertised with every state update.
     */
    private long getAvailableActions() {

        long actions =
                PlaybackState.ACTION_PLAY |
                        PlaybackState.ACTION_PAUSE |
                        PlaybackState.ACTION_PLAY_PAUSE |
                        PlaybackState.ACTION_SEEK_TO |
                        PlaybackState.ACTION_SKIP_TO_NEXT |
                        PlaybackState.ACTION_SKIP_TO_PREVIOUS |
                        PlaybackState.ACTION_REWIND |
                        PlaybackState.ACTION_FAST_FORWARD;

        return actions;
    }

    @Override
    public void onError(Player player, Exception e) {
        mState = PlaybackState.STATE_ERROR;
    }

    @Override
    public void onPause(Player player) {
        mState = PlaybackState.STATE_PAUSED;
    }

    @Override
    public void onResume(Player player) {
        mState = PlaybackState.STATE_PLAYING;
    }

    @Override
    public void onPlay(Player player) {
        mState = PlaybackState.STATE_PLAYING;
        // Playing activates the session and stopping deactivates it.
        onActivateSession(true);
    }

    @Override
    public void onStop(Player player) {
        mState = PlaybackState.STATE_STOPPED;
        onActivateSession(false);
    }

    @Override
    public void onReady(Player player) {

    }

    @Override
    public void willPlay(Player player) {

    }

    @Override
    public void onStreamEnded(Player player) {

    }

    @Override
    public void onHeartbeat(PlaybackItem2 item, String playheadDateTime, long duration, long position, float playpackSpeed, long downloadSpeed, long playbackTime) {

        // The only place a PlaybackState is built, so a state change appears here with the
        // heartbeat's position and speed.
        if (mSession != null) {
            PlaybackState.Builder builder = new PlaybackState.Builder()
                    .setActions(getAvailableActions());
            builder.setState(mState, position, playpackSpeed);
            mSession.setPlaybackState(builder.build());
        }
    }

    @Override
    public void onBuffer(Player player) {
        mState = PlaybackState.STATE_BUFFERING;
    }

}
