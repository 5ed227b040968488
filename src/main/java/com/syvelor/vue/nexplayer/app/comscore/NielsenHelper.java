/*
 * Translates player, ad and web-bridge callbacks into calls on a shared measurement AppSdk, so
 * that the meter sees content and ad segments, playhead positions, ID3 tags, casting status and
 * opt-out requests. A small state machine (PlaybackState2) gates every SDK call: start() moves
 * from INITIALIZED, STOP or ENDED into CONTENT_PLAY or AD_PLAY, stop() moves back to STOP, end()
 * and reset() finish an item. Ad positions come from either IMA cue JSON (mImaCues) or a list of
 * AdSlot objects, and getContentInfo() resolves a playback position against whichever is present.
 * Heartbeats feed onPlayPositionUpdate(), which detects content/ad changes and reports the
 * playhead, using ad-adjusted ("dehydrated") positions where needed. The constructor must run
 * first, since it creates the SDK and registers on the JsBridge, and destroy() undoes both.
 */
package com.syvelor.vue.nexplayer.app.comscore;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.google.ads.interactivemedia.v3.api.Ad;
import com.google.ads.interactivemedia.v3.api.AdEvent;
import com.nielsen.app.sdk.AppSdk;
import com.nielsen.app.sdk.IAppNotifier;
import com.syvelor.vue.core.model.MediaTypes;
import com.syvelor.vue.core.model.ProgramMetadata;
import com.syvelor.vue.core.model.ads.AdRendition;
import com.syvelor.vue.core.model.ads.AdSlot;
import com.syvelor.vue.core.util.Logger2;
import com.syvelor.vue.core.util.SafeJson;
import com.syvelor.vue.nexplayer.app.Player;
import com.syvelor.vue.nexplayer.app.playback.PlaybackItem2;
import com.syvelor.vue.webview.bridge.JsBridge;
import com.syvelor.vue.webview.bridge.NielsenHandler;
import com.syvelor.vue.webview.bridge.ProgramInfoHandler;
import com.syvelor.vue.webview.bridge.RecastHandler;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as listener for the player, ad slots, IMA events and several JsBridge handlers; every
 * callback runs on this one object, so they all share the same state, item and ad data.
 */
public class NielsenHelper implements IAppNotifier, Player.Listener2, AdSlotProvider.AdSlotListener, ImaAdListener, NielsenHandler.NielsenListener, NielsenHandler.OptOutStatusProvider, NielsenHandler.OptOutUrlProvider, RecastHandler.RecastListener, ProgramInfoHandler.ProgramInfoListener {
    private final String LOG_TAG = "Nex_NielsenHelper";

    Context mContext = null;
    private String appName = null;
    private String appId = null;
    private String chromecastDeviceId = null;
    /**
     * Starts UNKNOWN and becomes INITIALIZED only when this instance's IntializeNielsenSdk() call
     * creates the SDK; reset() never lifts UNKNOWN, so an instance left in UNKNOWN is refused by
     * start().
     */
    PlaybackState2 state = PlaybackState2.UNKNOWN;
    private ProgramMetadata programInfo = null;

    /**
     * Static, so one SDK object is shared by every instance: it is created only while null, and
     * destroy() on any instance closes it and nulls it for all of them.
     */
    private static AppSdk mAppSdk;
    /**
     * These static values keep their defaults until IntializeNielsenSdk() finds a valid SDK and
     * overwrites the identifiers, version and opt-out URL.
     */
    private static String nuid = "unknown";
    private static String idfa = "unknown";
    private static String sdkVersion = "0.0";
    /**
     * Read by getOptOutUrl(); it stays empty until the SDK reports a URL, either at initialization
     * or through onAppSdkEvent().
     */
    private static String optOutUrl = "";
    private static String sfcode = "us";
    private static String nol_devDebug = "false";
    private String appVerBuilt = null;
    private String appVersion = null;
    private String appBuiltNo = null;

    /**
     * Holds the exact list passed to setAdSlots(), not a copy, so reset() clears the caller's list
     * in place.
     */
    List<AdSlot> adslots = null;
    private int addCount = 0;
    private PlaybackItem2 mItem;
    /**
     * Gate for start() and for forwarding heartbeats; set true by onReady() for non-Freewheel
     * items or by onAdSlots() for live streams, and set false in willPlay() for each new item.
     */
    private boolean bSmartXML = false;
    /**
     * Last position taken from onHeartbeat(), which is in seconds; onPlayPositionUpdate() skips
     * repeats of the same value.
     */
    private long playbackPosition = 0;
    /**
     * Holds "none", "content", "ads" or a "customId_creativeId" node; onPlayPositionUpdate()
     * compares against it and acts only when the node changes.
     */
    String lastPositionContentType="none";
    /**
     * Parsed cue JSON from ImaAdPods(); when present, getContentInfo() uses it instead of adslots,
     * and getDehydratedDuration() uses it for Dfp_vod items.
     */
    private JSONObject mImaCues;

    /**
     * Lifecycle states in the order the helper usually visits them; the checks in start(), stop(),
     * end() and the metadata loaders decide which SDK calls are allowed in each state.
     */
    public enum PlaybackState2 {

        UNKNOWN  (0),
        INITIALIZED (1),
        CONTENT_PLAY  (2),
        AD_PLAY (3),
        STOP (4),
        ENDED (5);

        final int stateValue;

        PlaybackState2(int stateValue) {
            this.stateValue = stateValue;
        }
    }

    /**
     * Result of getContentInfo(): contentType is "content", "ads" or "customId_creativeId"; the id
     * fields stay null or empty when no ad rendition matched.
     */
    protected class ContentInfo{
        protected String contentType;
        protected String createiveId;
        protected String customeId;
        protected String adType;
        protected int duration;

        protected ContentInfo(String contentType, String assetId, String adTitle, String adType, int duration){
            this.contentType = contentType;
            this.createiveId = assetId;
            this.customeId = adTitle;
            this.adType = adType;
            this.duration = duration;
        }
    }

    private JsBridge javascriptBridge = null;

    /**
     * Sends ad metadata only in AD_PLAY and only once slots are known; the creative id becomes
     * "assetid" and the slot custom id becomes "title", while adPosition is only logged.
     */
    public void loadAdMetadata(long adPosition, ContentInfo info){
        Logger2.i(LOG_TAG, "** loadAdMetadata() at "+adPosition +" time");

        if (mAppSdk != null && mAppSdk.isValid() && this.state == PlaybackState2.AD_PLAY && adslots != null) {
            String adTitle = info.customeId;
            String assetId = info.createiveId;
            try {
                JSONObject appSdkConfig = new JSONObject()
                        .put("type", "ad")
                        .put("assetid", assetId)
                        .put("title",adTitle);
                mAppSdk.loadMetadata(appSdkConfig);
                Logger2.i(LOG_TAG,appSdkConfig.toString());
            } catch (JSONException err) {
                err.printStackTrace();
            }
        }
        else Logger2.i(LOG_TAG,"loadAdMetadata(): incorrect state " + this.state);
    }

    /**
     * IMA counterpart of loadAdMetadata(): it does not need adslots, because its ids come straight
     * from the IMA ad event.
     */
    public void loadImaAdMetadata(String assetId, String adTitle){
        Logger2.i(LOG_TAG, "** loadAdMetadata() at "+ playbackPosition +" time");

        if (mAppSdk != null && mAppSdk.isValid() && this.state == PlaybackState2.AD_PLAY) {
            try {
                JSONObject appSdkConfig = new JSONObject()
                        .put("type", "ad")
                        .put("assetid", assetId)
                        .put("title",adTitle);
                mAppSdk.loadMetadata(appSdkConfig);
                Logger2.i(LOG_TAG,appSdkConfig.toString());
            } catch (JSONException err) {
                err.printStackTrace();
            }
        }
        else Logger2.i(LOG_TAG,"loadAdMetadata(): incorrect state " + this.state);
    }
    /**
     * Builds the content metadata from the current item and program info, then sends it only in
     * CONTENT_PLAY, so callers must set that state first. For example, a VOD item with Freewheel
     * ads sends hasAds "1", adloadtype "2", adModel "2"; a VOD item with no provider sends hasAds
     * "0", adloadtype "2", adModel "2".
     */
    public void loadContentMetdatda(){
        Logger2.i(LOG_TAG,"** loadContentMetdatda() **");

        String hasAds ="0";
        String adLoadType = "1";
        String adModel = "1";

        String airingId = "0";
        String title = "unknown";
        String length = "0";
        String segB = "";
        String segC= "";


        String  program = "unknown";
        String  tmsId = "unknown";
        String  origSign ="unknown";

        if (this.mItem != null) {
            // Any known item starts from adModel "2"; only the DVR-without-ads, live-Local and
            // live-other-provider branches set it back to "1".
            airingId = SafeJson.isNullOrEmpty(mItem.airingId) ?  "0" : mItem.airingId;
            adModel = "2";

            // VOD and DVR map providers the same way, except when there is no provider: VOD
            // changes adLoadType to "2", DVR changes adModel to "1".
            if(mItem.type == MediaTypes.StreamType.VOD) {
                if(mItem.freeWheelItem.daiType != MediaTypes.AdProvider.None) {
                    if(mItem.freeWheelItem.daiType == MediaTypes.AdProvider.Freewheel || mItem.freeWheelItem.daiType == MediaTypes.AdProvider.Dfp_vod )
                    {
                        hasAds="1";
                        adLoadType="2";
                    }
                    // DFP
                    else
                    {
                        hasAds="2";
                        adModel = "2";
                    }
                }
                else {
                    hasAds = "0";
                    adLoadType = "2";
                }
            }
            else if(mItem.type == MediaTypes.StreamType.DVR) {
                if(mItem.freeWheelItem.daiType != MediaTypes.AdProvider.None) {
                    if(mItem.freeWheelItem.daiType == MediaTypes.AdProvider.Freewheel || mItem.freeWheelItem.daiType == MediaTypes.AdProvider.Dfp_vod)
                    {
                        hasAds="1";
                        adLoadType="2";
                    }
                    // DFP
                    else
                    {
                        hasAds="2";
                        adModel = "2";
                    }
                }
                else {
                    hasAds = "0";
                    adModel = "1";
                }
            }
            else {
                // MLB or DFP
                if(mItem.freeWheelItem.daiType == MediaTypes.AdProvider.Mlb ||
                        mItem.freeWheelItem.daiType == MediaTypes.AdProvider.Dfp_live   ) {
                    // For live Mlb or Dfp_live items the ad coverage decides; e.g. Local coverage
                    // gives hasAds "1", adModel "1" and leaves adLoadType at its default "1".
                    if(mItem.freeWheelItem.coverage == MediaTypes.AdScope.None) {
                        hasAds = "0";
                        adLoadType = "2";
                    }
                    else if(mItem.freeWheelItem.coverage == MediaTypes.AdScope.National ||
                            mItem.freeWheelItem.coverage == MediaTypes.AdScope.Both) {
                        hasAds = "1";
                        adLoadType = "2";
                    }
                    else if(mItem.freeWheelItem.coverage == MediaTypes.AdScope.Local) {
                        hasAds = "1";
                        adModel = "1";
                    }
                    else {
                        hasAds = "2";
                        adModel = "2";
                    }
                }
                else {
                    hasAds = "0";
                    adModel = "1";
                }
            }

            // Length is the airing duration minus ad time, via getDehydratedDuration(); e.g.
            // "1800" with slot durations 120 and 120 gives "1560"; a non-numeric duration leaves
            // "0".
            if(!SafeJson.isNullOrEmpty(this.mItem.freeWheelItem.airingDuration)){
                try {
                    length = String.valueOf(getDehydratedDuration(Long.valueOf(this.mItem.freeWheelItem.airingDuration)));
                }catch (NumberFormatException nfe){

                }
            }
        }

        // Fallback air date, kept when there is no program info or the date does not parse.
        String airDate = "19700101 00:00:00";
        if(this.programInfo != null) {
            program = programInfo.getSeriesName();
            title = programInfo.getShowTitle();
            tmsId = programInfo.getTmsID();
            origSign = programInfo.getOriginatorSign();

            // Converts the program's "yyyy-MM-dd'T'HH:mm:ss" date into the compact "yyyyMMdd
            // HH:mm:ss" form, using the device's default time zone for both steps.
            SimpleDateFormat inputDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
            SimpleDateFormat outputDateFormat = new SimpleDateFormat("yyyyMMdd HH:mm:ss");
            try {
                airDate = outputDateFormat.format(inputDateFormat.parse(programInfo.getAirDate()));
            } catch (ParseException e) {}
        }

        JSONObject oAppSdkConfig = null;
        try {
            oAppSdkConfig = new JSONObject()
                    .put("type", "content")
                    .put("assetid", airingId)
                    .put("isfullepisode","yes")
                    .put("program", program)
                    .put("title", title)
                    .put("length", length)
                    .put("segB", segB)
                    .put("segC", segC)
                    .put("adloadtype",adLoadType)
                    .put("adModel",adModel)
                    .put("hasAds",hasAds)
                    .put("airdate",airDate)
                    .put("crossId1",tmsId)
                    .put("crossId2",origSign);
        } catch (JSONException err) {
            err.printStackTrace();
        }

        // The JSON is built even when the state is wrong; only the send is gated, and a wrong
        // state is logged instead.
        if (mAppSdk != null && mAppSdk.isValid() && this.state == PlaybackState2.CONTENT_PLAY && oAppSdkConfig != null) {
            mAppSdk.loadMetadata(oAppSdkConfig);
            Logger2.i(LOG_TAG,oAppSdkConfig.toString());
        }
        else Logger2.i(LOG_TAG,"Incorrect state to call loadMetadata (content)");
    }

    // Constructor
    public NielsenHelper(Context context, String appname, String appid, String chromecastDeviceId) {
        // Stores the app identity, reads the version info, then creates the SDK and registers on
        // the bridge, in that order.
        mContext = context;
        appName = appname;
        appId = appid;
        this.chromecastDeviceId = chromecastDeviceId;

        PackageManager packageManager = mContext.getPackageManager();

        try {
            // appVerBuilt joins versionName and versionCode, e.g. "3.2" and 45 give "3.2.45"; if
            // the package lookup fails it stays null, and org.json's put drops the "appVersion"
            // key.
            PackageInfo packageInfo = packageManager.getPackageInfo(mContext.getPackageName(), 0);
            appVersion = packageInfo.versionName;
            appBuiltNo = Integer.toString(packageInfo.versionCode);
            appVerBuilt = appVersion + "." + appBuiltNo;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        // Must follow the version lookup, because the SDK config includes appVerBuilt.
        IntializeNielsenSdk();

        if (this.javascriptBridge == null) {
            this.javascriptBridge = JsBridge.getInstance();
        }

        // Each registration here is undone in destroy(); without that, the singleton bridge would
        // keep calling this object.
        this.javascriptBridge.telemetry.addListener(this);
        this.javascriptBridge.nielsen.addListener(this);
        this.javascriptBridge.nielsen.setOptOutUrlRequestHandler(this);
        this.javascriptBridge.nielsen.setOptOutStatusRequestHandler(this);
        this.javascriptBridge.recast.addListener(this);
    }

    @Override
    public void onPause(Player player) {
        // Pausing closes the current measurement segment; onResume() reopens it through start(),
        // which still needs bSmartXML.
        this.stop();
    }

    @Override
    public void onResume(Player player) {
        this.start();
    }

    @Override
    public void onPlay(Player player) {
        // Only Freewheel items start on play; other items start in onReady(), and live slot-driven
        // items start in onAdSlots().
        if(player.getPlaybackItem() != null &&
                player.getPlaybackItem().freeWheelItem.daiType == MediaTypes.AdProvider.Freewheel )
            this.start();
    }

    @Override
    public void onStop(Player player) {
        // end() accepts only the STOP state, so stop() must run first; reset() then clears the
        // item data and returns to INITIALIZED.
        this.stop();
        this.end();
        this.reset();
    }

    @Override
    public void onBuffer(Player player) {
        // do nothing?
    }

    @Override
    public void onStreamEnded(Player player) {
        this.stop();
        this.end();
        this.reset();
    }


    @Override
    public void onError(Player player, Exception error) {
    }

    @Override
    public void onReady(Player player) {
        // Non-Freewheel items are measured as soon as the player is ready, so the gate is opened
        // here before start().
        if(player.getPlaybackItem() != null &&
                player.getPlaybackItem().freeWheelItem.daiType != MediaTypes.AdProvider.Freewheel ){
            this.bSmartXML = true;
            this.start();
        }
    }

    @Override
    public void willPlay(Player player) {
        // Closes the previous item before swapping mItem, because end() checks the old item's
        // stream type; the state is left at STOP or ENDED, both of which start() accepts.
        this.stop();
        this.end();
        this.bSmartXML = false;

        {
            mItem = player.getPlaybackItem();
        }
    }

    @Override
    public void onHeartbeat (PlaybackItem2 item, String startDate, long currentPositionMsec, long playingTimeMsec, float bufferPercent, long bufferDurationMsec,long playDurationMsec) {
        long currentPositionSec=0;
        // A missing startTrim counts as zero; the trim is subtracted from a value in seconds.
        long trimSeconds = item.startTrim != null ? item.startTrim.duration : 0;
        // Relative position in seconds, e.g. playingTimeMsec 125000 with a 5-second trim gives
        // 120.
        currentPositionSec=(playingTimeMsec/1000) - trimSeconds;
        // Live items report absolute epoch seconds: the parsed start date plus playing time, minus
        // the trim; if the date fails to parse, the relative value is kept.
        if(item.isLive())
        {
            SimpleDateFormat simpleDate =  new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            try {
                currentPositionSec = ((simpleDate.parse(startDate).getTime()+playingTimeMsec)/1000) - trimSeconds;
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
        // Positions are forwarded only after the gate opens, so heartbeats before start() have no
        // effect.
        if(this.bSmartXML)
            onPlayPositionUpdate(currentPositionSec, bufferPercent);
    }

    @Override
    public void onAdSlots(List<AdSlot> adslots, boolean isVod) {
        if (adslots != null) {
            this.setAdSlots(adslots);
        }

        if (!isVod) {
            this.bSmartXML = true;
            this.start();
        }
    }


    @Override
    public void onAppSdkEvent(long OpCode, int Code, String Description) {
        Logger2.i(LOG_TAG + "::AppSdk", ">>>>CALLBACK<<<<Timestamp(" + String.valueOf(OpCode) + ") Code(" + String.valueOf(Code) + ") Description(" + Description + ")");

        if (mAppSdk != null) {
            // For event code 2001 the opt-out URL is fetched, but only if none has been cached
            // yet.
            if (Code == 2001) {
                if(optOutUrl == null || optOutUrl.isEmpty())
                {
                    optOutUrl = mAppSdk.userOptOutURLString();
                    Logger2.i(LOG_TAG,"optOutUrl=" + optOutUrl);
                }
            }
        }
    }

    /**
     * Builds the SDK config and creates the shared SDK if none exists. The identifiers are read
     * whenever the SDK is valid, even if another instance created it.
     */
    public void IntializeNielsenSdk(){
        JSONObject oAppSdkConfig = null;

        try {
            oAppSdkConfig = new JSONObject()
                    .put("appid", appId)
                    .put("appname", appName)
                    .put("sfcode", sfcode)
                    .put("nol_devDebug", nol_devDebug)
                    .put("appVersion", appVerBuilt);

            // Create a new AppSdk.
            if (mAppSdk == null) {
                mAppSdk = new AppSdk(mContext, oAppSdkConfig, this);

                // Only the call that creates the SDK moves this instance out of UNKNOWN.
                state = PlaybackState2.INITIALIZED;
                Logger2.i(LOG_TAG,"Init SDK with "+oAppSdkConfig.toString());
            }
        } catch (JSONException err) {
            Logger2.e(LOG_TAG,"Couldn\u2019t prepare JSONObject for appSdkConfig", err);
        }

        if ((mAppSdk != null) && (mAppSdk.isValid())) {
            nuid = mAppSdk.getNielsenId();
            idfa = mAppSdk.getDeviceId();
            sdkVersion = AppSdk.getMeterVersion();
            optOutUrl  = mAppSdk.userOptOutURLString();

            Logger2.i(LOG_TAG, String.format("Device information: Nuid(%s) IDFA(%s) Version(%s) UserOptOut(%s)", nuid, idfa, sdkVersion, optOutUrl));
        } else {
            Logger2.e(LOG_TAG,"It failed in creating the App SDK framework");
        }
    }

    /**
     * Unregisters from the bridge and closes the static SDK, which also affects any other instance
     * still holding state.
     */
    public void destroy() {
        if (this.javascriptBridge != null) {
            this.javascriptBridge.telemetry.removeListener(this);
            this.javascriptBridge.nielsen.removeListener(this);
            this.javascriptBridge.nielsen.setOptOutUrlRequestHandler(null);
            this.javascriptBridge.nielsen.setOptOutStatusRequestHandler(null);
            this.javascriptBridge.recast.removeListener(this);
        }
        this.javascriptBridge = null;

        if (mAppSdk != null) {
            mAppSdk.close();
            mAppSdk = null;
        }
    }

    @Override
    public void onTimedMetadata(String key, String value, long timestamp) {
        // Only timed-metadata values containing the marker string checked here are passed on as
        // ID3 tags.
        if(value.contains("www.nielsen.com"))
            processID3Tags(value);
    }

    @Override
    public void onImaPlaybackItemReady(PlaybackItem2 item) {
        // Do nothing;
    }

    @Override
    public void onImaPlaybackItemError(PlaybackItem2 item) {
        // Do nothing
    }

    @Override
    public void onSetProfileID(Integer profileId) {
        // Do nothing
    }



    /**
     * Keeps the list reference and counts slots whose duration is a positive number; the count
     * adds up across calls, and durations that do not parse are logged and skipped.
     */
    public void setAdSlots(List adslotxml) {
        if (adslotxml != null) {
            this.adslots = adslotxml;
            Logger2.i(LOG_TAG,"*********** Found " + adslots.size() + " Ads");
            for (AdSlot slot : this.adslots) {
                Logger2.i(LOG_TAG,"AdValues: " + slot.customId + " ," + slot.effectiveDuration + " ," + slot.effectiveTimePosition + " ," + slot.timePosition+ " ," + slot.timePositionClass);
                try {
                    if (Integer.valueOf(slot.effectiveDuration) > 0) {
                        addCount++;
                    }
                } catch (NumberFormatException nfe) {
                    Logger2.w(LOG_TAG, "ad duration errro:" + nfe.toString());
                }

                if (slot.adRef != null) {
                    for (AdRendition adref : slot.adRef) {
                        Logger2.i(LOG_TAG,"        adId:" + adref.adId + " ,CreativeId:" + adref.creativeId + " ,CreativeRenderId:" + adref.creativeRenditionId + " ,ReplicaID:" + adref.replicaId + ", Duration:"+adref.duration);
                    }
                }
            }
        }
    }

    /**
     * Foreground changes are passed on only while the SDK is valid; they do not depend on the
     * playback state.
     */
    public void onEnterForeground() {
        Logger2.i(LOG_TAG, "** onEnterForeground **");
        if (mAppSdk != null && mAppSdk.isValid()) {
            mAppSdk.appInForeground(mContext);
        }
    }

    public void onExitForeground() {
        Logger2.i(LOG_TAG, "** onExitForeground **");
        if (mAppSdk != null && mAppSdk.isValid()) {
            mAppSdk.appInBackground(mContext);
        }
    }

    /**
     * Stops the SDK only from a play state, so repeated calls are harmless and just log the
     * current state.
     */
    public void stop() {
        Logger2.i(LOG_TAG,"** stop **");
        if (mAppSdk != null && mAppSdk.isValid() && (state == PlaybackState2.CONTENT_PLAY || state == PlaybackState2.AD_PLAY)) {
            mAppSdk.stop();
            state = PlaybackState2.STOP;
            Logger2.i(LOG_TAG,"** Nielsen Stopped **");
        }
        else Logger2.i(LOG_TAG,"stop: incorrect state " + this.state);
    }

    public void end() {
        if (mAppSdk != null && mAppSdk.isValid()) {
            // Live items, and calls made with no item, never reach ENDED; they stay in STOP until
            // reset() sets INITIALIZED.
            if (state == PlaybackState2.STOP && mItem != null && mItem.type != MediaTypes.StreamType.LIVE) {
                Logger2.i(LOG_TAG,"** end **");
                mAppSdk.end();
                state = PlaybackState2.ENDED;
            }
        }
    }

    public void reset() {
        Logger2.i(LOG_TAG,"** reset **");
        // Clears per-item data; the slot list is cleared in place rather than dropped.
        mItem = null;
        programInfo = null;
        playbackPosition = 0;
        lastPositionContentType = "none";
        mImaCues = null;
        if (this.adslots != null) {
            this.adslots.clear();
        }

        // UNKNOWN is kept, so an instance whose SDK was never created here stays unable to start.
        if(state != PlaybackState2.UNKNOWN)
            state = PlaybackState2.INITIALIZED;
    }

    /**
     * Opens a measurement segment at the last known position. After play() it always loads content
     * metadata first; if the position is inside an ad and the provider is not Dfp_live or Dfp_vod,
     * it switches to AD_PLAY and loads ad metadata too.
     */
    public void start() {
        Logger2.i(LOG_TAG,"** start() bSmartXML="+bSmartXML);
        if(!bSmartXML)
            return;

        // Resolved before the state check, so the node is known for both the metadata choice and
        // lastPositionContentType.
        ContentInfo info = getContentInfo(this.playbackPosition);
        String node = info.contentType;
        if (mAppSdk != null && mAppSdk.isValid() && (state == PlaybackState2.INITIALIZED || state == PlaybackState2.STOP || state == PlaybackState2.ENDED)) {
            String channelName = this.programInfo != null ? this.programInfo.getChannelName() :"Unknown";

            JSONObject oAppSdkConfig = null;
            try {
                oAppSdkConfig = new JSONObject()
                        .put("channelName", channelName);

                if(mAppSdk != null)
                {
                    mAppSdk.play(oAppSdkConfig);
                    Logger2.i(LOG_TAG,"** mAppSdk.play(" + oAppSdkConfig.toString() + ")");
                }
            } catch (JSONException err) {
                Logger2.e(LOG_TAG,"Couldn\u2019t prepare JSONObject for appSdkConfig", err);
            }

            if (node.equalsIgnoreCase("content")) {
                state = PlaybackState2.CONTENT_PLAY;
                loadContentMetdatda();

            }
            else {
                state = PlaybackState2.CONTENT_PLAY;
                loadContentMetdatda();
                if(this.mItem != null && this.mItem.freeWheelItem.daiType != MediaTypes.AdProvider.Dfp_live && this.mItem.freeWheelItem.daiType != MediaTypes.AdProvider.Dfp_vod) {
                    state = PlaybackState2.AD_PLAY;
                    loadAdMetadata(this.playbackPosition,info);
                }
            }
            // Records the node so the next position update acts only when the segment changes.
            this.lastPositionContentType=node;
        }
    }

    /**
     * Reports casting status "1" when connected or "0" when not, with the device id given to the
     * constructor; nothing is sent while the SDK is invalid.
     */
    private void sendUpdateOTT( boolean isConnected, String deviceId) {
        Logger2.i(LOG_TAG, "** updateOTT(" + (isConnected ? "connected" : "disconnected") + ") **");
        if (mAppSdk != null && mAppSdk.isValid()) {
            JSONObject oAppSdkConfig = null;
            try {
                oAppSdkConfig = new JSONObject()
                        .put("ottStatus", isConnected ? "1" : "0")
                        .put("ottType", "casting")
                        .put("ottDevice", "chromecast")
                        .put("ottDeviceName", "Google ChromeCast")
                        .put("ottDeviceID", deviceId)
                        .put("ottDeviceManufacturer", "Google")
                        .put("ottDeviceModel", "ChromeCast")
                        .put("ottDeviceVersion", "1.0.0");

                mAppSdk.updateOTT(oAppSdkConfig);
            } catch (JSONException err) {
                Logger2.e(LOG_TAG, "Couldn\u2019t prepare JSONObject for appSdkConfig", err);
            }
        }
    }

    @Override
    public void onSessionStarted() {
        sendUpdateOTT(true, this.chromecastDeviceId);
    }

    @Override
    public void onSessionEnded(Integer errorCode) {
        sendUpdateOTT(false, this.chromecastDeviceId);
    }


    @Override
    public void onFavorite(boolean isFavorite) {
        // Do nothing
    }

    @Override
    public void onEndSessionRequest() {
        // Do nothing
    }

    @Override
    public void onSetGetConfigurables(String configurables) {
        // Do nothing
    }

    @Override
    public void ImaStreamId(String streamId) {
        // Do nothing
    }

    @Override
    public void ImaAdPods(String cues) {
        Logger2.i(LOG_TAG,"** ImaAdPods **");
        // Set the cues object

        try {
            // A malformed cue string leaves the previous cues in place.
            this.mImaCues = new JSONObject(cues);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void ImaAdBreakStarted() {
        // Do nothing
    }

    @Override
    public void ImaAdBreakEnded() {
        Logger2.i(LOG_TAG,"** ImaAdBreakEnded **");
        // Live items and calls with no item are ignored here; otherwise the helper stops and
        // switches straight to CONTENT_PLAY without calling play().
        if(this.mItem == null || this.mItem.type == MediaTypes.StreamType.LIVE)
            return;

        this.stop();
        this.state = PlaybackState2.CONTENT_PLAY;
        this.loadContentMetdatda();
        // Marked as content so the next position update does not trigger a second switch.
        this.lastPositionContentType="content";
    }

    @Override
    public void ImaAdStarted(String adTitle, int apodStartTime, int adPosition, int numberOfAds, String adIdentifer, String adSystem, Ad ad, AdEvent.AdEventType eventType) {
        Logger2.i(LOG_TAG,"** ImaAdStarted ** Playing ad " + adPosition + " of " + numberOfAds);
        this.stop();
        state = PlaybackState2.AD_PLAY;
        // The ad identifier is sent as "assetid" and the ad system as "title".
        this.loadImaAdMetadata(adIdentifer, adSystem);
    }

    @Override
    public void ImaOnAdPeriodStarted() {
        Logger2.i(LOG_TAG,"** ImaOnAdPeriodStarted ");
        // Leaves the helper in STOP until ImaOnAdPeriodEnded() switches it back to content.
        this.stop();
        // NO metadata loaded
    }

    @Override
    public void ImaOnAdPeriodEnded() {
        Logger2.i(LOG_TAG,"** ImaOnAdPeriodEnded **");
        // Unlike ImaAdBreakEnded(), this also runs for live items and for calls with no item.
        this.stop();
        state = PlaybackState2.CONTENT_PLAY;
        this.loadContentMetdatda();
        this.lastPositionContentType="content";
    }

    @Override
    public void ImaOnAdPaused() {
        // Do nothing
    }

    @Override
    public void ImaOnAdResumed() {
        // Do nothing
    }

    @Override
    public void ImaOnAdCompleted() {
        // Do nothing
    }

    @Override
    public void ImaOnAdSkipped() {
    }

    @Override
    public void onAvailableBitrates(List<Integer> bitrates) {
        // Do nothing
    }

    @Override
    public void onAvailablePlaybackSpeeds(List<Float> speeds) {
        // Do nothing
    }

    @Override
    public void onInit() {
        // Do nothing
    }

    @Override
    public void onEsni() {
        // Do nothing
    }

    @Override
    public void onCastIconPressed() {
        // Do nothing
    }

    @Override
    public void onStatisticListener(int downloadSpeed, int bitrate, int fps, int framePeriod, int droppedFrames, int bufferLength, int maxBufferDuration, int bufferingTime, int timeToLoad, int timeToStart) {
        // Do nothing
    }

    /**
     * Takes the seconds value from onHeartbeat(). It acts only on a new position, with the buffer
     * fully loaded and a position above zero. On a change between content and ad nodes, it stops,
     * loads the matching metadata and then reports the playhead.
     */
    public void onPlayPositionUpdate(long playbackMs, float bufferPercentage) {

        if( this.playbackPosition == playbackMs)
            return;

        this.playbackPosition = playbackMs;

        if(bufferPercentage == 1.0f && this.playbackPosition > 0) {

            ContentInfo info = getContentInfo(playbackMs);
            String node = info.contentType;
            if(!lastPositionContentType.equalsIgnoreCase(node)) {

                // Stopping before the switch closes the old segment; for Dfp_live and Dfp_vod ads
                // the state stays STOP, so the playhead report below is skipped.
                this.stop();
                if (node.equalsIgnoreCase("content")) {
                    this.state = PlaybackState2.CONTENT_PLAY;
                    loadContentMetdatda();
                } else {
                    // For IMA, bypass
                    if(this.mItem != null && this.mItem.freeWheelItem.daiType != MediaTypes.AdProvider.Dfp_live &&  this.mItem.freeWheelItem.daiType != MediaTypes.AdProvider.Dfp_vod ) {
                        this.state = PlaybackState2.AD_PLAY;
                        loadAdMetadata(playbackMs,info);
                    }
                }

                this.lastPositionContentType=node;
            }
            if (mAppSdk != null && mAppSdk.isValid() && (this.state==PlaybackState2.AD_PLAY || this.state==PlaybackState2.CONTENT_PLAY) && mItem != null ) {
                // Ads in live streams report their offset within the ad from
                // getDehydratedPosition(); every other case reports the raw position.
                if(this.state==PlaybackState2.AD_PLAY && mItem.type == MediaTypes.StreamType.LIVE)
                    mAppSdk.setPlayheadPosition(getDehydratedPosition(playbackMs));
                else
                    mAppSdk.setPlayheadPosition(playbackMs);
            }
            else Logger2.d(LOG_TAG, "state is " + this.state);
        }
    }

    public void processID3Tags(String id3) {
        if (mAppSdk != null && mAppSdk.isValid() && (state == PlaybackState2.CONTENT_PLAY || state == PlaybackState2.AD_PLAY)) {
            mAppSdk.sendID3(id3);
        } else {
            Logger2.w(LOG_TAG, "Incorrect state " + state + " for ID3 tags");
        }
    }

    /**
     * Walks the slots in list order, so they must be in ascending position. Content positions lose
     * the ad time before them, and positions inside a slot become an offset within the matching
     * rendition. For example, with slots at 100 (length 30) and 300 (length 60), position 200
     * gives 170 and position 400 gives 310.
     */
    private long getDehydratedPosition(long corePlaybackPosition) {
        long normalizedPlaybackPosition = corePlaybackPosition;
        if (this.adslots != null) {
            long totalAdLength = 0;
            // End of the previous ad slot
            long endOfContentId = 0;

            Iterator<AdSlot> iterator = this.adslots.iterator();
            while (iterator.hasNext()) {
                AdSlot adSlot = iterator.next();
                long startPosition = endOfContentId;
                try {
                    startPosition = Long.valueOf(Integer.valueOf(adSlot.effectiveTimePosition));

                    // Lands in the content gap between the previous slot's end and this slot's
                    // start, so the ad time seen so far is subtracted.
                    if (corePlaybackPosition > endOfContentId && corePlaybackPosition <= startPosition) {
                        normalizedPlaybackPosition = corePlaybackPosition - totalAdLength;
                        break;
                    }
                    long duration = Long.valueOf(Integer.valueOf(adSlot.effectiveDuration));
                    endOfContentId = startPosition + duration;

                    if (corePlaybackPosition >= startPosition && corePlaybackPosition < endOfContentId) {
                        if (adSlot.adRef != null) {
                            int currentLocationInAd = 0;
                            for (AdRendition adRendition : adSlot.adRef) {
                                // With renditions of 15 and 15 in a slot at 100, position 110
                                // matches the first rendition and gives 10.
                                if (corePlaybackPosition >= startPosition && corePlaybackPosition <= (startPosition + currentLocationInAd + adRendition.duration)) {
                                    normalizedPlaybackPosition = corePlaybackPosition - (startPosition + currentLocationInAd);
                                    break;
                                }
                                currentLocationInAd += adRendition.duration;
                            }
                        }
                        break;
                    }
                    totalAdLength += duration;

                    // After the last slot, the position loses the total ad time, e.g. 400 minus 90
                    // gives 310.
                    if (!iterator.hasNext() && totalAdLength < corePlaybackPosition) {
                        normalizedPlaybackPosition = corePlaybackPosition - totalAdLength;
                    }

                } catch (NumberFormatException nfe) {
                    Logger2.i(LOG_TAG, "effectiveTimePosition - " + nfe.toString());
                    // A slot whose numbers do not parse adds no ad time and moves the content
                    // boundary to its start.
                    endOfContentId = startPosition;
                }
            }
        }
        Logger2.i(LOG_TAG, "Dehydrated Position is " + normalizedPlaybackPosition);
        return normalizedPlaybackPosition;
    }

    /**
     * Removes ad time from a duration: Dfp_vod items with cues subtract each cue's length cut to
     * whole units, other non-live items subtract slot durations, and live or UNKNOWN items return
     * 86400. For example, 1800 with cues 0–30 and 600–660.5 gives 1800 − (30 + 60) = 1710.
     */
    private long getDehydratedDuration(long corePlaybackDuration){
        Logger2.i(LOG_TAG, "supplied duration is "+corePlaybackDuration);
        long normalizedDuration = corePlaybackDuration;
        long totalAdLength = 0;
        if (this.mItem.type != MediaTypes.StreamType.LIVE && this.mItem.type != MediaTypes.StreamType.UNKNOWN ) {
            if( this.mItem != null && mImaCues != null &&   this.mItem.freeWheelItem.daiType == MediaTypes.AdProvider.Dfp_vod ) {
                try {
                    JSONObject cuepoints = mImaCues.getJSONObject("cuepoints");

                    JSONArray cueitems = cuepoints.getJSONArray("cueitems");
                    for (int i = 0; i < cueitems.length(); i++) {
                        JSONObject cueitem = cueitems.getJSONObject(i);
                        double startPos = cueitem.getDouble("start");
                        double endPos = cueitem.getDouble("end");
                        int adLength = (int) (endPos - startPos);
                        totalAdLength += adLength;
                    }
                    normalizedDuration -= totalAdLength;
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            else if (this.adslots != null) {
                for (AdSlot adSlot : this.adslots) {
                    try {
                        int duration = Integer.valueOf(adSlot.effectiveDuration);
                        totalAdLength += duration;
                    } catch (NumberFormatException nfe) {
                        Logger2.i(LOG_TAG, "getContentType()::getAdIndex - " + nfe.toString());
                    }
                }
                // Slots whose durations do not parse are skipped, so they count as zero ad time.
                normalizedDuration = corePlaybackDuration - totalAdLength;
            }
        }
        else {
            Logger2.i(LOG_TAG, "Video Type is"+mItem.type.toString());
            normalizedDuration = 24 * 60 * 60;
        }
        Logger2.i(LOG_TAG, "Dehydrated Duration is "+ normalizedDuration);
        return normalizedDuration;
    }
    /**
     * Finds what plays at a position. Cues take priority and yield a generic "ads" node; otherwise
     * the first slot that covers the position is searched rendition by rendition. Both ends of
     * every range are inclusive, so a boundary position belongs to the earlier range.
     */
    private ContentInfo getContentInfo(long playbackPosition){
        ContentInfo contentInfo = null;
        String node = "content";

        if( mImaCues != null){
            try{
                JSONObject cuepoints = mImaCues.getJSONObject("cuepoints");

                JSONArray cueitems = cuepoints.getJSONArray("cueitems");
                for(int i = 0; i < cueitems.length(); i++ ) {
                    JSONObject cueitem = cueitems.getJSONObject(i);
                    double startPos = cueitem.getDouble("start");
                    double endPos = cueitem.getDouble("end");
                    if(playbackPosition >= startPos && playbackPosition <= endPos ) {
                        node = "ads";
                        contentInfo = new ContentInfo(node, "", "", "midroll", (int) (endPos - startPos));
                        break;
                    }
                }
            } catch (JSONException e) {
            e.printStackTrace();
        }
        }
        else if (this.adslots != null) {
            for (AdSlot adSlot : this.adslots) {
                try {
                    int duration = Integer.valueOf(adSlot.effectiveDuration);
                    int startPosition = Integer.valueOf(adSlot.effectiveTimePosition);
                    if (playbackPosition >= startPosition && playbackPosition <= (startPosition + duration)) {
                        if (adSlot.adRef != null) {
                            int currentLocationInAd = 0;
                            for (AdRendition adRendition : adSlot.adRef) {
                                if (playbackPosition >= (startPosition + currentLocationInAd) && playbackPosition <= (startPosition + currentLocationInAd + adRendition.duration)) {
                                    // The node joins slot and creative ids, so moving from one
                                    // rendition to the next counts as a segment change.
                                    node = adSlot.customId + "_" + adRendition.creativeId;
                                    contentInfo = new ContentInfo(node, adRendition.creativeId, adSlot.customId, adSlot.timePositionClass, adRendition.duration);
                                    break;
                                }
                                currentLocationInAd += adRendition.duration;
                            }
                        }
                        // Once a slot covers the position, the search stops even if no rendition
                        // matched, and the result stays "content".
                        break;
                    }
                } catch (NumberFormatException nfe) {
                    Logger2.i(LOG_TAG, "getContentInfo()::NumberFormatException - " + nfe.toString());
                }
            }
        }
        // No match returns a content node with null ids and zero duration.
        if(contentInfo == null)
            return new ContentInfo(node, null, null,null,0);

        return  contentInfo;
    }

    @Override
    public void SetOptOutStatus(String uri) {
        Logger2.i(LOG_TAG, "SetOptOutStatus " + uri);

        // Only these two exact URIs are forwarded to the SDK; anything else is logged and ignored.
        if ("nielsenappsdk://1".equals(uri) || "nielsenappsdk://0".equals(uri)) {
            if (mAppSdk != null && mAppSdk.isValid()) {

                mAppSdk.userOptOut(uri);
            } else {
                Logger2.i(LOG_TAG,"SetOptOutStatus SDK is not ready yet");
            }
        } else {
            Logger2.i(LOG_TAG,"SetOptOutStatus - Invalid request");
        }
    }

    @Override
    public NielsenHandler.OptOutUrl getOptOutUrl() {
        Logger2.i(LOG_TAG, "Nielsen.UrlInfo getOptOutUrl()::" + optOutUrl);
        return new NielsenHandler.OptOutUrl(optOutUrl);
    }

    @Override
    public NielsenHandler.OptOutStatus getOptOutStatus() {
        Logger2.i(LOG_TAG, "getOptOutStatus()");
        // Before the SDK is ready the user counts as not opted out.
        if (mAppSdk == null || !mAppSdk.isValid()) {
            Logger2.i(LOG_TAG,"SetOptOutStatus SDK is not ready yet");
            return new NielsenHandler.OptOutStatus(false);
        }
        return new NielsenHandler.OptOutStatus(mAppSdk.getOptOutStatus());
    }

    @Override
    public void programInfo(ProgramMetadata programInfo, JSONObject raw) {
        this.programInfo = programInfo;
    }
}
