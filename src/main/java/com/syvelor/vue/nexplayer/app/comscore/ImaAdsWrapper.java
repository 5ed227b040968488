/*
 * Wraps the Google IMA SDK dynamic ad insertion flow. It builds a live or VOD stream request with
 * ad tag parameters, receives the stream URL and ad lifecycle events, and relays them to
 * registered ImaAdListener objects and to the JsBridge video player. Callers set the item with
 * setAdTagParameters before requestAndPlayAds, because buildStreamRequest reads those fields. One
 * response per request is guarded by isPendingResponse and a 15-second timeout Handler. Player
 * heartbeats feed back the position and duration that the SDK polls through the anonymous
 * VideoStreamPlayer, and stop or destroy tear the session down.
 */
package com.syvelor.vue.nexplayer.app.comscore;

import android.content.ContentResolver;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.provider.Settings;
import android.view.ViewGroup;

import com.google.ads.interactivemedia.v3.api.AdErrorEvent;
import com.google.ads.interactivemedia.v3.api.AdErrorEvent.AdErrorListener;
import com.google.ads.interactivemedia.v3.api.AdEvent;
import com.google.ads.interactivemedia.v3.api.AdEvent.AdEventListener;
import com.google.ads.interactivemedia.v3.api.AdsLoader;
import com.google.ads.interactivemedia.v3.api.AdsManagerLoadedEvent;
import com.google.ads.interactivemedia.v3.api.AdsRenderingSettings;
import com.google.ads.interactivemedia.v3.api.AdsRequest;
import com.google.ads.interactivemedia.v3.api.CuePoint;
import com.google.ads.interactivemedia.v3.api.ImaSdkFactory;
import com.google.ads.interactivemedia.v3.api.ImaSdkSettings;
import com.google.ads.interactivemedia.v3.api.StreamDisplayContainer;
import com.google.ads.interactivemedia.v3.api.StreamManager;
import com.google.ads.interactivemedia.v3.api.StreamRequest;
import com.google.ads.interactivemedia.v3.api.UiElement;
import com.google.ads.interactivemedia.v3.api.player.VideoProgressUpdate;
import com.google.ads.interactivemedia.v3.api.player.VideoStreamPlayer;
import com.google.ads.interactivemedia.v3.api.player.VideoStreamPlayer.VideoStreamPlayerCallback;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.syvelor.vue.core.model.MediaTypes;
import com.syvelor.vue.core.util.Logger2;
import com.syvelor.vue.core.util.SafeJson;
import com.syvelor.vue.nexplayer.app.Player;
import com.syvelor.vue.nexplayer.app.playback.DfpItem;
import com.syvelor.vue.nexplayer.app.playback.PlaybackItem2;
import com.syvelor.vue.webview.bridge.JsBridge;
import com.syvelor.vue.webview.bridge.VideoPlayerBridge;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Acts as the error and event listener for both the AdsLoader and the StreamManager, and as a
 * Player.Listener2 so playback stop and heartbeats reach it. Callbacks all touch the same
 * unsynchronized fields, so they are expected on one thread.
 */
public class ImaAdsWrapper implements AdErrorListener, AdEventListener, AdsLoader.AdsLoadedListener, Player.Listener2 {

    private final String LOG_TAG = "Nex_ImaAdsWrapper";
    private PlaybackItem2 playbackItem;

    private ViewGroup mAdUiContainer;

    private String csid;
    private String age;
    private String gender;
    private String playerProfile;
    private String dma;
    private String device;
    private String genre;
    private Map<String, String> mAmazonAds;

    private Context mContext;

    private ImaSdkFactory mSdkFactory;
    private com.google.ads.interactivemedia.v3.api.AdsLoader mAdsLoader;
    private AdsRequest mAdsRequest;
    private StreamDisplayContainer mDisplayContainer;
    private StreamManager mStreamManager;
    private String adContentId;
    private String adID = null;
    /**
     * Starts as true and keeps that value until one of the ad ID lookups succeeds, so early
     * requests send imafw_lat=1.
     */
    private boolean limitedAdTracking = true;
    private boolean isAmazonDevice = false;

    /**
     * Ensures ImaAdStarted fires once per ad: set by the first STARTED or quartile event and
     * cleared on completion, period end, break end, error and stop.
     */
    private boolean adStartedTriggered = false;

    private String mSessionId;
    /**
     * Holds the cue point JSON text built on CUEPOINTS_CHANGED. Reset to "" for each new request.
     */
    private String cues;
    private JSONArray mcidSegment;

    /**
     * The no-argument Handler binds to the Looper of the constructing thread, so the timeout
     * runnable runs on that thread.
     */
    private Handler imaSdkTimeoutHandler = new Handler();

    /**
     * True from buildStreamRequest until the first stream URL, an error, a timeout, stop or
     * destroy. loadUrl and onAdsManagerLoaded use it to tell a current response from a stale one.
     */
    private boolean isPendingResponse = false;

    private final ArrayList<ImaAdListener> eventListeners = new ArrayList<ImaAdListener>();

    /**
     * Callbacks the SDK registers through the VideoStreamPlayer. onTimedMetadata forwards stream
     * metadata to them.
     */
    private List<VideoStreamPlayerCallback> mPlayerCallbacks;
    /**
     * Content duration in seconds, written by onHeartbeat. Zero means not yet known.
     */
    private long mDuration;
    /**
     * Content playhead in milliseconds, taken from the wall-clock position for live items and the
     * plain position otherwise.
     */
    private long mPosition;
    /**
     * Limits the cue point report to once per request. buildStreamRequest clears it, and the first
     * CUEPOINTS_CHANGED sets it.
     */
    private boolean mCuepointUpdated;

    /**
     * Posted 15000 ms after each stream request. It runs only if none of onAdsManagerLoaded,
     * onAdError, stop or destroy removed it first. It then reports a timeout error to the bridge
     * and calls stop, which clears isPendingResponse so a late response is treated as stale.
     */
    private Runnable imaSdkTimeoutThread = new Runnable() {
        @Override
        public void run() {
            Logger2.i(LOG_TAG, "*** imaSdkTimeoutThread ***");
            JsBridge.getInstance().videoPlayer.onError(VideoPlayerBridge.ErrorCode.MEDIA_TIMEOUT_IMA_SDK, "MEDIA_TIMEOUT_IMA_SDK Error");
            stop();
        }
    };

    /**
     * Builds one display container that is reused for every request. It also starts the ad ID
     * lookup, which finishes later, so limitedAdTracking may still hold its default when the first
     * request is built.
     */
    public ImaAdsWrapper(Context context, ViewGroup adUiContainer) {
        mContext = context;
        mAdUiContainer = adUiContainer;

        mSdkFactory = ImaSdkFactory.getInstance();
        mPlayerCallbacks = new ArrayList<VideoStreamPlayerCallback>();
        mDisplayContainer = mSdkFactory.createStreamDisplayContainer();
        // A case-insensitive match on the manufacturer picks the synchronous Settings.Secure read
        // instead of the background Play Services lookup.
        isAmazonDevice = android.os.Build.MANUFACTURER.equalsIgnoreCase("amazon");
        if (isAmazonDevice) {
            adID();
        } else {
            new AdIdFetchTask().execute();
        }
    }

    /**
     * Creates a fresh loader with this object as its error and loaded listener. It is called on
     * every requestAndPlayAds, and the previous loader reference is simply replaced.
     */
    private void createAdsLoader() {
        ImaSdkSettings imaSdkSettings = ImaSdkFactory.getInstance().createImaSdkSettings();
        imaSdkSettings.setPlayerType("NexPlayer");

        mAdsLoader = mSdkFactory.createAdsLoader(mContext, imaSdkSettings);
        mAdsRequest = mSdkFactory.createAdsRequest();
        mAdsLoader.addAdErrorListener(this);
        mAdsLoader.addAdsLoadedListener(this);
    }

    /*
     * When we are done with IMA SDK(Live channel or VOD movie), we should clean up the assets(like listener removing, stream destroy )
     */
    public void destroy() {
        // Unlike stop, this also drops every ImaAdListener and skips contentComplete. The wrapper
        // needs addEventListener calls again before it is reused.
        imaSdkTimeoutHandler.removeCallbacks(imaSdkTimeoutThread);
        isPendingResponse = false;
        adStartedTriggered = false;

        eventListeners.clear();
        if (mAdsLoader != null) {
            mAdsLoader.removeAdErrorListener(this);
            mAdsLoader.removeAdsLoadedListener(this);
            mAdsLoader = null;
        }

        if (mStreamManager != null) {
            mStreamManager.destroy();
        }
        mSessionId = null;
        mStreamManager = null;
    }

    /**
     * Copies the targeting values from the item's freeWheelItem into fields that
     * buildStreamRequest reads, so it has to run before requestAndPlayAds. The mAmazonAds map is
     * used as given and later iterated for every request.
     */
    public void setAdTagParameters(PlaybackItem2 playbackItem, String device, Map<String, String> mAmazonAds) {
        Logger2.i(LOG_TAG, "setAdTagParameters");

        this.playbackItem = playbackItem;
        this.csid = this.playbackItem.freeWheelItem.csid;
        this.age = this.playbackItem.freeWheelItem.age;
        this.gender = this.playbackItem.freeWheelItem.gender;
        this.playerProfile = this.playbackItem.freeWheelItem.profile;
        this.dma = this.playbackItem.freeWheelItem.dma;
        this.device = device;
        this.genre = this.playbackItem.freeWheelItem.genre;
        this.mcidSegment = this.playbackItem.freeWheelItem.mcid;
        this.mAmazonAds = mAmazonAds;
        adContentId = this.playbackItem.freeWheelItem.adContentId;
    }

    /*
     * Creates a new ads loader and requests the DAI stream for the given item
     */
    public void requestAndPlayAds(DfpItem dfpItem) {
        // Resets per-request state before building the request. Position and duration return to
        // zero so getContentProgress reports not-ready until fresh heartbeats arrive.
        Logger2.i(LOG_TAG, "requestAndPlayAds");
        mPosition = 0;
        mDuration = 0;
        mSessionId = null;
        cues = "";
        createAdsLoader();
        // requestStream returns at once. The result arrives later through onAdsManagerLoaded or
        // onAdError, or the timeout fires.
        mAdsLoader.requestStream(buildStreamRequest(dfpItem));
        Logger2.i(LOG_TAG, "AdsResp:" + mAdsRequest.getAdsResponse());
    }

    /*
        Stop IMA SDK
     */
    public void stop() {
        imaSdkTimeoutHandler.removeCallbacks(imaSdkTimeoutThread);
        isPendingResponse = false;
        adStartedTriggered = false;

        if (mAdsLoader != null) {
            // Tells the loader that content is finished before the listeners are detached and the
            // reference dropped. The StreamManager's listeners are also removed, so no callbacks
            // reach this object after destroy.
            mAdsLoader.contentComplete();
            mAdsLoader.removeAdErrorListener(this);
            mAdsLoader.removeAdsLoadedListener(this);
            mAdsLoader = null;
        }

        if (mStreamManager != null) {
            mStreamManager.removeAdErrorListener(this);
            mStreamManager.removeAdEventListener(this);
            mStreamManager.destroy();
        }

        // Keeps eventListeners, unlike destroy, so the same listeners receive events from the next
        // requestAndPlayAds.
        mSessionId = null;
        mStreamManager = null;
        mPosition = 0;
        mDuration = 0;

    }

    /*
        Build IMA Stream Request(AdTags, etc...)
     */
    private StreamRequest buildStreamRequest(DfpItem dfpItem) {

        Logger2.i(LOG_TAG, "buildStreamRequest");

        // Clearing the flag here lets the first CUEPOINTS_CHANGED of this request publish its cue
        // points again.
        mCuepointUpdated = false;

        // Two distinct random ids. The second call loops until its value differs from the first,
        // and the first is also reused as the vcid2 fallback below.
        long tempPV = generateRandomNumber(0);
        long playerviwID = generateRandomNumber(tempPV);

        VideoStreamPlayer videoStreamPlayer = createVideoStreamPlayer();
        // The shared container gets a new VideoStreamPlayer each request. The old anonymous player
        // no longer receives loadUrl from the SDK.
        mDisplayContainer.setVideoStreamPlayer(videoStreamPlayer);
        mDisplayContainer.setAdContainer(mAdUiContainer);

        StreamRequest request;

        // Live items are requested by assetId, everything else as VOD by cId and vId. No API key
        // is passed in either case.
        if (dfpItem.daiType == MediaTypes.AdProvider.Dfp_live) {
            request = mSdkFactory.createLiveStreamRequest(dfpItem.assetId, null, mDisplayContainer);
        } else {
            request = mSdkFactory.createVodStreamRequest(dfpItem.cId, dfpItem.vId, null, mDisplayContainer);
        }

        Map<String, String> adTagParameters = new HashMap<String, String>();

        // Parameters are added in a fixed order, and later puts replace earlier ones with the same
        // key. Values from dfpItem.adTags go in first, the profile fields next, and the mAmazonAds
        // entries last, so these can override any key. A key whose value cannot be read is logged
        // and skipped.
        if (dfpItem.adTags != null) {
            Iterator<String> keys = dfpItem.adTags.keys();

            while (keys.hasNext()) {
                String key = keys.next();
                try {
                    adTagParameters.put(key, String.valueOf(dfpItem.adTags.get(key)));
                } catch (JSONException exe) {
                    Logger2.i(LOG_TAG, "JSONException:" + exe.toString());
                }
            }
        }


        // The imafw_ prefixed keys pass through the IMA request as parameters for the ad server
        // behind it.
        adTagParameters.put("imafw_csid", csid);
        adTagParameters.put("imafw_k1", age);
        // When age equals "A", gender, dma and the mcid segments are all left out and the coppa
        // flag is added instead.
        if (!age.equals("A")) {
            adTagParameters.put("imafw_k2", gender);
        }
        adTagParameters.put("imafw_prof", playerProfile);
        if (!age.equals("A")) {
            adTagParameters.put("imafw_dma", dma);
        }

        if (!SafeJson.isNullOrEmptyOrContentIsNull(adContentId)) {
            adTagParameters.put("imafw_extVID", adContentId);
        }

        // Sent as "1" or "0" from whatever value the ad ID lookup has set by now.
        adTagParameters.put("imafw_lat", limitedAdTracking ? "1" : "0");


        if (!SafeJson.isNullOrEmptyOrContentIsNull(genre)) {
            try {
                adTagParameters.put("imafw_genre", URLEncoder.encode(genre, "UTF-8"));
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }

        adTagParameters.put("imafw_vp", String.valueOf(tempPV));
        adTagParameters.put("imafw_pv", String.valueOf(playerviwID));

        // Uses hashedProfile when it is present, and otherwise the first random id. For example,
        // with tempPV 4821 and no profile the value is "380903:4821".
        if(!SafeJson.isNullOrEmptyOrContentIsNull(dfpItem.hashedProfile)) {
            adTagParameters.put("imafw__fw_vcid2", "380903:" + dfpItem.hashedProfile);
        }else{
            adTagParameters.put("imafw__fw_vcid2", "380903:" + String.valueOf(tempPV));
        }


        if (age.equals("A")) {
            adTagParameters.put("imafw__fw_coppa", "1");
        }

        // Each segment becomes its own key with the value "1". For example, a segment "a b" is
        // URL-encoded to the key "imafw_a+b".
        if (!age.equals("A")) {
            if (mcidSegment != null && mcidSegment.length() > 0) {
                for (int i = 0; i < mcidSegment.length(); i++) {
                    try {
                        String segment = mcidSegment.getString(i);

                        try {
                            adTagParameters.put("imafw_" + URLEncoder.encode(segment, "UTF-8"), "1");
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        // Entries are copied with toString on both key and value, after all other parameters, so a
        // matching key here wins.
        Iterator it = mAmazonAds.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry pair = (Map.Entry) it.next();
            adTagParameters.put(pair.getKey().toString(), pair.getValue().toString());
        }
        Logger2.i(LOG_TAG, "IMASDK adTagParameters=" + adTagParameters.toString());
        request.setAdTagParameters(adTagParameters);
        Logger2.i(LOG_TAG, "IMASDK adTagParameters=");

        // Start the SDK Timeout Handler
        imaSdkTimeoutHandler.postDelayed(imaSdkTimeoutThread, 15000);
        // The request now counts as pending. Only the first loadUrl after this hands a URL to
        // listeners, and adStartedTriggered starts clear for the new stream.
        isPendingResponse = true;
        adStartedTriggered = false;
        return request;
    }

    public void addEventListener(ImaAdListener listener) {
        this.eventListeners.add(listener);
    }

    public void removeEventListener(ImaAdListener listener) {
        this.eventListeners.remove(listener);
    }

    /**
     * Player interface that the IMA SDK drives. It hands over the stitched stream URL, registers
     * metadata callbacks and polls content progress. Ad break and period callbacks here only log,
     * because listeners are notified from onAdEvent instead.
     */
    private VideoStreamPlayer createVideoStreamPlayer() {
        return new VideoStreamPlayer() {

            @Override
            public void loadUrl(String url, List<HashMap<String, String>> subtitles) {
                Logger2.i(LOG_TAG, "Stream url is " + url);
                Logger2.i(LOG_TAG, "IMA SessionID is " + mSessionId);
                // The first URL while a request is pending is stored in the playback item along
                // with the current session id and sent to every listener. The flag is cleared
                // first, so a repeated or late loadUrl only logs a warning.
                if (isPendingResponse) {
                    isPendingResponse = false;
                    // URL found: hand the playback item to the listeners
                    playbackItem.setUrl(url);
                    playbackItem.dfpItem.setSessionId(mSessionId);
                    for (ImaAdListener listener : eventListeners) {
                        listener.onImaPlaybackItemReady(playbackItem);
                    }
                } else { // Recevied response callback after prior failover call back
                    Logger2.w(LOG_TAG, "Something is wrong. Not wating for any response from IMA SDK");
                }
            }

            @Override
            public void addCallback(VideoStreamPlayerCallback videoStreamPlayerCallback) {
                // The SDK adds callbacks here, and onTimedMetadata later feeds stream metadata to
                // every registered one.
                mPlayerCallbacks.add(videoStreamPlayerCallback);
            }

            @Override
            public void removeCallback(VideoStreamPlayerCallback videoStreamPlayerCallback) {
                mPlayerCallbacks.remove(videoStreamPlayerCallback);
            }

            @Override
            public void onAdBreakStarted() {
                Logger2.i(LOG_TAG, "Ad Break Started\n");
            }

            @Override
            public void onAdBreakEnded() {
                Logger2.i(LOG_TAG, "Ad Break Ended\n");
            }

            @Override
            public void onAdPeriodStarted() {
                Logger2.i(LOG_TAG, "onAdPeriodStarted\n");
            }

            @Override
            public void onAdPeriodEnded() {
                Logger2.i(LOG_TAG, "onAdPeriodEnded");
            }

            @Override
            public void seek(long timeMs) {
                Logger2.i(LOG_TAG, "seek to " + timeMs);
            }

            @Override
            public VideoProgressUpdate getContentProgress() {

                // Until a heartbeat has supplied both a non-zero position and duration, the SDK
                // gets VIDEO_TIME_NOT_READY.
                if (mDuration == 0 || mPosition == 0) {
                    return VideoProgressUpdate.VIDEO_TIME_NOT_READY;
                }

                // mDuration is kept in seconds and converted back to milliseconds here. For
                // example, 600 s becomes 600000 ms, reported with a position such as 125000 ms.
                long duration = mDuration * 1000;
                return new VideoProgressUpdate(mPosition, duration);
            }

            @Override
            public int getVolume() {
                return 1;
            }
        };
    }

    @Override
    public void onAdError(AdErrorEvent adErrorEvent) {
        // Any error from the loader or the stream manager ends the request. The timeout is
        // cancelled, the bridge and each listener get an error, and the pending and started flags
        // are cleared, so a later loadUrl is ignored.
        Logger2.e(LOG_TAG, "OnError:" + adErrorEvent.getError().getMessage());
        imaSdkTimeoutHandler.removeCallbacks(imaSdkTimeoutThread);

        JsBridge.getInstance().videoPlayer.onError(VideoPlayerBridge.ErrorCode.MEDIA_ERR_IMA_SDK, "IMA SDK Error");
        for (ImaAdListener listener : eventListeners) {
            listener.onImaPlaybackItemError(playbackItem);
        }
        isPendingResponse = false;
        adStartedTriggered = false;
    }

    @Override
    public void onAdEvent(AdEvent adEvent) {
        // Maps SDK ad events onto ImaAdListener calls. Each case calls every listener in
        // registration order. Types not handled here are only logged by the default case.
        switch (adEvent.getType()) {

            // CONTENT_PAUSE_REQUESTED and AD_BREAK_STARTED share this branch, and each one calls
            // ImaAdBreakStarted.
            case CONTENT_PAUSE_REQUESTED:
            case AD_BREAK_STARTED: {
                Logger2.i(LOG_TAG, "AD_BREAK_STARTED");

                for (ImaAdListener listener : eventListeners) {
                    listener.ImaAdBreakStarted();
                }
                break;
            }

            case AD_PROGRESS:
                break;

            case AD_PERIOD_STARTED: {
                Logger2.i(LOG_TAG, "AD_PERIOD_STARTED");

                for (ImaAdListener listener : eventListeners) {
                    listener.ImaOnAdPeriodStarted();
                }
                break;
            }

            case AD_PERIOD_ENDED: {
                // A period end clears adStartedTriggered, so the next ad's STARTED or quartile
                // event fires ImaAdStarted again.
                adStartedTriggered = false;
                Logger2.i(LOG_TAG, "AD_PERIOD_ENDED");
                for (ImaAdListener listener : eventListeners) {
                    listener.ImaOnAdPeriodEnded();

                }
                break;
            }

            // Both the break-end and content-resume events clear adStartedTriggered and call
            // ImaAdBreakEnded.
            case AD_BREAK_ENDED:
            case CONTENT_RESUME_REQUESTED:
                adStartedTriggered = false;
                Logger2.i(LOG_TAG, "AD_BREAK_ENDED");

                for (ImaAdListener listener : eventListeners) {
                    listener.ImaAdBreakEnded();
                }
                break;

            case RESUMED: {
                Logger2.i(LOG_TAG, "RESUMED");

                for (ImaAdListener listener : eventListeners) {
                    listener.ImaOnAdResumed();
                }
                break;
            }
            case PAUSED: {
                Logger2.i(LOG_TAG, "PAUSED");

                for (ImaAdListener listener : eventListeners) {
                    listener.ImaOnAdPaused();
                }
                break;
            }

            case SKIPPED: {
                Logger2.i(LOG_TAG, "SKIPPED");

                for (ImaAdListener listener : eventListeners) {
                    listener.ImaOnAdSkipped();
                }

                break;
            }

            case COMPLETED:
                adStartedTriggered = false;
                Logger2.i(LOG_TAG, "COMPLETED ");
                // get extra data from the ad
                if (adEvent.getAdData() != null) {
                    Map<String, String> adData = adEvent.getAdData();
                    for (Map.Entry<String, String> entry : adData.entrySet()) {
                        Logger2.e(LOG_TAG, "Key:" + entry.getKey() + " Value:" + entry.getValue());
                    }
                }
                for (ImaAdListener listener : eventListeners) {
                    listener.ImaOnAdCompleted();
                }
                break;

            case FIRST_QUARTILE:
            case MIDPOINT:
            case THIRD_QUARTILE:
            case STARTED:

                Logger2.i(LOG_TAG, "Event: " + adEvent.getType());
                // Whichever of STARTED or a quartile arrives first after a reset fires
                // ImaAdStarted once. Later quartiles of the same ad are skipped until COMPLETED or
                // a break or period end clears the flag.
                if(!adStartedTriggered){
                    if (adEvent.getAd() != null) {
                        Logger2.i(LOG_TAG, "Ad title: " + adEvent.getAd().getTitle() + ", Description: " + adEvent.getAd().getDescription() + ", ContentType: " + adEvent.getAd().getContentType() + ", Duration: " + adEvent.getAd().getDuration());
                        if (adEvent.getAd().getAdPodInfo() != null) {
                            Logger2.i(LOG_TAG, "Showing ad " + adEvent.getAd().getAdPodInfo().getAdPosition() + "/" + adEvent.getAd().getAdPodInfo().getTotalAds() + ", bumper: " + adEvent.getAd().getAdPodInfo().isBumper() + ", title: " + adEvent.getAd().getTitle() + ", Description: " + adEvent.getAd().getDescription() + ", ContentType: " + adEvent.getAd().getContentType() + ", Duration: " + adEvent.getAd().getDuration());
                            for (ImaAdListener listener : eventListeners) {
                                listener.ImaAdStarted(adEvent.getAd().getContentType(), (int) adEvent.getAd().getDuration(), adEvent.getAd().getAdPodInfo().getAdPosition(), adEvent.getAd().getAdPodInfo().getTotalAds(), adEvent.getAd().getCreativeId(), adEvent.getAd().getTitle(), adEvent.getAd(), adEvent.getType());
                            }
                        } else {
                            Logger2.i(LOG_TAG, "event.getAd().getAdPodInfo() is null ");
                            for (ImaAdListener listener : eventListeners) {
                                listener.ImaAdStarted(adEvent.getAd().getContentType(), (int) adEvent.getAd().getDuration(), 0, 0, adEvent.getAd().getCreativeId(), adEvent.getAd().getTitle(), adEvent.getAd(), adEvent.getType());
                            }
                        }
                    } else {
                        // Without ad data, listeners still get ImaAdStarted, with null content
                        // type and ad, zero duration and position, and "NA" for creative id and
                        // title.
                        Logger2.i(LOG_TAG, "event.getAd() is null ");
                        for (ImaAdListener listener : eventListeners) {
                            listener.ImaAdStarted(null, 0, 0, 0, "NA", "NA", null, adEvent.getType());
                        }
                    }
                    adStartedTriggered = true;
                }
                break;

            // Rebuilds the cue point list as JSON text. For example, two cue points 10.0–40.0 (not
            // played) and 100.0–130.0 (played) give {"cuepoints": { "count": "2", "cueitems":
            // [{"start": "10.0", "end": "40.0", "played": "false"},{"start": "100.0", "end":
            // "130.0", "played": "true"}]}}. With no stream manager or no cue points, cues stays
            // "".
            case CUEPOINTS_CHANGED:
                cues = "";
                if (mStreamManager != null && mStreamManager.getCuePoints() != null && !mStreamManager.getCuePoints().isEmpty()) {
                    cues = String.format(Locale.US, "{\"cuepoints\": { \"count\": \"%d\", \"cueitems\": [", mStreamManager.getCuePoints().size());
                    for (int index = 0; index < mStreamManager.getCuePoints().size(); index++) {
                        cues = cues + String.format("{\"start\": \"%s\", \"end\": \"%s\", \"played\": \"%b\"}", String.valueOf(mStreamManager.getCuePoints().get(index).getStartTime()), String.valueOf(mStreamManager.getCuePoints().get(index).getEndTime()), mStreamManager.getCuePoints().get(index).isPlayed());
                        if (index == mStreamManager.getCuePoints().size() - 1) {
                            cues = cues + "]";
                        } else {
                            cues = cues + ",";
                        }
                    }
                    cues = cues + "}}";
                }

                // Only the first cue point change of a request reaches listeners and the bridge.
                // Later changes update cues but are not published until buildStreamRequest clears
                // the flag.
                if (!mCuepointUpdated) {
                    for (ImaAdListener listener : eventListeners) {
                        listener.ImaAdPods(cues);
                    }
                    Logger2.i(LOG_TAG, cues);
                    JsBridge.getInstance().videoPlayer.onImaAdPodsReceived(cues);
                    mCuepointUpdated = true;
                }

                break;


            default:
                Logger2.i(LOG_TAG, String.format("Event: %s\n", adEvent.getType()));
                break;
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onAdsManagerLoaded(AdsManagerLoadedEvent event) {
        Logger2.i(LOG_TAG, "onAdsManagerLoaded:");

        // Stop the timer, we received the onAdsManagerLoaded callback now. 
        imaSdkTimeoutHandler.removeCallbacks(imaSdkTimeoutThread);

        // Ads were successfully loaded, so get the StreamManager.
        mStreamManager = event.getStreamManager();
        // The stream manager sends its errors and ad events to the same onAdError and onAdEvent
        // used for the loader, and stop removes both listeners again.
        mStreamManager.addAdErrorListener(this);
        mStreamManager.addAdEventListener(this);

        AdsRenderingSettings adsRenderingSettings = mSdkFactory.createAdsRenderingSettings();
        // An empty UI element set asks the SDK to show none of its own on-screen ad UI.
        adsRenderingSettings.setUiElements(new HashSet<UiElement>());
        mStreamManager.init(adsRenderingSettings);

        // The stream id must be stored before loadUrl runs, because loadUrl copies mSessionId into
        // the playback item's dfpItem.
        mSessionId = mStreamManager.getStreamId();
        Logger2.i(LOG_TAG, "IMA StreamID:" + mStreamManager.getStreamId());
        /*
         * Now we can simply wait for ad events
         * and load the video stream url when we are ready to play
         */
        for (ImaAdListener listener : eventListeners) {
            listener.ImaStreamId(mSessionId);
        }

        for (int cuepointIndex = 0; cuepointIndex < mStreamManager.getCuePoints().size(); cuepointIndex++) {
            CuePoint cuePoint = mStreamManager.getCuePoints().get(cuepointIndex);
            Logger2.i(LOG_TAG, "onAdsManagerLoaded:CuePoint " + cuepointIndex + ":Start:" + cuePoint.getStartTime() + " End:" + cuePoint.getEndTime() + " Played:" + cuePoint.isPlayed());
        }

        // When nothing is pending, because the timeout has fired or stop or an error already ran,
        // this manager belongs to an abandoned request and is torn down through stop.
        if (!isPendingResponse) {
            Logger2.w(LOG_TAG, "This onAdsManagerLoaded callback is for previosu request. We already failover to clear stream");
            stop();
        }
    }

    @Override
    public void willPlay(Player player) {
    }

    @Override
    public void onReady(Player player) {
    }

    @Override
    public void onPlay(Player player) {
    }

    @Override
    public void onPause(Player player) {
    }

    @Override
    public void onResume(Player player) {
    }

    @Override
    public void onStop(Player player) {
        // A player stop ends the IMA session too, while keeping the listeners registered for a
        // later request.
        stop();
    }

    @Override
    public void onBuffer(Player player) {
    }

    @Override
    public void onStreamEnded(Player player) {
    }

    @Override
    public void onError(Player player, Exception e) {
    }

    @Override
    public void onEsni() {
    }


    @Override
    public void onHeartbeat(PlaybackItem2 playbackItem, String playheadDateTime, long duration, long position, float rate, long downloadSpeed, long positionWallClock) {
        // Live items report the playhead as wall-clock time, so the SDK's progress polls follow
        // the live timeline rather than the position within the stream.
        if(playbackItem.isLive()){
            mPosition = positionWallClock;
        }else{ 
            mPosition = position;
        }

        // Durations of five minutes or less fall back to the airing duration, if there is one.
        // mDuration is in seconds either way.
        if(duration > 5 * 60 * 1000){
            mDuration = duration / 1000;
        }else if(!SafeJson.isNullOrEmpty(playbackItem.freeWheelItem.airingDuration)) {
            // When airingDuration is empty or not a plain integer string, the previous mDuration is
            // kept.
            try {
                mDuration = Integer.valueOf(playbackItem.freeWheelItem.airingDuration);
            } catch (NumberFormatException e) {
                Logger2.w(LOG_TAG, "NumberFormatException:" + e.toString());
            }
        }
    }



    @Override
    public void onTimedMetadata(String userText, String videoText, long timestamp) {
        // Passes videoText to every SDK callback registered through addCallback. userText is not
        // forwarded.
        for (VideoStreamPlayerCallback callback : mPlayerCallbacks) {
            callback.onUserTextReceived(videoText);
        }
    }

    @Override
    public void onAvailableBitrates(List<Integer> availableBitratesList) {

    }

    @Override
    public void onAvailablePlaybackSpeeds(List<Float> availablePlaybackSpeeds) {

    }

    @Override
    public void onStatisticListener(int downloadSpeed, int bitrate, int fps, int framePeriod, int droppedFrames, int bufferLength, int maxBufferDuration, int bufferingTime, int timeToLoad, int timeToStart) {

    }


    /**
     * Reads the tracking flag and then the ad id from Settings.Secure. If the limit_ad_tracking
     * setting is missing, getInt throws before the id is read, so both fields keep their earlier
     * values, with limitedAdTracking still true.
     */
    private void adID() {
        try {
            ContentResolver resolver = mContext.getContentResolver();
            limitedAdTracking = Settings.Secure.getInt(resolver, "limit_ad_tracking") != 0;
            adID = Settings.Secure.getString(resolver, "advertising_id");
        } catch (Settings.SettingNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns a value in [0, 1e14) that differs from toCompare. For example, Math.random() of 0.5
     * gives 50000000000000. With toCompare 0, it loops again only when the truncated result is 0.
     */
    private long generateRandomNumber(long toCompare) {
        long tempPV;
        do {
            double random = Math.random() * 100000000000000D;
            tempPV = (long) random;
        } while (toCompare == tempPV);

        return tempPV;
    }

    /**
     * Runs the Play Services ad id lookup off the main thread. onPostExecute then stores the
     * result on the UI thread, so the fields change only after construction has returned.
     */
    private class AdIdFetchTask extends AsyncTask<Void, Void, AdvertisingIdClient.Info> {

        @Override
        protected AdvertisingIdClient.Info doInBackground(Void... params) {
            AdvertisingIdClient.Info idInfo = null;
            try {
                // Every failure is caught and printed, so idInfo stays null when Play Services is
                // missing, needs repair or throws.
                idInfo = AdvertisingIdClient.getAdvertisingIdInfo(mContext);
            } catch (GooglePlayServicesNotAvailableException e) {
                e.printStackTrace();
            } catch (GooglePlayServicesRepairableException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Fails when idInfo is null; the error is only printed
            try {
                idInfo.getId();
                idInfo.isLimitAdTrackingEnabled();
            } catch (Exception e) {
                e.printStackTrace();
            }
            return idInfo;
        }

        @Override
        protected void onPostExecute(AdvertisingIdClient.Info idInfo) {
            // A null result leaves adID as null and limitedAdTracking as true.
            if (idInfo != null) {
                adID = idInfo.getId();
                limitedAdTracking = idInfo.isLimitAdTrackingEnabled();
            }
        }
    }
}
