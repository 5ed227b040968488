/*
 * Hosts the video player as a fragment and connects it to the web app's JsBridge video-player API,
 * the ad SDK wrappers and the tracking helpers. onCreateView builds the BridgedPlayer and an
 * OrientationSensor. onActivityCreated then reads the fragment arguments, registers with the
 * bridge, and wires each enabled tracker and ad wrapper as a listener of the player, so it must
 * run after onCreateView. Bridge play and stop requests drive the keep-screen-on flag and audio
 * focus. Configuration and orientation changes resize and centre the player view for a 16:9
 * picture. onDestroy unhooks and destroys everything in reverse.
 */
package com.syvelor.vue.nexplayer.app.ui;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Point;
import android.media.AudioManager;
import android.media.session.MediaSession;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.DisplayCutout;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import com.comscore.Analytics;
import com.syvelor.vue.OrientationSensor;
import com.syvelor.vue.core.app.Pausable;
import com.syvelor.vue.core.app.PlaybackData;
import com.syvelor.vue.core.model.ContentDescriptor;
import com.syvelor.vue.core.playback.PlayerView;
import com.syvelor.vue.core.util.Logger2;
import com.syvelor.vue.atv.R;
import com.syvelor.vue.nexplayer.app.BridgedPlayer;
import com.syvelor.vue.nexplayer.app.NexPlaybackController;
import com.syvelor.vue.nexplayer.app.comscore.ComScoreTracker;
import com.syvelor.vue.nexplayer.app.comscore.ConvivaSessionManager;
import com.syvelor.vue.nexplayer.app.comscore.FreeWheelAds;
import com.syvelor.vue.nexplayer.app.comscore.ImaAdsWrapper;
import com.syvelor.vue.nexplayer.app.comscore.NielsenHelper;
import com.syvelor.vue.nexplayer.app.playback.PlayerEnvironment;
import com.syvelor.vue.webview.bridge.JsBridge;
import com.syvelor.vue.webview.bridge.VideoPlayerBridge;
import com.draratro.sie.ads.AdLoader;

import java.util.ArrayList;

/**
 * Serves several roles for one object: orientation listener, PlayerView for the host, Pausable,
 * and both listener and playback-info provider for the bridge's videoPlayer API.
 */
public class PlayerFragment2 extends Fragment implements OrientationSensor.OrientationListener, PlayerView,Pausable, VideoPlayerBridge.PlayerListener, VideoPlayerBridge.PlaybackInfoProvider
{
    public static final String TAG = "Nex_" + PlayerFragment.class.getName();
    private NexPlaybackController mPlayer;

    private OrientationSensor accelerometerListener;

    /**
     * Stays null until the OrientationSensor first reports; while null, no cutout offset is
     * applied to the landscape margin.
     */
    private Boolean isUpsideDown;
    private PlayerEnvironment mEnvironment;
    private String buildFlavor;
    private View mPlayerView;
    private  DisplayCutout cutout = null;
    /**
     * Largest safe insets seen so far; Math.max means they only grow and are kept across later
     * layout passes.
     */
    private  int cutOutTop = 0;
    private  int cutOutBottom = 0;

    public ComScoreTracker mComScore;
    private ConvivaSessionManager mConviva;
    private FreeWheelAds mFreeWheel;
    private NielsenHelper mNielsen;
    private AdLoader mAmazonAds;
    private ImaAdsWrapper mIma;

    private boolean isConvivaEnable;
    private boolean isFreeWheelEnable;
    public boolean isComscoreEnable;
    private boolean isNielsenEnable;

    private String nielsenAppName;
    private String nielsenAppId;
    private String chromecastDeviceId;
    /**
     * When true the keep-screen-on flag is held only between bridge play and stop calls; when
     * false it is held for the whole fragment life.
     */
    private boolean bAllowNoVideoStreamingScreensaver = false;
    private String build_flavor;
    /**
     * Host-side listeners added through addEventListener; told about the first playback and about
     * resizeVideo requests.
     */
    private final ArrayList<PlayerView.PlayerListener> eventListeners = new ArrayList<>();
    /**
     * One shared instance: play(PlaybackData) fills it and getPlaybackInfo hands the same object
     * to the bridge.
     */
    private final VideoPlayerBridge.PlaybackInfo playbackInfo = new VideoPlayerBridge.PlaybackInfo();
    /**
     * Reset to true in onActivityCreated so onFirstPlayback fires once per created fragment.
     */
    private boolean firstPlayback;
    private boolean DISALLOW_FULLSCREEN = false;

    public NexPlaybackController getPlayer() { return mPlayer; }

    /**
     * Runs after onCreateView, so mPlayer and mPlayerView already exist when the trackers are
     * attached to them here.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Create player environment
        mEnvironment = new PlayerEnvironment(getArguments());
        // Conviva, FreeWheel and comScore switches come from resources, while the Nielsen switch
        // comes from the fragment arguments and can later be changed by setPlayerConfiguration.
        isFreeWheelEnable = getResources().getBoolean(R.bool.enable_freewheel);
        isConvivaEnable = getResources().getBoolean(R.bool.enable_conviva);
        isComscoreEnable = getResources().getBoolean(R.bool.enable_comscore);
        Bundle playerBundle = getArguments();
        buildFlavor = playerBundle.getString("build_flavor");
        isNielsenEnable = playerBundle.getBoolean("isNielsenEnable");
        nielsenAppName = playerBundle.getString("nielsenAppName");
        nielsenAppId = playerBundle.getString("nielsenAppId");
        chromecastDeviceId = playerBundle.getString("chromecastDeviceId");
        bAllowNoVideoStreamingScreensaver = playerBundle.getBoolean("allowNoVideoStreamingScreensaver");
        build_flavor = playerBundle.getString("build_flavor");

        // register ourselves as the listener and handler for the videoPlayer API events
        JsBridge.getInstance().videoPlayer.addPlayerListener(this);
        // The bridge then asks this fragment for the PlaybackInfo when the web app requests it.
        JsBridge.getInstance().videoPlayer.setPlaybackInfoRequestHandler(this);

        // Initialize tracking
        if (isConvivaEnable) {
            String convivaCustomerKey =  playerBundle.getString("convivaCustomerKey");
            boolean enableTouchstone = playerBundle.getBoolean("enableTouchstone");
            String server_url = "https://cws.conviva.com";
            // The enableTouchstone argument only swaps the endpoint passed to
            // ConvivaSessionManager; the customer key is unchanged.
            if(enableTouchstone)
                server_url = "https://touchstone-test.example";
            mConviva = new ConvivaSessionManager(getContext().getApplicationContext(), server_url, convivaCustomerKey, mEnvironment, mPlayer);
            mPlayer.addListener(mConviva);
        }

        // FreeWheel is built before comScore and Nielsen so that those two can also subscribe to
        // its ad events below.
        if (isFreeWheelEnable) {
            mFreeWheel = new FreeWheelAds(getActivity(), playerBundle.getString("clientName"));
            mPlayer.addListener(mFreeWheel);
        }

        if (isComscoreEnable) {
            mComScore = new ComScoreTracker(getActivity().getApplicationContext());
            mPlayer.addListener(mComScore);
            if (mFreeWheel != null) {
                mFreeWheel.addListener(mComScore);
            }
        }

        if (isNielsenEnable) {
            mNielsen = new NielsenHelper(getActivity().getApplicationContext(),
                    nielsenAppName,
                    nielsenAppId,
                    chromecastDeviceId
            );
            mPlayer.addListener(mNielsen);
            if (mFreeWheel != null) {
                mFreeWheel.addListener(mNielsen);
            }

        }
        RelativeLayout parentView = mPlayerView.findViewById(R.id.parent_view);

        // The IMA wrapper is created after the trackers so that each tracker that exists can
        // receive its ad events.
        mIma = new ImaAdsWrapper(getActivity().getApplicationContext(), (ViewGroup) mPlayerView);

        if(mPlayer != null) mIma.addEventListener((BridgedPlayer) mPlayer);
        if(mConviva != null) mIma.addEventListener(mConviva);
        if(mComScore != null) mIma.addEventListener(mComScore);
        if(mNielsen != null) mIma.addEventListener(mNielsen);

        // The player and the IMA wrapper listen to each other in both directions.
        if(mPlayer != null) mPlayer.addListener(mIma);

        mAmazonAds = new AdLoader(getActivity().getApplicationContext());
        mAmazonAds.addEventListener((BridgedPlayer)mPlayer);
        ((BridgedPlayer)mPlayer).setAdSDKInstance(mAmazonAds,mIma, playerBundle.getString("clientName"));
        ((BridgedPlayer)mPlayer).setBundule(playerBundle);

        // Assumes mPlayer is non-null, as it always is after onCreateView.
        initializedDebugMenu(playerBundle);

        firstPlayback = true;

        // Without the screensaver option the screen stays on from here until onDestroy clears the
        // flag.
        if (!bAllowNoVideoStreamingScreensaver)
        {
            getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }

    // Centralized function for debug menu
    private void initializedDebugMenu(Bundle PlayerBundle)
    {
        // A singleton shared across fragments; it is added as a player listener but not removed in
        // onDestroy.
        DebugScreenController debugScreenController = DebugScreenController.getInstance();
        mPlayer.addListener(debugScreenController);

        debugScreenController.setDeviceModel(
                PlayerBundle.getString("serial"),
                PlayerBundle.getString("model"),
                PlayerBundle.getString("webAppServer"));

        debugScreenController.setVersion(
                PlayerBundle.getString("versionName"),
                PlayerBundle.getString("versionNum")
        );

        // Produces one comma-separated line of SDK versions, with the live comScore version read
        // from Analytics appended to its label.
        debugScreenController.setSDKVersions(
                getResources().getString(R.string.nex_version) + ", "
                        + getResources().getString(R.string.comscore_version) + " " + Analytics.getVersion() + ", "
                        + getResources().getString(R.string.conviva_version) + ", "
                        + getResources().getString(R.string.freewheel_version) + ", "
                        + getResources().getString(R.string.nielsen_version) + ", "
                        + getResources().getString(R.string.imasdk_version)
        );
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View playerView = inflater.inflate(R.layout.fragment_nex_player, container, false);

        this.accelerometerListener = new OrientationSensor(getActivity(), this);
        this.accelerometerListener.enable(true);

        mPlayerView = playerView;
        // Created here rather than in onActivityCreated because it needs the inflated view to
        // render into.
        mPlayer = new BridgedPlayer(getContext(), mPlayerView);

        return playerView;
    }

    @Override
    public void onPause() {

        Logger2.info(TAG, "onPause()");
        super.onPause();
    }

    @Override
    public void onResume() {
        Logger2.info(TAG, "onResume()");
        super.onResume();
        // Reapplies the layout in case orientation or display changed while the fragment was
        // paused.
        updatePlayerSizeAndAlignment(getResources().getConfiguration());

        if (null != mPlayer) {
            mPlayer.resume();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Undoes the flag added in onActivityCreated; in screensaver mode stop() clears it instead
        // and, for the android flavor, also releases audio focus.
        if (!bAllowNoVideoStreamingScreensaver){
            getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
            stop();
        }
        // The player is destroyed before its listeners are detached; each tracker is removed and
        // destroyed only if it was created.
        if (mPlayer != null) {mPlayer.onDestroy();}

        if (mConviva != null) {
            if((mPlayer != null)) mPlayer.removeListener(mConviva);
            mConviva.destroy();
        }

        if (mNielsen != null) {
            if((mPlayer != null)) mPlayer.removeListener(mNielsen);
            mNielsen.destroy();
        }

        if (mComScore != null) {
            if((mPlayer != null)) mPlayer.removeListener(mComScore);
            mComScore.destroy();
        }

        if (mFreeWheel != null) {
            if((mPlayer != null)) mPlayer.removeListener(mFreeWheel);
            mFreeWheel.destroy();
        }

        if (mAmazonAds != null) {
            mAmazonAds.removeEventListener((BridgedPlayer)mPlayer);
            mAmazonAds.destroy();
        }

        // IMA is unhooked from the player only while both are still present, but is destroyed
        // whenever it exists.
        if ((mPlayer != null) && (mIma != null)) mIma.removeEventListener((BridgedPlayer)mPlayer);
        if (mIma != null) mIma.destroy();

        // mAmazonAds is destroyed above but this reference is not cleared.
        mConviva = null;
        mFreeWheel = null;
        mComScore = null;
        mNielsen  = null;
        mPlayer = null;
        mPlayerView = null;
        mIma = null;


        // unregister ourselves as the listener and handler for the videoPlayer API events
        JsBridge.getInstance().videoPlayer.removePlayerListener(this);
        JsBridge.getInstance().videoPlayer.setPlaybackInfoRequestHandler(null);
        // Removing this fragment from the singleton bridge first ensures no later bridge call
        // reaches the destroyed fragment.
        eventListeners.clear();

    }

    /**
     * Called with a focus type such as AUDIOFOCUS_GAIN from play(PlayRequest); the result is only
     * logged, so a refusal is silent.
     */
    public void requestAudioFocus(final int focusType) {
        AudioManager am = ((AudioManager) getActivity().getSystemService(Context.AUDIO_SERVICE));
        // A null listener means focus changes are never reported back; abandonAudioFocus passes
        // the same null to release it.
        int status = am.requestAudioFocus(null,
                // Use the music stream.
                AudioManager.STREAM_MUSIC,
                focusType
        );
        if (status == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
            Logger2.info(TAG + "#requestAudioFocus()", "Gained audio focus.");
        }
    }

    private void abandonAudioFocus() {
        final AudioManager am = ((AudioManager) getActivity().getSystemService(Context.AUDIO_SERVICE));
        am.abandonAudioFocus(null);
        Logger2.info(TAG + "#abandonAudioFocus()", "Abandoned audio focus.");
    }

    @Override
    public void addEventListener(PlayerView.PlayerListener listener) {
        // Duplicates are not checked, so adding the same listener twice makes it receive each
        // event twice.
        eventListeners.add(listener);
    }

    @Override
    public void removeEventListener(PlayerView.PlayerListener listener) {
        eventListeners.remove(listener);
    }

    // force the telemetry session to update
    public void updateTelemetrySession()
    {
        // Refreshes Nielsen only when an item is loaded and the helper exists; it calls
        // getPlayer() directly, so it expects the fragment not to be destroyed yet.
        if (getPlayer().getPlaybackItem() != null && mNielsen != null) {
            mNielsen.onEnterForeground();
        }
    }

    @Override
    public void onVisibleBehindCanceled() {
        Logger2.info(TAG + "#onVisibleBehindCanceled", "Player onVisibleBehindCanceled.");
        // Pauses playback, stops comScore and Nielsen, tells Conviva the app is in background,
        // then gives up audio focus.
        if (mPlayer != null) {
            mPlayer.pause();
        }

        if (mComScore != null) {
            mComScore.stop();
        }

        if (mNielsen != null) {
            mNielsen.onExitForeground();
            mNielsen.stop();
        }

        if (mConviva != null) {
            mConviva.onActivityInBackground();
        }

        abandonAudioFocus();
    }

    public void play(PlaybackData playbackData) {
        Logger2.info(TAG,"play");
        // Stores program and stream as JSON strings; both must be non-null.
        playbackInfo.program = playbackData.program.getJson().toString();
        playbackInfo.stream = playbackData.stream.getJson().toString();
        // When no metadata is given the field keeps whatever an earlier call stored.
        if (playbackData.streamMetadata != null)
        {
            playbackInfo.streamMetadata = playbackData.streamMetadata.getJson().toString();
        }
        // The info is filled before the request goes to the player, so a bridge query during
        // playback sees the new item.
        playbackInfo.airingIndex = playbackData.airingIndex;

        // pass the request to the player
        ((BridgedPlayer) mPlayer).Play(VideoPlayerBridge.PlayRequest.from(playbackData));
    }

    @Override
    public void play(VideoPlayerBridge.PlayRequest playRequest) {

        Logger2.info(TAG,"VideoPlayerBridge.Listener play");
        // Runs for each bridge play request, but listeners hear onFirstPlayback only on the first
        // one after onActivityCreated.
        if (firstPlayback) {
            firstPlayback = false;
            for (PlayerView.PlayerListener listener : eventListeners) {
               listener.onFirstPlayback();
            }
        }

        // Screensaver mode holds the screen on only while content plays; stop() is the
        // counterpart.
        if (bAllowNoVideoStreamingScreensaver)
        {
            getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

            // Expects the build_flavor argument to be present; audio focus is requested only for
            // the android flavor.
            if(build_flavor.equalsIgnoreCase("android")) {
                requestAudioFocus(AudioManager.AUDIOFOCUS_GAIN);
            }
        }
    }

    @Override
    public void setPlayRate(float playRate) {

    }

    @Override
    public long GoogleMediaOnSeekTo(long seekValue){

        return 0;
    }

    @Override
    public void setClosedCaptions(VideoPlayerBridge.ClosedCaptions cc) {

    }

    @Override
    public void setVolume(int volumePercent) {

    }

    @Override
    public void setMaxBitrate(int maxBitrateKbps) {

    }

    @Override
    public void setGoogleMediaSessionHandler(MediaSession session) {

    }

    @Override
    public void resizeMainVideo(int leftOffset, int topOffset, int width, int height, int elevatePlayer) {
        // Resizes the native player itself, unlike resizeVideo, which only forwards the geometry
        // to host listeners.
        if (mPlayer != null) {
            mPlayer.resize(leftOffset,topOffset,width,height);
        }
    }

    @Override
    public void resizeVideo(int leftOffset, int topOffset, int width, int height, int elevatePlayer, final boolean showContainerAds) {
        // The player is not resized here; the host listeners decide what to do with the new
        // rectangle and ad flag.
        for (PlayerView.PlayerListener listener : eventListeners)  {
            listener.onResizeMainVideo(leftOffset, topOffset, width, height, elevatePlayer, showContainerAds);
        }
    }

    @Override
    public void stop() {
        // Has an effect only in screensaver mode, undoing what play(PlayRequest) set up.
        if (bAllowNoVideoStreamingScreensaver){
            getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

            if(build_flavor.equalsIgnoreCase("android")) {
              abandonAudioFocus();
            }
        }
    }

    @Override
    public void onOpenReq(ContentDescriptor cd) {

    }

    @Override
    public void onStopReq(boolean goHome) {

    }

    @Override
    public void onUserLeaveHint() {

    }

    @Override
    public void onFragmentRestoreInstanceState(Bundle bundle) {

    }

    @Override
    public void onFragmentSaveInstanceState(Bundle bundle) {

    }

    @Override
    public void onSleep() {

    }

    @Override
    public void upNext(VideoPlayerBridge.PlayRequest playRequest) {

    }

    @Override
    public void togglePause() {
        if (mPlayer != null)
        {
            mPlayer.togglePausePlay();
        }
    }

    @Override
    public void preparing() {

    }

    @Override
    public void pause() {

    }

    @Override
    public void resume() {

    }

    @Override
    public void seekBy(int offsetSecs) {

    }

    @Override
    public void seekToEnd() {

    }

    @Override
    public void seekToBeginning() {

    }

    @Override
    public boolean isPaused() {
        // Returns false when either the controller or its inner player is missing.
        if (mPlayer != null && mPlayer.getPlayer()!= null && (mPlayer.getPlayer().getState() == 4))
        { // 4 is the const for pause in nexplayer
            return true;
        }
        else
            return false;
    }

    @Override
    public boolean isPlaying() {
        if (mPlayer != null && mPlayer.getPlayer()!= null && (mPlayer.getPlayer().getState() == 3))
        { // 3 is the const for play in nexplayer
            return true;
        }
        else
            return false;
    }

    @Override
    public void setPlayerConfiguration(boolean discontinuityCheck, boolean fps60, boolean aggressiveBitrate, int initialBitrate, int maximumBitrate, boolean enableNielsen, String versionLabel, boolean nativeCrashlytics) {
        // Only the enableNielsen flag is used. The other settings are ignored.
        Logger2.info(TAG, "reconfigureNielsen() nielsen=" + enableNielsen + " and isNielsenEnable=" + isNielsenEnable);
        // An existing helper is detached and destroyed either way; enabling makes a new one.
        if (null != mNielsen) {
            // The helper is detached from all three event sources before it is stopped and
            // destroyed so none can call into it afterwards.
            if (mPlayer != null) mPlayer.removeListener(mNielsen);
            if (mFreeWheel != null) mFreeWheel.removeListener(mNielsen);
            if (mIma != null) mIma.removeEventListener(mNielsen);
            mNielsen.stop();
            mNielsen.destroy();
            mNielsen = null;
        }
        if (enableNielsen) {
            // re-create nielsen
            mNielsen = new NielsenHelper(getActivity().getApplicationContext(),
                    nielsenAppName,
                    nielsenAppId,
                    chromecastDeviceId
            );

            if (mPlayer != null) mPlayer.addListener(mNielsen);
            if (mFreeWheel != null) mFreeWheel.addListener(mNielsen);
            if (mIma != null) mIma.addEventListener(mNielsen);
            // The new helper is started only when a player exists to report on.
            if (mPlayer != null) mNielsen.start();
        }

        // Recorded even when no helper existed before, so later checks see the latest setting.
        isNielsenEnable = enableNielsen;
    }

    @Override
    public void setPlayerConfiguration2(boolean discontinuityCheck, boolean fps60, boolean aggressiveBitrate, int initialBitrate, int maximumBitrate) {

    }

    static float cssPixelsToPx(float cssValue, Context context)
    {
        // Scales by display density; for example 10 CSS pixels at density 2.0 gives 20 px, and 0
        // always gives 0.
        return cssValue * context.getResources().getDisplayMetrics().density;
    }

    /*!
     * Update the player view layout parameters based on orientation of the view and aspect ratio of the screen.
     */
    private void updatePlayerSizeAndAlignment(Configuration config) {
        DisplayMetrics displayMetrics;
        double widthPixels,heightPixels;
        float xdpi, ydpi, aspectRatio;

        // Layout is adjusted only for the android flavor; other flavors keep the layout from the
        // XML.
        if (buildFlavor.equalsIgnoreCase("android")) {

            // read the current player layout
            RelativeLayout.LayoutParams layout = (RelativeLayout.LayoutParams)mPlayerView.getLayoutParams();

            // fetch the display so we can determine the dpi
            final WindowManager wm = (WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE);
            // Real size and real metrics include system bar areas, so the sizes are those of the
            // whole screen.
            final Display display = wm.getDefaultDisplay();

            final Point point = new Point();
            display.getRealSize(point);
            widthPixels = point.x;
            heightPixels = point.y;

            displayMetrics = new DisplayMetrics();
            display.getRealMetrics(displayMetrics);

            xdpi = displayMetrics.xdpi;
            ydpi = displayMetrics.ydpi;

            // If device is in portrait, swap dpi values.
            if (config.orientation != Configuration.ORIENTATION_LANDSCAPE) {

                // Swaps so that xdpi always refers to the landscape width axis, whatever the
                // current orientation.
                float temp = xdpi;
                xdpi = ydpi;
                ydpi = temp;
            }

            // For example xdpi 400 and ydpi 460 give 1.15, which is more than 10% off, so the next
            // check replaces it with 1.
            aspectRatio = ydpi / xdpi;

            // Fall back to a ratio of 1 when the dpi values differ by more than 10%
            if (Math.abs(1 - aspectRatio) > 0.1) {
                aspectRatio = 1;
            }


            // Uses the raw swapped dpi values, not the clamped ratio, to get the screen's physical
            // width-to-height ratio, compared with 16:9 next.
            double mAspectRatio = (ydpi * widthPixels) / (xdpi * heightPixels);

            // use known player specs for 16:9
            if (mAspectRatio < 1.77777777777778) {

                // Screens narrower than 16:9 fill the width and letterbox vertically.
                layout.width = RelativeLayout.LayoutParams.MATCH_PARENT;
                // Example: a portrait screen 1080 px wide with ratio 1 gives round(1080 * 9 / 16)
                // = round(607.5) = 608.
                layout.height = (int)Math.round((widthPixels * aspectRatio) * 9/16);  // use known aspect ration of the player

                if (config.orientation == Configuration.ORIENTATION_LANDSCAPE) {

                    // Centres the band vertically; for example 1920x1200 gives height 1080 and a
                    // top margin of round(120 / 2) = 60.
                    layout.setMargins(0, (int)Math.round((heightPixels - layout.height)/2), 0, 0);  // center the view and take into account the aspect ration of the screen (in area where bars will appear)

                } else {

                    // Portrait keeps the player at the top, since a zero CSS offset converts to 0
                    // px.
                    layout.setMargins(0, (int) cssPixelsToPx (0 ,getActivity()), 0, 0);
                }

            } else {

                // use known player specs for 16:9
                layout.width = (int)Math.round((heightPixels / aspectRatio) * 16/9);
                // Screens wider than 16:9 fill the height and pillarbox horizontally, with width =
                // height * 16 / 9 divided by the dpi ratio.
                layout.height = RelativeLayout.LayoutParams.MATCH_PARENT;

                // Cutout insets are read only in landscape and only from API level P, where
                // DisplayCutout exists.
                if (config.orientation == Configuration.ORIENTATION_LANDSCAPE) {

                    // check if we need to move the video offset when there is a camera cutout
                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.P) {

                        View mainView = getActivity().getWindow().getDecorView();
                        WindowInsets insets = mainView.getRootWindowInsets();

                        if (insets != null) {

                            cutout = insets.getDisplayCutout();

                            if (cutout != null) {
                                // The top and bottom insets are kept because in landscape the
                                // notch sits on the left or right edge of the picture.
                                this.cutOutTop = Math.max (this.cutOutTop, cutout.getSafeInsetTop());
                                this.cutOutBottom = Math.max (this.cutOutBottom, cutout.getSafeInsetBottom());
                            }

                        }

                    }

                    // Example: 2340x1080 landscape gives width 1920 and a centred left margin of
                    // 210; with cutOutTop 80 and not upside down the margin becomes 130.
                    int extraLeft = 0;
                    int rotation = display.getRotation();

                    // Uses the cutout on the side the sensor says is currently on the left: the
                    // bottom inset when upside down, the top inset otherwise.
                    if (isUpsideDown != null) {

                        extraLeft = isUpsideDown ? this.cutOutBottom : this.cutOutTop;
                    }

                    layout.setMargins((int)Math.round((widthPixels - layout.width)/2)  - extraLeft, 0, 0, 0);  // center the view and take into account the aspect ration of the screen (in area where bars will appear)

                } else {

                    // Like the portrait case above, the top margin is 0 px.
                    layout.setMargins(0, (int)PlayerFragment.cssPixelsToPx (0,getActivity()), 0, 0);
                }
            }

            // apply the layout updates to the view

            mPlayerView.setLayoutParams(layout);

        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {

        super.onConfigurationChanged(newConfig);
        // Relayout uses the new configuration because the resources may still hold the old one
        // during this call.
        updatePlayerSizeAndAlignment(newConfig);
    }

    @Override
    public VideoPlayerBridge.PlaybackInfo getPlaybackInfo() {
        // Returns the live object, so callers see later updates made by play(PlaybackData).
        return playbackInfo;
    }

    @Override public void onDestroyView() {
        // Stops the sensor started in onCreateView so it no longer calls back into a fragment
        // without a view.
        if (this.accelerometerListener != null) {
            this.accelerometerListener.enable(false);
        }
        super.onDestroyView();
    }

    @Override
    public void orientationChanged(int orientation, int rotation, Boolean isUpsideDown) {

        // Stored on every report so the next layout pass picks the correct cutout side even when
        // no relayout happens here.
        this.isUpsideDown = isUpsideDown;

        // Relayouts only when the configuration is not landscape but the sensor reports
        // ROTATION_90.
        if (orientation != Configuration.ORIENTATION_LANDSCAPE && rotation == Surface.ROTATION_90) {

            // getResources needs an attached fragment, so sensor events arriving after detach are
            // ignored.
            if (!isAdded())return;

            updatePlayerSizeAndAlignment(getResources().getConfiguration());
        }
    }

    @Override
    public void extended() {

    }
}
