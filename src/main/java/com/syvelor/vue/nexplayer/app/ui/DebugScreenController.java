/*
 * Collects player, network, device and version details into one PlaybackStats object and pushes
 * the whole object to the JS debug screen through the bridge's debug handler. Player callbacks
 * keep the object current. Only some updates push right away: network, label, play, a change of
 * speed, statistics, the bitrate and speed lists, and the debug-mode toggle. The other updates
 * wait for the next push, and nothing is sent while debug mode is off. One shared instance is
 * obtained through getInstance.
 */
package com.syvelor.vue.nexplayer.app.ui;

import com.syvelor.vue.nexplayer.app.Player;
import com.syvelor.vue.nexplayer.app.playback.PlaybackItem2;
import com.syvelor.vue.webview.bridge.DebugHandler;
import com.syvelor.vue.webview.bridge.JsBridge;
import com.syvelor.vue.webview.model.PlaybackStats;

import java.util.List;

import org.json.JSONArray;

public class DebugScreenController implements Player.Listener2, DebugHandler.DebugListener {

    public static final String TAG = DebugScreenController.class.getName();
    private static DebugScreenController sInstance;
    /**
     * Gates every push; it starts off, so nothing reaches the JS layer until setDebugMode(true) is
     * called.
     */
    private boolean mDebugMode = false;
    private PlaybackStats debugInfo = null;
    private String version;
    private String label;
    private int dropCount = 0;
    private float fps = 0;
    private String mConnection;
    /**
     * Last play rate sent; starting at 0 means the first heartbeat with a nonzero speed triggers a
     * push.
     */
    private float oldSpeed = 0;

    /**
     * The stats object starts with all four constructor arguments null.
     */
    private DebugScreenController() {
        debugInfo = new PlaybackStats(null, null, null, null);
    }

    /**
     * Created on the first call and then reused. Each call registers it with the current bridge's
     * debug handler, so that setDebugMode reaches it from a bridge made after a restart too.
     */
    public static DebugScreenController getInstance() {
        if (sInstance == null) {
            sInstance = new DebugScreenController();
        }
        //Collect statistics to send to the JS layer
        JsBridge.getInstance().debug.addListener(sInstance);

        return sInstance;
    }

    /**
     * Sends the complete stats object each time, so fields set without a push (device, SDK, player
     * state) go out with the next push.
     */
    private void notifyDebugScreen() {
        if (mDebugMode) {
            JsBridge.getInstance().debug.debugInfo(debugInfo);
        }
    }

    public String getConnection(){
        return mConnection;
    }

    /**
     * subType is dereferenced, so a null subType throws NullPointerException. Example: ("WIFI",
     * "5GHz", ip) gives "WIFI(5GHz)", while a subType of "none" or "unknown" in any case gives
     * plain "WIFI".
     */
    public void setNetwork(String connectionType, String subType, String ipAddress) {
        if (!subType.equalsIgnoreCase("none") && !subType.equalsIgnoreCase("unknown")) {
            mConnection = connectionType + "(" + subType + ")";
            debugInfo.setConnectionType(mConnection);
        } else {
            this.mConnection = connectionType;
            debugInfo.setConnectionType(mConnection);
        }
        debugInfo.setIPAddress(ipAddress);
        notifyDebugScreen();
    }

    /**
     * Stores values without pushing; they appear on the screen with the next push.
     */
    public void setDeviceModel(String modelName, String device, String appServer) {
        debugInfo.setDeviceID(modelName);
        debugInfo.setDeviceType(device);
        debugInfo.setAppServer(appServer);

    }

    public void setVersion(String version, String apkVersion) {
        // Example: ("2.1", "45") gives "2.1(45)"; setLabel builds on this stored value.
        this.version = version + "(" + apkVersion + ")";
        debugInfo.setAPKVersion(this.version);
    }

    /**
     * Appends to a local copy, so this.version keeps no label and repeated calls do not stack:
     * "2.1(45)" with "beta" shows "2.1(45)-beta". A null label shows the plain version; if
     * setVersion was never called, string concatenation yields "null-beta".
     */
    public void setLabel(String label) {
        String version = this.version;
        this.label = label;
        if (this.label != null) {
            version += "-"+ this.label;
        }
        debugInfo.setAPKVersion(version);
        notifyDebugScreen();
    }

    public void setSDKVersions(String sv) {
        debugInfo.setSDKVersions(sv);
    }

    @Override
    public void onEsni() {

    }

    @Override
    public void onTimedMetadata(String type, String metaData, long position) {

    }

    @Override
    public void setDebugMode(boolean enable) {
        // Enabling pushes the current stats at once; disabling makes the notify a no-op.
        mDebugMode = enable;
        notifyDebugScreen();
    }

    // Player data

    @Override
    public void onBuffer(Player player) {
        // The state-only callbacks do not push; the new state is shown with the next push.
        debugInfo.setPlayerState("BUFFERING");
    }

    @Override
    public void onError(Player player, Exception e) {
        debugInfo.setPlayerState("ERROR");
    }

    @Override
    public void onPause(Player player) {
        debugInfo.setPlayerState("PAUSED");
    }

    @Override
    public void onResume(Player player) {
        debugInfo.setPlayerState("PLAYING");
    }

    @Override
    public void onPlay(Player player) {
        debugInfo.setPlayerState("PLAYING");
        if (player.getPlaybackItem() != null) {
            debugInfo.setViewerId(player.getPlaybackItem().viewerId);
            debugInfo.setVideoType(player.getPlaybackItem().videoType);
            debugInfo.setStreamUrl(player.getPlaybackItem().url);

            // A missing trim counts as 0, so startTrim 5000 with no endTrim gives "5000 ,0".
            long trimStart = 0;
            long trimEnd = 0;

            if (player.getPlaybackItem().startTrim != null) {
                trimStart = player.getPlaybackItem().startTrim.duration;
            }
            if (player.getPlaybackItem().endTrim != null) {
                trimEnd = player.getPlaybackItem().endTrim.duration;
            }
            debugInfo.setTrim(trimStart + " ," + trimEnd );
        }

        notifyDebugScreen();
    }

    @Override
    public void onStop(Player player) {
        debugInfo.setPlayerState("STOPPED");
    }

    @Override
    public void onStreamEnded(Player player) {
        debugInfo.setPlayerState("STREAM ENDED");
    }

    @Override
    public void onReady(Player player) {
        debugInfo.setPlayerState("PREPARED");
    }

    @Override
    public void willPlay(Player player) {
        // The drop count restarts for each new playback.
        dropCount = 0;
        debugInfo.setPlayerState("PREPARING");
    }

    @Override
    public void onHeartbeat(PlaybackItem2 item, String playheadDateTime, long duration, long position, float playpackSpeed, long downloadSpeed, long playbackTime){
        // Pushes only when the speed changes, not on every heartbeat.
        if (playpackSpeed != oldSpeed) {
            oldSpeed = playpackSpeed;
            debugInfo.setCurrentPlayRate(playpackSpeed);
            notifyDebugScreen();
        }
    }

    @Override
    public void onStatisticListener(
            int downloaderSpeed,
            int bitRate,
            int frameRate,
            int framePeriod,
            int droppedFrames,
            int bufferLength,
            int bufferTime,
            int bufferingTime,
            int timeToLoad,
            int timeToStart
            ) {
        // Integer division truncates: 2499999 becomes 2499.
        debugInfo.setDownlaodSpeed(downloaderSpeed/1000);
        debugInfo.setBitRate(bitRate);
        // Example: 30, 29, 2 gives "30 Avg FPS 29 (2 dropped)".
        debugInfo.setFrameRate(String.format("%d Avg FPS %d (%d dropped)", frameRate, framePeriod, droppedFrames));
        debugInfo.setBufferLength(String.format("%d ms", bufferLength));
        debugInfo.setBufferTime(String.format("%d ms", bufferTime));
        debugInfo.setBufferingTime(String.format("%d ms", bufferingTime));
        debugInfo.setTimeToLoad(String.format("%d ms", timeToLoad));
        debugInfo.setTimeToStart(String.format("%d ms", timeToStart));

        notifyDebugScreen();
    }

    @Override
    public void onAvailableBitrates(List<Integer> availableBitrates){
        // The org.json collection constructor copies the list's values into a JSON array for the
        // bridge.
        JSONArray jsonArray = new JSONArray(availableBitrates);
        debugInfo.setAvailabeBitrates(jsonArray);
        notifyDebugScreen();
    }

    @Override
    public void onAvailablePlaybackSpeeds(List<Float> availablePlaybackSpeeds){
        JSONArray jsonArray = new JSONArray(availablePlaybackSpeeds);
        debugInfo.setAvailabePlayRates(jsonArray);
        notifyDebugScreen();
    }
}
