/*
 * Connects the NexPlayer-based playback controller to the web page's JavaScript bridge. Page
 * requests for play, pause, seek, rate, captions, audio track, configuration and up-next arrive
 * through the listener interfaces and become calls on the base controller, while engine events
 * such as play, pause, buffer, stop, error and heartbeat go back to the page. Play builds a
 * PlaybackItem2 with DFP and FreeWheel ad details, then either sends it to Amazon ads or IMA for
 * DAI streams or starts it directly; on the IMA path onImaPlaybackItemReady starts it later. The
 * current item and the DAI ad state feed Crashlytics Answers error reports and Google Analytics
 * events. setBundule must run before the first onPlay, error or analytics call, since those read
 * the bundle.
 */
package com.syvelor.vue.nexplayer.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.accessibility.CaptioningManager;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.crashlytics.android.answers.LoginEvent;
import com.google.ads.interactivemedia.v3.api.Ad;
import com.google.ads.interactivemedia.v3.api.AdEvent;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.nexstreaming.nexplayerengine.NexContentInformation;
import com.nexstreaming.nexplayerengine.NexPlayer;
import com.syvelor.vue.analytics.GoogleAnalyticsTracker;
import com.syvelor.vue.core.model.MediaTypes;
import com.syvelor.vue.core.model.ProgramMetadata;
import com.syvelor.vue.core.util.Logger2;
import com.syvelor.vue.atv.R;
import com.syvelor.vue.nexplayer.app.caption.CaptionUtil;
import com.syvelor.vue.nexplayer.app.comscore.ImaAdListener;
import com.syvelor.vue.nexplayer.app.comscore.ImaAdsWrapper;
import com.syvelor.vue.nexplayer.app.playback.DfpItem;
import com.syvelor.vue.nexplayer.app.playback.FreeWheelItem;
import com.syvelor.vue.nexplayer.app.playback.PlaybackItem2;
import com.syvelor.vue.nexplayer.app.ui.DebugScreenController;
import com.syvelor.vue.webview.bridge.AudioTrackHandler;
import com.syvelor.vue.webview.bridge.CaptionBridge;
import com.syvelor.vue.webview.bridge.EnvironmentBridge;
import com.syvelor.vue.webview.bridge.JsBridge;
import com.syvelor.vue.webview.bridge.ProgramInfoHandler;
import com.syvelor.vue.webview.bridge.VideoPlayerBridge;
import com.draratro.sie.ads.AdLoader;

import java.util.HashMap;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class BridgedPlayer extends NexPlaybackController implements ImaAdListener, CaptionBridge.CaptionListener, EnvironmentBridge.EnvironmentListener,
        ProgramInfoHandler.ProgramInfoListener, VideoPlayerBridge.PlayerListener, AdLoader.AdListener,
        AudioTrackHandler.AudioTrackListener {

    /**
     * Cleared by the first onPlay, so the first-play analytics and the shutdown report are sent
     * once per instance.
     */
    private boolean firstPlayback = true;
    private Context mContext;
    private Bundle bundle;
    private String mVersionLabel;
    /**
     * Lazily built JSON copies of the engine's bitrate and speed lists used by heartbeats; stop()
     * drops both so the next stream rebuilds them.
     */
    private JSONArray mAvailableBitrates;
    private JSONArray mAvailablePlaybackSpeeds;
    private Tracker mTracker;
    private GoogleAnalyticsTracker googleAnalytics;
    /**
     * Read from the bundle in setBundule; onPlay reports it on first playback and clears it, so it
     * is reported at most once.
     */
    private boolean appShutdownflag = false;
    private VideoPlayerBridge mBridge;
    private CaptionBridge mCaptionBridge;
    private CaptioningManager mCaptionManager;
    private CaptionUtil mCaptionUtil;
    private ProgramInfoHandler mTelemetry;
    private EnvironmentBridge mEnvironment;
    private ImaAdsWrapper mIma;
    private AdLoader mAmazonAds;
    private String mClientName;
    private PlaybackItem2 playbackItem;
    /**
     * Mirrors the AD_INSIGHTS preference; Play overwrites it when a request carries its own value
     * and writes the change back.
     */
    private boolean savedAdInsight = false;
    /**
     * Set by ImaAdStarted and cleared by ImaOnAdCompleted and by each Play; logError names the ad
     * only while this is true.
     */
    private boolean isDaiAd = false;
    private String adTitle = "NA";
    /**
     * Request from upNext waiting for the current stream to end; onStreamEnded consumes it and any
     * Play discards it.
     */
    private VideoPlayerBridge.PlayRequest mNextPlayRequest;
    /**
     * Request parked by onStreamEnded while the ended stream is being stopped; onStop takes it and
     * plays it.
     */
    private VideoPlayerBridge.PlayRequest mPlayOnStop;

    private float GUIDE_VIDEO_CAPTION_SIZE = 10f;

    /**
     * Registers this object with the shared JsBridge singleton's video player, caption, telemetry,
     * environment and audio-track bridges and with the system CaptioningManager; onDestroy removes
     * the same registrations. The saved ad-insight choice is loaded from the DestoPrime
     * preferences, defaulting to false.
     */
    public BridgedPlayer(Context context, View playerView) {
        super(context, playerView);
        mContext = context;
        mBridge = JsBridge.getInstance().videoPlayer;
        mCaptionBridge = JsBridge.getInstance().caption;
        mTelemetry = JsBridge.getInstance().telemetry;
        mEnvironment = JsBridge.getInstance().environment;
        mBridge.addPlayerListener(this);
        mCaptionBridge.addListener(this);
        mTelemetry.addListener(this);
        mEnvironment.addListener(this);
        JsBridge.getInstance().audioTrack.addListener(this);

        mCaptionManager = (CaptioningManager) mContext.getSystemService(Context.CAPTIONING_SERVICE);
        mCaptionManager.addCaptioningChangeListener(deviceCaptionChangeListener);

        mCaptionUtil = new CaptionUtil();
        SharedPreferences prefs = context.getSharedPreferences("DestoPrime", Context.MODE_PRIVATE);
        savedAdInsight = prefs.getBoolean("AD_INSIGHTS",false);
    }

    /**
     * Must be called before onPlay, onError, postAnalytics or getVersionString, which read the
     * bundle. The GA tracker comes from a GoogleAnalyticsTracker built from the bundle's tracking
     * id, device id, key and Amazon flag; without this call mTracker stays null and postAnalytics
     * sends nothing.
     */
    public void setBundule(Bundle bundle){
        this.bundle = bundle;
        appShutdownflag = this.bundle.getBoolean("appShutdownFlag");
        googleAnalytics = new GoogleAnalyticsTracker(mContext, bundle.getString("gaTrackingId"), bundle.getString("duid"),
                bundle.getString("key"), bundle.getBoolean("isAmazonDevice"));
        if (googleAnalytics != null) {
            mTracker = googleAnalytics.tracker;
        }
    }

    /**
     * Supplies the ad clients Play uses for DFP streams; a DFP request that is not taken by Amazon
     * ads goes to mIma, so this call must come before such a request.
     */
    public void setAdSDKInstance(AdLoader AmazonAds, ImaAdsWrapper Ima, String clientName) {
        mAmazonAds = AmazonAds;
        mIma = Ima;
        mClientName = clientName;
    }

    /**
     * Joins bundle fields as name(number) and adds -label once setPlayerConfiguration has set a
     * benchmark tag: name 3.1, number 42 and label bench give 3.1(42)-bench, and with no label the
     * result is 3.1(42).
     */
    private String getVersionString(){
        String version = bundle.getString("versionName") + "(" + bundle.getString("versionNum") + ")";
        if(mVersionLabel != null){
            version += "-" + mVersionLabel;
        }
        return version;
    }

    /**
     * Registered with CaptioningManager in the constructor and removed in onDestroy; each override
     * calls straight through to the superclass.
     */
    CaptioningManager.CaptioningChangeListener deviceCaptionChangeListener = new CaptioningManager.CaptioningChangeListener() {
        @Override
        public void onEnabledChanged(boolean enabled) {
            super.onEnabledChanged(enabled);
        }

        @Override
        public void onUserStyleChanged(CaptioningManager.CaptionStyle userStyle) {
            super.onUserStyleChanged(userStyle);
        }

        @Override
        public void onLocaleChanged(Locale locale) {
            super.onLocaleChanged(locale);
        }

        @Override
        public void onFontScaleChanged(float fontScale) {
            super.onFontScaleChanged(fontScale);
        }
    };

    /**
     * onStreamEnded also calls this to stop an ended stream before a parked up-next request runs
     * in onStop.
     */
    @Override
    public void stop() {
        Logger2.i("Nex_BridgedPlayer", "stop()");
        super.stop();
        mAvailableBitrates = null;
        mAvailablePlaybackSpeeds = null;
    }

    @Override
    protected void onBuffer() {
        Logger2.i("Nex_BridgedPlayer", "onBuffer()");
        mBridge.onBuffer();
        super.onBuffer();
    }

    /**
     * Undoes every registration the constructor made, then nulls the bridges; of the engine
     * callbacks here, onPause, onResume and onStop check mBridge for null.
     */
    @Override
    public void onDestroy() {
        Logger2.i("Nex_BridgedPlayer", "onDestroy()");
        super.onDestroy();
        mBridge.removePlayerListener(this);
        mCaptionBridge.removeListener(this);
        mTelemetry.removeListener(this);
        mEnvironment.removeListener(this);
        JsBridge.getInstance().audioTrack.removeListener(this);
        mCaptionManager.removeCaptioningChangeListener(deviceCaptionChangeListener);
        mBridge = null;
        mCaptionBridge = null;
        mCaptionUtil = null;
    }

    /**
     * The page gets MEDIA_ERR_INTERNAL with the exception message first; logError then reads the
     * engine's error code after the base controller has handled the error.
     */
    @Override
    protected void onError(Exception ex) {
        Logger2.i("Nex_BridgedPlayer", "onError()");
        mBridge.onError(VideoPlayerBridge.ErrorCode.MEDIA_ERR_INTERNAL, ex.getMessage());
        super.onError(ex);
        logError();
    }

    /**
     * Builds one PlaybackError event for Crashlytics Answers, using NA for any field that has no
     * current item, no engine error code or no active DAI ad. Program is seriesName-showName, and
     * Ad Details carries the ad title stored by ImaAdStarted.
     */
    private void logError() {
        String channelName = "NA" ;
        String category = "NA" ;
        String programName = "NA" ;
        String connection = DebugScreenController.getInstance().getConnection();
        String errCode, errName, errDesc, errCategory, adorNot, adTitle;
        String adDetails = "NA";

        if(playbackItem != null){
            channelName = playbackItem.channelName ;
            category =  playbackItem.videoType ;
            programName = playbackItem.seriesName + "-" + playbackItem.showName;
        }

        // A null code still produces an event, with a fixed text in Err Desc.
        NexPlayer.NexErrorCode errorObject = getPlayerErrorCode();
        if(errorObject!= null){
            errName = errorObject.name();
            errCode = String.valueOf(errorObject.getIntegerCode());
            errCategory = errorObject.getCategory().name();
            errDesc = errorObject.getDesc();
        }else{
            errName = "NA";
            errCode = "NA";
            errCategory = "NA";
            errDesc = "Unknown Error Occured with null errorcode object";
        }

        if(isDaiAd){
            adorNot = "YES";
            adTitle = this.adTitle;
            adDetails = adTitle;
        }else{
            adorNot = "NO";
            adDetails = "NA";
        }

        CustomEvent event = new CustomEvent("PlaybackError")
                .putCustomAttribute("Channel" , channelName)
                .putCustomAttribute("VideoType", category)
                .putCustomAttribute("Program", programName)
                .putCustomAttribute("Network", connection)
                .putCustomAttribute("Model", bundle.getString("model"))
                .putCustomAttribute("SW Version", getVersionString())
                .putCustomAttribute("Err Code", errCode)
                .putCustomAttribute("Err Name", errName)
                .putCustomAttribute("Err Category",errCategory)
                .putCustomAttribute("Err Desc", errDesc)
                .putCustomAttribute("Ad", adorNot)
                .putCustomAttribute("Ad Details" , adDetails);
        Answers.getInstance().logCustom(event);
    }

    @Override
    protected void onHeartbeat(PlaybackItem2 item, String playheadDateTime, long duration, long progress, float playbackRate, long downloadSpeed, long playbackTime) {
        super.onHeartbeat(item, playheadDateTime, duration, progress, playbackRate, downloadSpeed, playbackTime);
        // The trims are subtracted from whole seconds. For example, with progress 125000
        // and a start trim of 5, position 120 is reported. With duration 125000, start
        // trim 5 and end trim 10, the value is 110. The last argument is the untrimmed 125.
        long startOffSet = 0;
        long endOffset = 0;
        if (item.startTrim != null) {
            startOffSet = item.startTrim.duration;
        }
        // Once extended() has marked the item, the end trim is no longer removed, so the reported
        // duration keeps that tail: duration 125000 with trims 5 and 10 then gives 120.
        if(item.endTrim != null && !item.isExtended){
            endOffset = item.endTrim.duration;
        }

        // Bitrate and speed lists come from the caches, so the engine is asked for them only on
        // the first heartbeat after construction or after each stop().
        mBridge.onHeartbeat((int) (progress / 1000 - startOffSet),
                (int) (duration / 1000 - startOffSet - endOffset),
                playheadDateTime,
                getcurrentBitrate(),
                "bps",
                downloadSpeed,
                getMappedAvailableBitrates(),
                playbackRate,
                getMappedAvailablePlaybackSpeeds(),
                (int)(duration / 1000));
    }

    @Override
    protected void onPause() {
        Logger2.i("Nex_BridgedPlayer", "onPause()");
        if (mBridge != null)
            mBridge.onPause();
        super.onPause();
    }

    /**
     * Every play event is forwarded to the page, but first-play reporting happens once. The
     * android build flavor posts a firstPlay GA event with model and version, and other flavors
     * log an Answers login event; a pending unclean-shutdown flag is then reported to GA and
     * cleared.
     */
    @Override
    protected void onPlay() {
        Logger2.i("Nex_BridgedPlayer", "onPlay()");
        mBridge.onPlay();
        super.onPlay();
        if (firstPlayback) {
            firstPlayback = false;
            if (bundle.getString("build_flavor").equalsIgnoreCase("android")) {
                postAnalytics(mContext.getResources().getString(R.string.firstPlay),
                        bundle.getString("model") + " - Ver " + getVersionString(),
                        mContext.getResources().getString(R.string.ok), 0L);
            } else {
                Answers.getInstance().logLogin(
                        new LoginEvent().putSuccess(true)
                );
            }
            if (appShutdownflag) {
                appShutdownflag = false;
                postAnalytics(mContext.getResources().getString(R.string.no_shutdown),
                        bundle.getString("model") + " - Ver " + getVersionString(),
                        null, 0L);
                Logger2.w("Nex_BridgedPlayer", "PSVue was not shutdonw properly.");
            } else {
                Logger2.w("Nex_BridgedPlayer", "PSVue shutdown was OK");
            }
        }
    }

    @Override
    protected void onEsni() {
        mBridge.onEsniTag();
    }

    /**
     * The page is told play, not resume, because the bridge gets onPlay here.
     */
    @Override
    protected void onResume() {
        Logger2.i("Nex_BridgedPlayer", "onResume()");
        if (mBridge != null) {
            mBridge.onPlay();
        }
        super.onResume();
    }

    /**
     * The parked request is cleared before Play runs, so a later onStop from that playback can't
     * replay it.
     */
    @Override
    protected void onStop() {
        Logger2.i("Nex_BridgedPlayer", "onStop()");
        if (mBridge != null) {
            mBridge.onStop();
        }
        super.onStop();
        if (mPlayOnStop != null) {
            VideoPlayerBridge.PlayRequest next = mPlayOnStop;
            mPlayOnStop = null;
            Play(next);
        }
    }

    @Override
    protected void onStreamEnded() {
        Logger2.i("Nex_BridgedPlayer", "onStreamEnded()");
        mBridge.onStreamEnded();
        super.onStreamEnded();
        // The page's up-next request plays once the ended stream is stopped (see onStop).
        if (mNextPlayRequest != null && getPlayer().getState() > 2) {
            mPlayOnStop = mNextPlayRequest;
            mNextPlayRequest = null;
            stop();
        } else if (mNextPlayRequest != null) {
            Play(mNextPlayRequest);
        }
    }

    /**
     * Builds the JSON once from getAvailableBitrates and returns the same array until stop()
     * clears it; an empty engine list gives an empty array, which is cached too.
     */
    private JSONArray getMappedAvailableBitrates() {
        if (mAvailableBitrates != null)
            return mAvailableBitrates;
        mAvailableBitrates = new JSONArray();
        for (Integer bitrate : getAvailableBitrates()) {
            mAvailableBitrates.put(bitrate);
        }
        return mAvailableBitrates;
    }

    /**
     * Same caching as the bitrate list, for the engine's playback speeds.
     */
    private JSONArray getMappedAvailablePlaybackSpeeds() {
        if (mAvailablePlaybackSpeeds != null)
            return mAvailablePlaybackSpeeds;
        mAvailablePlaybackSpeeds = new JSONArray();
        for (Float playbackSpeed : getAvailablePlaybackSpeeds()) {
            mAvailablePlaybackSpeeds.put(playbackSpeed);
        }
        return mAvailablePlaybackSpeeds;
    }

    /**
     * Writes the flag only when it differs from the stored value, which defaults to false, so
     * passing false on a first run writes nothing.
     */
    private void saveNativeCrashlytics(boolean enabled) {
        SharedPreferences settings = mContext.getSharedPreferences("DestoPrime", Context.MODE_PRIVATE);
        final String key = "nativeCrashlytics";
        if (settings.getBoolean(key, false) != enabled) {
            settings.edit().putBoolean(key, enabled).commit();
        }
    }

    /**
     * Sends a GA event only when the ga preference (default true) is on and setBundule produced a
     * tracker; in either off case it only logs. Custom dimensions 4 to 8 carry model, channel,
     * videoType - type, seriesName-showName and connection, with Unknown defaults when no item is
     * set.
     */
    public void postAnalytics(String category, String action, String label, long value) {
        String channelName = "Uknown";
        String videoType = "Unknown";
        String programName = "Unknown";
        String connection = DebugScreenController.getInstance().getConnection();
        if (playbackItem != null) {
            channelName = playbackItem.channelName;
            videoType = playbackItem.videoType + " - " + playbackItem.type.toString();
            programName = playbackItem.seriesName + "-" + playbackItem.showName;
        }
        SharedPreferences settings = mContext.getSharedPreferences("DestoPrime", Context.MODE_PRIVATE);
        boolean enable = settings.getBoolean("ga", true);
        if (!enable) {
            Logger2.i("Nex_BridgedPlayer", "GA is disabled");
        } else if (null == mTracker) {
            Logger2.i("Nex_BridgedPlayer", "GA is disabled");
        } else {
            HitBuilders.EventBuilder event = new HitBuilders.EventBuilder()
                    .setCategory(category)
                    .setAction(action)
                    .setLabel(label)
                    .setValue(value)
                    .setCustomDimension(4, bundle.getString("model"))
                    .setCustomDimension(5, channelName)
                    .setCustomDimension(6, videoType)
                    .setCustomDimension(7, programName)
                    .setCustomDimension(8, connection);
            mTracker.send(event.build());
        }
    }

    /**
     * Clears the base controller's item when the page starts preparing a play; Play sets a new one
     * for DFP streams.
     */
    @Override
    public void preparing() {
        Logger2.i("Nex_BridgedPlayer", "preparing()");
        setPlaybackItem(null);

    }

    @Override
    public void play(VideoPlayerBridge.PlayRequest playRequest) {
        Logger2.i("Nex_BridgedPlayer", "VideoPlayerBridge.Listener play");
        Play(playRequest);
    }

    /**
     * Turns a page request into a PlaybackItem2 carrying DFP and FreeWheel details. DFP live needs
     * an asset id and DFP VOD needs both content and video ids; such requests go to Amazon ads
     * when requested and accepted, otherwise to IMA, which later starts playback through
     * onImaPlaybackItemReady. Any other request plays directly.
     */
    public void Play(VideoPlayerBridge.PlayRequest playRequest) {
        Logger2.i("Nex_BridgedPlayer", String.format("playUrl(startTime: %s, endTime: %s) seekOffset %d ", playRequest.startTime, playRequest.endTime, playRequest.offset));

        // Ad state from the previous request is reset so error reports don't carry over a stale
        // ad; an up-next request belongs to the stream it followed.
        mNextPlayRequest = null;
        isDaiAd = false;
        adTitle="NA";

        // The request's value wins only when the request says it carries one: with false saved,
        // adInsightReceived true and isAdInsights true give true, while adInsightReceived false
        // keeps false.
        boolean adInsight = savedAdInsight;
        if(playRequest.adInsightReceived){
            adInsight = playRequest.isAdInsights;
        }


        DfpItem dfpItem = new DfpItem().daiType(playRequest.daiMethod).daiTypeOriginal(playRequest.daiOriginalMethod).
                assetId(playRequest.dfpAssetId).vId(playRequest.dfpVid).cId(playRequest.dfpCid).hashedProfile(playRequest.hashedProfile).
                adtags(playRequest.adTags).adInsights(adInsight).amazonAds(playRequest.amazonAds);
        FreeWheelItem fwItem = new FreeWheelItem().daiType(playRequest.daiMethod).csid(playRequest.csid).playerProfile(playRequest.playerProfile).
                caid(playRequest.caid).airingDuration(playRequest.vdur).vcid(playRequest.vcid).age(playRequest.age).
                gender(playRequest.gender).dma(playRequest.dma).mcid(playRequest.mcidSegments).daiCovergae(playRequest.daiCoverage)
                .genre(playRequest.genre).adContentId(playRequest.adContentId);
        // A null offset becomes -1 for seekOffset, and the request url serves as both url and
        // displayUrl.
        PlaybackItem2 item2 = new PlaybackItem2().endDate(playRequest.endTime).model(playRequest.program).airingId(playRequest.caid)
                .reqPayload(playRequest.reqPayload).seekOffset(playRequest.offset != null ? playRequest.offset : -1).startDate(playRequest.startTime).type(playRequest.videoType)
                .url(playRequest.url).freeWheelItem(fwItem).dfpItem(dfpItem).displayUrl(playRequest.url).videoType(playRequest.telemetryVideoType).
                isExtended(playRequest.isExtended);

        // Stored before branching so logError, postAnalytics and onImaPlaybackItemReady all see
        // this request's item.
        playbackItem = item2;
        if ((playRequest.daiMethod == MediaTypes.AdProvider.Dfp_live && playRequest.dfpAssetId != null) ||
                (playRequest.daiMethod == MediaTypes.AdProvider.Dfp_vod && (playRequest.dfpCid != null && playRequest.dfpVid != null ))) {
            setPlaybackItem(item2);
            // requestAds is called only for DFP live with amazonAds set and a loader present; if
            // it returns false, IMA handles the request instead.
            if ((playRequest.daiMethod == MediaTypes.AdProvider.Dfp_live) && (mAmazonAds != null
                    && playRequest.amazonAds && mAmazonAds.requestAds(playRequest.age, playRequest.genre, playRequest.rating))) {
                // Amazon ads were requested; IMA is not started here
            } else {
                // An empty parameter map goes in with the item and client name before the DFP item
                // is requested.
                mIma.setAdTagParameters(item2, mClientName, new HashMap<String, String>());
                mIma.requestAndPlayAds(dfpItem);
            }
        } else {
            this.willPlay(item2);
            startPlay();
        }

        // The preference is rewritten only when the value changes; commit writes synchronously on
        // the calling thread.
        if(savedAdInsight != adInsight){
            savedAdInsight = adInsight;
            SharedPreferences settings = mContext.getSharedPreferences("DestoPrime", Context.MODE_PRIVATE);
            settings.edit().putBoolean("AD_INSIGHTS",savedAdInsight).commit();
        }
    }

    @Override
    public void pause() {
        Logger2.i("Nex_BridgedPlayer", "pause() from bridge");
        super.pause();
    }

    @Override
    public void resume() {
        Logger2.i("Nex_BridgedPlayer", "resume()");
        super.resume();
    }

    /**
     * Seeks relative to the current position, then logs SeekForward for positive amounts and
     * SeekBack for zero or negative ones, with the signed amount as text.
     */
    @Override
    public void seekBy(int seconds) {
        Logger2.i("Nex_BridgedPlayer", "seekBy() by " + seconds);
        super.SeekBy(seconds);
        if (seconds > 0) {
            CustomEvent event = new CustomEvent("SeekForward").putCustomAttribute("By", String.valueOf(seconds));
            Answers.getInstance().logCustom(event);
        } else {
            CustomEvent event = new CustomEvent("SeekBack").putCustomAttribute("By", String.valueOf(seconds));
            Answers.getInstance().logCustom(event);
        }
    }

    @Override
    public void seekToBeginning() {
        Logger2.i("Nex_BridgedPlayer", "seekToBeginning()");
        super.SeekToBeginning();
    }

    /**
     * The end of the stream is treated as the live point.
     */
    @Override
    public void seekToEnd() {
        Logger2.i("Nex_BridgedPlayer", "seekToEnd()");
        super.SeekToLive();
    }

    /**
     * Only the request's enabled flag is applied; styling arrives through captionSetting.
     */
    @Override
    public void setClosedCaptions(VideoPlayerBridge.ClosedCaptions closedCaptions) {
        Logger2.i("Nex_BridgedPlayer", "setClosedCaptions()");
        toggleClosedCaptions(closedCaptions.enabled);
    }

    /**
     * Calls the engine only when the rate differs from the current fast-play speed, and logs only
     * when startFastPlay returns 0: with a current speed of 1, a request of 2 logs FastForward
     * with 2.0 and -2 logs FastRewind, while repeating the current rate does nothing. A rate of 0
     * is logged as FastRewind.
     */
    @Override
    public void setPlayRate(float rate) {
        Logger2.i("Nex_BridgedPlayer", "setPlayRate() to " + rate + " currentRate:" + getFastPlaySpeed());

        if(getFastPlaySpeed() != rate) {
            int result = super.startFastPlay(rate);
            if (result != 0)
                return;
        } else {
            return;
        }

        if(rate > 0){
            CustomEvent event = new CustomEvent("FastForward").putCustomAttribute("Speed" , String.valueOf(rate));
            Answers.getInstance().logCustom(event);
        }else{
            CustomEvent event = new CustomEvent("FastRewind").putCustomAttribute("Speed" , String.valueOf(rate));
            Answers.getInstance().logCustom(event);
        }
    }

    /**
     * Applies the bitrate settings and stores the crash-reporting choice. benchmarkTag becomes the
     * version label shown on the debug screen and appended by getVersionString, and a null tag
     * removes that suffix.
     */
    @Override
    public void setPlayerConfiguration(boolean discontinuityCheck, boolean sixtyFps, boolean aggBitRate, int initialBitRate, int maximumBitRate, boolean vgMarks, String benchmarkTag, boolean reportTrueErrorsToGoogleServer) {
        Logger2.i("Nex_BridgedPlayer", "setPlayerConfiguration()");
        setPlayerConfiguration2(discontinuityCheck, sixtyFps, aggBitRate, initialBitRate, maximumBitRate);
        saveNativeCrashlytics(reportTrueErrorsToGoogleServer);
        mVersionLabel = benchmarkTag;
        DebugScreenController.getInstance().setLabel(mVersionLabel);
    }

    @Override
    public void setPlayerConfiguration2(boolean discontinuityCheck, boolean sixtyFps, boolean aggBitRate, int initialBitRate, int maximumBitRate) {
        Logger2.i("Nex_BridgedPlayer", "setPlayerConfiguration2()");
        Logger2.i("Nex_BridgedPlayer", String.format("setPlayerConfiguration2(discontinuityCheck: %b, sixtyFps: %b, aggBitRate: %b, initialBitRate: %d, maximumBitRate: %d)",
                discontinuityCheck, sixtyFps, aggBitRate, initialBitRate, maximumBitRate));
        // aggressiveBitrate is actually the opposite of what we want to pass in here.
        setMaxBitrate(maximumBitRate);
        super.setInitialBitrate(initialBitRate);
        // aggBitRate true maps to policy 0 and false to policy 1.
        int aggBitRateMode = aggBitRate ? 0 : 1;
        super.setABRSwitchPolicy(aggBitRateMode);
    }

    @Override
    public void setMaxBitrate(int maximumBitRate) {
        // This override also runs when setPlayerConfiguration2 applies the maximum.
        super.setMaxBitrate(maximumBitRate);
        Logger2.i("Nex_BridgedPlayer", "setMaxBitrate()");
    }

    @Override
    public void resize(int leftMargin, int topMargin, int width, int height) {
        Logger2.i("Nex_BridgedPlayer", String.format("resize(leftMargin: %d, topMargin: %d, width: %d, height: %d)", leftMargin, topMargin, width, height));
        super.resize(leftMargin, topMargin, width, height);
    }

    /**
     * Marks the item held by the base controller so later heartbeats stop subtracting its end
     * trim; with no item this does nothing.
     */
    @Override
    public void extended() {
        Logger2.i("Nex_BridgedPlayer", "extended()");
        if(getPlaybackItem() != null){
            getPlaybackItem().isExtended(true);
        }
    }

    @Override
    public void setVolume(int volume) {
        Logger2.i("Nex_BridgedPlayer", "setVolume() volume=" + volume);
        // 0..100 becomes 0..1: 50 becomes 0.5.
        super.setVolume(volume/100f);
    }

    /**
     * Plays the audio stream at this index among the content's audio streams, in the engine's order.
     */
    @Override
    public void setAudioTrack(int audioTrackIndex) {
        Logger2.i("Nex_BridgedPlayer", "setAudioTrack() " + audioTrackIndex);
        NexContentInformation info = getPlayer().getContentInfo();
        // audio counts only type-0 streams, so index 1 picks the second such stream even when
        // other streams lie between; the current text and video stream ids are kept. Missing
        // content info or an index past the last match changes nothing.
        for (int i = 0, audio = 0; info != null && i < info.mStreamNum; i++) {
            if (info.mArrStreamInformation[i].mType == 0 && audio++ == audioTrackIndex) {
                getPlayer().setMediaStream(info.mArrStreamInformation[i].mID, info.mCurrTextStreamID, info.mCurrVideoStreamID, -1);
                return;
            }
        }
    }

    @Override
    public void openURL(String url) {
    }

    @Override
    public void captionSetting(Boolean enabled, CaptionBridge.CaptionSource captionSource, CaptionBridge.CaptionDisplay captionDisplay, CaptionBridge.FontFamily fontFamily, CaptionBridge.FontSize fontSize, CaptionBridge.FontEdge fontEdge, CaptionBridge.CaptionColor captionForegroundColor, CaptionBridge.CaptionColor captionBackgroundColor, CaptionBridge.CaptionColor windowColor, CaptionBridge.CaptionColor edgeColor, CaptionBridge.Opacity textOpacity, CaptionBridge.Opacity backgroundOpacity, CaptionBridge.Opacity windowOpacity) {

        // Captions are switched on or off first; a style is applied only when enabled, and only
        // the DEFAULT and Custom display values set one.
        toggleClosedCaptions(enabled);

        if (enabled){
            switch(captionDisplay){
                case DEFAULT:
                    setCaptionStyle(mCaptionUtil.getDefaultCaptionStyle());
                    break;
                case Custom:
                    setCaptionStyle(mCaptionUtil.getCustomStyle(fontFamily , fontSize, fontEdge, captionForegroundColor, captionBackgroundColor, windowColor,
                            edgeColor, textOpacity, backgroundOpacity, windowOpacity));
                    break;
            }
        }
    }

    @Override
    public void ImaAdStarted(String adId,
                             int w, int h, int adPosition, String adTitle,
                             String adDescription, Ad ad,
                             AdEvent.AdEventType adEventType) {
        // IMA hands the creative id fifth and the ad's title sixth.
        isDaiAd = true;
        this.adTitle = adDescription;
    }

    /**
     * Ignores its argument and plays the item stored by the latest Play, which on the IMA path is
     * the same item passed to setPlaybackItem.
     */
    @Override
    public void onImaPlaybackItemReady(PlaybackItem2 item) {
        this.willPlay(playbackItem);
        startPlay();
    }


    @Override
    public void ImaAdBreakStarted() {

    }

    @Override
    public void ImaAdBreakEnded() {

    }

    @Override
    public void ImaOnAdCompleted() {
        // Clears the DAI ad state so errors after the ad aren't attributed to it.
        isDaiAd = false;
        adTitle="NA";
    }

    @Override
    public void ImaAdPods(String adPodString) {
    }

    @Override
    public void ImaOnAdPaused() {

    }

    @Override
    public void ImaOnAdResumed() {

    }

    @Override
    public void ImaOnAdPeriodStarted() {
    }

    @Override
    public void ImaOnAdSkipped() {

    }

    @Override
    public void ImaOnAdPeriodEnded() {

    }

    @Override
    public void onImaPlaybackItemError(PlaybackItem2 item) {

    }

    @Override
    public void reqPayload(String reqPayload) {
        Logger2.e("Nex_BridgedPlayer","New reqPayload:"+reqPayload);
        // The new payload replaces the HTTP header the player sends.
        updateHttpHeader(reqPayload);
    }

    @Override
    public void ImaStreamId(String streamId) {

    }

    @Override
    public void getConfiguration() {

    }

    @Override
    public void onForceImmersive(Boolean isListening, Boolean isListeningAmbient) {

    }

    @Override
    public void channelList(String[] channels) {

    }

    @Override
    public void sendFeedback(String category, String feedback) {

    }

    @Override
    public void exitApplication() {

    }

    @Override
    public void networkError() {

    }

    @Override
    public void setLocalStorage(String id) {

    }

    @Override
    public void setToken(String token) {

    }

    @Override
    public void setProfile(String localStorageId, boolean reminders) {

    }

    @Override
    public void setFeatures(String feature) {

    }

    @Override
    public void setRemoteConfig(String data) {

    }

    @Override
    public void programInfo(ProgramMetadata currentProgram, JSONObject upcomingProgram) {

    }

    @Override
    public void gnChannelList(JSONObject nexguideChannelList) {

    }

    @Override
    public void setOrientation(String orientation) {

    }

    @Override
    public void resizeVideo(int x, int y, int width, int height, int opacity, boolean fullscreen) {

    }

    @Override
    public void upgradeApp() {

    }

    @Override
    public void upNext(VideoPlayerBridge.PlayRequest nextPlayRequest) {
        Logger2.i("Nex_BridgedPlayer", "upNext()");
        // Only the latest request is kept; it runs when the current stream ends, and any Play
        // before then discards it.
        mNextPlayRequest = nextPlayRequest;
    }

}
