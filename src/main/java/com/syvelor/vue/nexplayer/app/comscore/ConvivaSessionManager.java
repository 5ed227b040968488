/*
 * Reports playback and ad analytics to the Conviva client for a player, driven by player, bridge
 * and IMA DAI callbacks. The constructor builds the client and registers with the JsBridge
 * telemetry and player listeners, and program info or a ready IMA item then creates one content
 * session or refreshes its metadata. Player callbacks become player states, while IMA break and
 * period callbacks pause and detach the content session, send PodStart/PodEnd events, open one ad
 * or slate session at a time, and reattach the content session afterwards. For live streams a 250
 * ms delayed runnable opens a slate session, and the end of each ad period sends a beacon GET on a
 * background task, once per play position within two seconds. adSessionId and ConvivaSession.id
 * use -2 for "no session", stopSession resets the per-stream state, and destroy unregisters the
 * listeners and releases the client.
 */
package com.syvelor.vue.nexplayer.app.comscore;

import android.content.Context;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Handler;

import com.conviva.api.AndroidSystemInterfaceFactory;
import com.conviva.api.Client;
import com.conviva.api.ClientSettings;
import com.conviva.api.ContentMetadata;
import com.conviva.api.ConvivaException;
import com.conviva.api.SystemFactory;
import com.conviva.api.SystemSettings;
import com.conviva.api.player.PlayerStateManager;
import com.conviva.api.system.SystemInterface;
import com.conviva.platforms.android.AndroidNetworkUtils;
import com.conviva.playerinterface.nexstreaming.CVNexPlayerInterface;
import com.google.ads.interactivemedia.v3.api.Ad;
import com.google.ads.interactivemedia.v3.api.AdEvent;
import com.google.ads.interactivemedia.v3.api.AdPodInfo;
import com.syvelor.vue.core.model.ProgramMetadata;
import com.syvelor.vue.core.model.MediaTypes.AdProvider;
import com.syvelor.vue.core.util.Logger2;
import com.syvelor.vue.core.util.SafeJson;
import com.syvelor.vue.nexplayer.app.NexPlaybackController;
import com.syvelor.vue.nexplayer.app.Player;
import com.syvelor.vue.nexplayer.app.playback.PlayerEnvironment;
import com.syvelor.vue.nexplayer.app.playback.PlaybackItem2;
import com.syvelor.vue.webview.bridge.JsBridge;
import com.syvelor.vue.webview.bridge.ProgramInfoHandler;
import com.syvelor.vue.webview.bridge.VideoPlayerBridge;

import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ConvivaSessionManager implements Player.Listener2, ImaAdListener, ProgramInfoHandler.ProgramInfoListener, VideoPlayerBridge.PlayerListener {

    /**
     * new Handler() binds to the looper of the thread that constructs this object, so
     * slateTimeoutThread runs on that thread after its delay.
     */
    private Handler slateTimeoutHandler = new Handler();
    /**
     * Set true when a live ad period starts and false when a break or period ends;
     * CreateSlateMetadata reads it to pick the slate asset name and then clears it.
     */
    private boolean beforeAdSlate = false;
    /**
     * A plain Runnable posted to slateTimeoutHandler, so it runs on the handler's looper and not
     * on a new thread.
     */
    private Runnable slateTimeoutThread = new Runnable() {
        @Override
        public void run() {
            Logger2.i("Nex_Conviva","*** slateTimeoutThread ***");
            CreateSlateSession();
        }
    };

    /**
     * Static so that the static tags() helper can read them; each new instance or configuration
     * call overwrites the values for all instances.
     */
    private static Context mContext;
    private static String mVersionLabel;
    private PlayerEnvironment mEnvironment;

    private Client mClient;
    private PlayerStateManager mPlayerStateManager;
    private ConvivaSession mSession;

    /**
     * Last heartbeat duration in milliseconds, read by the static map(); stopSession sets it back
     * to 0.
     */
    private static long durationFromHb;
    /**
     * Play position in seconds, taken from the heartbeat; it keys the slate beacon deduplication.
     */
    private long mPosition;
    private long mDuration;

    /**
     * Counts ad breaks in the current stream: VOD breaks are counted in ImaAdBreakStarted and live
     * ones in ImaOnAdPeriodStarted; stopSession sets it back to 0 and PodStart/PodEnd send it as
     * podIndex.
     */
    private int podIndex = 0;

    /**
     * -2 means no ad or slate session is open; cleanupAdSession sets it back to -2 only when
     * cleanup succeeds.
     */
    int adSessionId = -2;

    /**
     * Set when the content session is detached at the start of a break; the next ImaAdStarted
     * sends PodStart and clears it, so each break sends at most one PodStart.
     */
    private boolean pendingPodStart = false;

    /**
     * True between ad session creation and ImaOnAdCompleted; ImaAdBreakEnded uses it to complete
     * an ad that never got its own completion callback.
     */
    private boolean pendingAdComplete = false;

    /**
     * The most recently started ad; podEnd reads its pod info and then clears it.
     */
    private Ad lastAd = null;

    /**
     * Wall-clock milliseconds; the beacon reports end minus start as break time and end minus
     * lastNonSlateTime as slate time.
     */
    private long adPeriodStartTime = 0L;
    private long adPeriodEndTime = 0L;
    private long lastNonSlateTime = 0L;
    private NexPlaybackController mPlayer;

    /**
     * DAI stream id from IMA, placed in the beacon URL as dfpSessionId; stopSession clears it.
     */
    private String streamId = null;

    /**
     * Play positions in seconds for which a slate beacon was already sent in this stream;
     * reported() checks it and adds to it, and stopSession clears it.
     */
    List<Long> reportedAdSlatesPlayPosition = new ArrayList<Long>();

    /**
     * Created by each ConvivaSession constructor, and cleaned up by ConvivaSession.close() or
     * destroy().
     */
    CVNexPlayerInterface mPlayerInterface;

    /**
     * Parsed IMA cue points; totalAdDuration is the sum of their spans in seconds, which
     * getPodPosition needs for post-roll detection.
     */
    private JSONObject mImaCues;
    private long totalAdDuration = 0L;

    /**
     * The client is only built when the system interface initializes, so otherwise mClient stays
     * null and the methods that check it do nothing. The listeners are registered either way, so
     * destroy() must run to remove them.
     */
    public ConvivaSessionManager(Context c, String gatewayUrl, String apiKey, PlayerEnvironment environment, NexPlaybackController playbackController) {
        Logger2.i("Nex_Conviva","Conviva(): gatewayUrl=" + gatewayUrl);
        mEnvironment = environment;
        mPlayer = playbackController;
        mContext = c;
        Map<String, String> tags = new HashMap<>();

        SystemInterface si = AndroidSystemInterfaceFactory.buildSecure(c);

        if(si.isInitialized()) {
            SystemSettings ss = new SystemSettings();

            // SDK logging is off by default; the branch below raises it to DEBUG for one specific
            // gateway.
            ss.logLevel = SystemSettings.LogLevel.NONE;
            ss.allowUncaughtExceptions = false;
            SystemFactory sf = new SystemFactory(si, ss);

            // The API key is always set; the gateway override applies only when gatewayUrl is
            // non-null, and the comparison is case-insensitive.
            ClientSettings cs = new ClientSettings(apiKey);
            if (gatewayUrl != null) {
                cs.gatewayUrl = gatewayUrl;
                if (gatewayUrl.equalsIgnoreCase("https://analytics-test.example")) {
                    ss.logLevel = SystemSettings.LogLevel.DEBUG;
                }
            }

            mClient = new com.conviva.api.Client(cs,sf);

            try {
                // One PlayerStateManager is fetched here and attached in turn to the content, ad
                // and slate sessions; a ConvivaException leaves it null, and later state calls
                // then skip.
                mPlayerStateManager = mClient.getPlayerStateManager();

                mPlayerStateManager.setPlayerVersion("Demo");
                mPlayerStateManager.setPlayerType("NexPlayer");
            } catch (ConvivaException err) {
                Logger2.w("Nex_Conviva", err.getMessage());
            }
        }

        // Telemetry delivers programInfo() and the player bridge delivers the PlayerListener
        // calls; destroy() removes both listeners.
        JsBridge.getInstance().telemetry.addListener(this);
        JsBridge.getInstance().videoPlayer.addPlayerListener(this);
    }

    /**
     * Joins the type name, channel, series and show with "-", and returns null only for a null
     * item. For example a non-live item with type VOD, channel "ABC", series "Show" and show "Ep1"
     * gives "VOD-ABC-Show-Ep1". A show equal to the series is left out. A live item gives only
     * "type-channel". With no channel a non-live item starts from "", so series "Show" gives
     * "-Show".
     */
    private final static String assetName(PlaybackItem2 pi) {
        if (pi == null) {
            return null;
        }
        String channelName = "";
        if (pi.type != null && pi.channelName != null) {
            channelName = String.format("%s-%s", new Object[] {pi.type.name(), pi.channelName});
        }
        if (pi.type != null && pi.seriesName != null && !pi.isLive()) {
            channelName = String.format("%s-%s", channelName, pi.seriesName);
            if (pi.seriesName != null && pi.showName != null) {
                if (!pi.seriesName.equals(pi.showName)) {
                    channelName = String.format("%s-%s", channelName, pi.showName);
                }
            }
        }

        return channelName;
    }

    private final static String valueOrUnknown(String value) {
        return value != null ? value : "NA";
    }

    private final static String valueOrUnknown(Integer v) {
        return v != null ? v.toString() : "NA";
    }

    /**
     * Builds the content custom tags from the item, the environment and the static mContext and
     * mVersionLabel. pi, pi.dfpItem and pi.freeWheelItem must be non-null, because they are
     * dereferenced without checks. With playerName "P", appVersion "1.2", buildVersion "34" and
     * label "beta", buildVersion becomes "P - Ver 1.2(34)-beta".
     */
    private final static Map<String, String> tags(PlaybackItem2 pi, PlayerEnvironment environment) {
        Map<String, String> tags = new HashMap<>();

        if (mVersionLabel != null) {
            tags.put("buildVersion", String.format("%s - Ver %s(%s)-%s", environment.playerName, environment.appVersion, environment.buildVersion, mVersionLabel));
        } else {
            tags.put("buildVersion", String.format("%s - Ver %s(%s)", environment.playerName, environment.appVersion, environment.buildVersion));
        }

        // Ethernet is reported as "Wired"
        String networkConnectionType =AndroidNetworkUtils.getConnectionType();
        if (networkConnectionType.equalsIgnoreCase("Ethernet")){
            networkConnectionType= "Wired";
        }
        tags.put("connectionType",networkConnectionType);

        tags.put("deviceModel", environment.deviceModel);

        // The orientation tag is added only when a context was given to a constructor.
        if (mContext != null) {
            if (mContext.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                tags.put("orientation", "landscape");
            } else {
                tags.put("orientation", "portrait");
            }
        }

        tags.put("airingID", valueOrUnknown(pi.airingId));
        tags.put("categoryType", valueOrUnknown(pi.categoryType));
        tags.put("channelName", valueOrUnknown(pi.channelName));
        tags.put("episodeNumber", valueOrUnknown(pi.episodeNumber));
        tags.put("genreType", valueOrUnknown(pi.genre));
        tags.put("seasonNumber", valueOrUnknown(pi.seasonNumber));
        tags.put("seriesName", valueOrUnknown(pi.seriesName));
        tags.put("showTitle", valueOrUnknown(pi.showName));
        tags.put("videoType", valueOrUnknown(pi.type != null ? pi.type.name() : null));

        // Defaults differ by key: profileID and inHome fall back to "", the three flags fall back
        // to "false", and valueOrUnknown keys fall back to "NA".
        tags.put("profileID", pi.profileId != null ? pi.profileId : "");
        tags.put("inHome", pi.inHome != null ? pi.inHome : "");
        tags.put("tmsID", valueOrUnknown(pi.tmsId));
        tags.put("failOver", pi.failover != null ? pi.failover : "false");
        tags.put("previewVideo", pi.previewVideo != null ? pi.previewVideo : "false");
        tags.put("multiView", pi.multiView != null ? pi.multiView : "false");
        tags.put("deviceID", environment.duid);

        // daiMethod comes from dfpItem.daiTypeOriginal, while the branch below switches on
        // freeWheelItem.daiType.
        tags.put("daiMethod", pi.dfpItem.daiTypeOriginal.apiValue);

        // All four dfp* keys are always present. DFP live fills session and asset id, DFP VOD
        // fills session id, vid and cid, and any other type gets "NA" for all four.
        if(pi.freeWheelItem.daiType == AdProvider.Dfp_live || pi.freeWheelItem.daiType == AdProvider.Dfp_vod) {
            String sessId = pi.dfpItem.sessionId;
            if(sessId != null) {
                tags.put("dfpSessionId", sessId);
            } else {
                tags.put("dfpSessionId", "NA");
            }

            if(pi.freeWheelItem.daiType == AdProvider.Dfp_live) {
                String assetId = pi.dfpItem.assetId;
                if(assetId != null) {
                    tags.put("dfpAssetId", assetId);
                } else {
                    tags.put("dfpAssetId", "NA");
                }

                tags.put("dfpVid", "NA");
                tags.put("dfpCid", "NA");
            } else {
                String vid = pi.dfpItem.vId;
                String cid = pi.dfpItem.cId;
                if(vid != null) {
                    tags.put("dfpVid", vid);
                } else {
                    tags.put("dfpVid", "NA");
                }

                if(cid != null) {
                    tags.put("dfpCid", cid);
                } else {
                    tags.put("dfpCid", "NA");
                }

                tags.put("dfpAssetId", "NA");
            }
        } else {
            tags.put("dfpSessionId", "NA");
            tags.put("dfpAssetId", "NA");
            tags.put("dfpVid", "NA");
            tags.put("dfpCid", "NA");
        }

        Logger2.i("Nex_Conviva","tags:" + tags.toString());

        return tags;
    }

    /**
     * insertDfpStreamUrl false leaves streamUrl unset; callers pass false for DFP live and VOD
     * items.
     */
    private final static ContentMetadata map(PlaybackItem2 pi, PlayerEnvironment environment, boolean insertDfpStreamUrl) {
        ContentMetadata cm = new ContentMetadata();

        if(pi.url != null && insertDfpStreamUrl) {
            cm.streamUrl = pi.url;
        }

        cm.streamType = pi.isLive() ? ContentMetadata.StreamType.LIVE : ContentMetadata.StreamType.VOD;

        cm.custom = tags(pi, environment);

        cm.assetName = assetName(pi);

        cm.applicationName = environment.playerName;

        // A missing or "NA" viewer id falls back to "deviceModel-deviceSerialNumber".
        cm.viewerId = (pi.viewerId == null || pi.viewerId.equalsIgnoreCase("NA") ? String.format("%s-%s", environment.deviceModel, environment.deviceSerialNumber) : pi.viewerId);

        cm.defaultResource = pi.cdn;

        // A heartbeat duration over five minutes (300000 ms) wins, in seconds: 5400000 ms gives
        // 5400. Otherwise a non-empty airingDuration is parsed, and if neither applies the
        // duration stays 0.
        int duration = 0;
        if(durationFromHb > 5 * 60 * 1000) {
            duration = (int) durationFromHb / 1000;
        } else {
            if(!SafeJson.isNullOrEmpty(pi.freeWheelItem.airingDuration)) {
                // An airingDuration that is not a plain integer leaves the duration at 0.
                try {
                    duration = Integer.valueOf(pi.freeWheelItem.airingDuration);
                } catch (NumberFormatException e) {
                    Logger2.w("Nex_Conviva","NumberFormatException:" + e.toString());
                }
            }
        }

        cm.duration = duration;

        return cm;
    }

    /**
     * The first call creates the content session and attaches the shared state manager. Later
     * calls only update its metadata, so insertDfpStreamUrl matters only on that path, because
     * ConvivaSession picks the URL flag from daiType itself. mPlayer.getPlaybackItem() must be
     * non-null here.
     */
    private void startSession(boolean insertDfpStreamUrl) {

        // Without a client, mSession stays null and every call takes the else branch.
        if(mSession == null && mClient != null) {
            mSession = new ConvivaSession(mPlayer.getPlaybackItem(), mEnvironment);

            try {
                mClient.attachPlayer(mSession.id, mPlayerStateManager);
            } catch (ConvivaException err) {
                Logger2.w("Nex_Conviva", err.getMessage());
            }
        } else {
            if(mPlayerStateManager != null) {
                try {
                    mPlayerStateManager.updateContentMetadata(map(mPlayer.getPlaybackItem(), mEnvironment, insertDfpStreamUrl));
                } catch (ConvivaException e) {
                    e.printStackTrace();
                }
            }
        }

    }

    /**
     * Expects {"cuepoints":{"cueitems":[{"start":..,"end":..}]}} and sums each item's end minus
     * start truncated to int: start 10.5 and end 40.9 add 30. On a JSON error the items summed
     * before it are kept, and with no cues the result is 0.
     */
    private long getTotalAdDuration() {
        long adTotalTime = 0L;
        if (mImaCues != null) {
            JSONObject cuepoints = null;
            JSONArray cueitems = null;
            try {
                cuepoints = mImaCues.getJSONObject("cuepoints");

                cueitems = cuepoints.getJSONArray("cueitems");
                // Sum the durations of all cue items
                for (int i = 0; i < cueitems.length(); i++) {
                    JSONObject cueitem = cueitems.getJSONObject(i);
                    double start = cueitem.getDouble("start");
                    int adBreakTime = (int) (cueitem.getDouble("end") - start);
                    adTotalTime += adBreakTime;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        Logger2.i("Nex_Conviva","Total Ad Duration is " + adTotalTime);
        return adTotalTime;
    }

    /**
     * Classifies a pod as Pre-roll, Mid-roll or Post-roll. Content length is airingDuration parsed
     * as an integer, or the item duration in seconds when that parse throws (a null string throws
     * too), or 10800 seconds when the duration is 0 or there is no item.
     */
    private String getPodPosition(AdPodInfo podInfo) {
        String podPosition = "Mid-roll";
        int contentDuration = 0;
        // Default content duration of 3 hours
        int contentDuration_default = 3 * 60 * 60;

        if (mPlayer != null && mPlayer.getPlaybackItem() != null) {
            Logger2.i("Nex_Conviva","Content duration is :" + mPlayer.getPlaybackItem().duration
                    + " podInfo.getMaxDuration()="+podInfo.getMaxDuration()
                    + " podInfo.getTimeOffset()="+podInfo.getTimeOffset()
                    + " totalAdDuration="+totalAdDuration
            );
            try {
                contentDuration = Integer.valueOf(mPlayer.getPlaybackItem().freeWheelItem.airingDuration);
            } catch (NumberFormatException e) {
                Logger2.w("Nex_Conviva","NumberFormatException:" + e.toString());
                if ((int)mPlayer.getPlaybackItem().duration !=0){
                    contentDuration = (int)(mPlayer.getPlaybackItem().duration / 1000);
                } else {
                    contentDuration = contentDuration_default;
                }
            }
        } else {
            contentDuration = contentDuration_default;
        }

            // Live pods are always Mid-roll. For VOD, with content 3600, totalAdDuration 300 and a
            // pod max of 60, the limit is 3600+300-60+1 = 3841: an offset of 3850 is Post-roll and
            // 1800 stays Mid-roll.
            if(mPlayer != null && mPlayer.getPlaybackItem() != null &&  mPlayer.getPlaybackItem().isLive()){
            podPosition = "Mid-roll";
        }
        // For VOD: ad insert at position 0 are Pre-roll
        else if(podInfo.getTimeOffset() == 0){
            podPosition = "Pre-roll";
        } else{
            // Pods starting after the end of content plus all ads are Post-roll
            if( (contentDuration + totalAdDuration - podInfo.getMaxDuration() + 1) < podInfo.getTimeOffset()){
                podPosition = "Post-roll";
            }
        }
        return podPosition;
    }

    /**
     * Refreshes the playback item from the response before the session is created or updated, so
     * the metadata built there sees the new fields; DAI items omit the stream URL.
     */
    @Override
    public void programInfo(ProgramMetadata metadata, JSONObject programInfoResponse) {
        if(mPlayer != null && mPlayer.getPlaybackItem() != null) {
            mPlayer.getPlaybackItem().model(programInfoResponse);
            if(mPlayer.getPlaybackItem().freeWheelItem.daiType == AdProvider.Dfp_live || mPlayer.getPlaybackItem().freeWheelItem.daiType == AdProvider.Dfp_vod) {
                startSession(false);
            } else {
                startSession(true);
            }
        }
    }

    /**
     * A cue string that does not parse throws before the assignment, so the previous cues and
     * totalAdDuration are kept.
     */
    @Override
    public void ImaAdPods(String cuePoints) {
        try {
            mImaCues = new JSONObject(cuePoints);

            totalAdDuration = getTotalAdDuration();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * The steps run in order: build metadata, close any open ad or slate session, send a pending
     * PodStart, then create the ad session under the content session and attach. The podIndex
     * parameter shadows the field, but podStart reads the field counter. pendingAdComplete is set
     * even when there is no content session.
     */
    @Override
    public void ImaAdStarted(String adId, int podIndex, int adPosition, int totalAds,
                             String advertiserName, String title, Ad ad, AdEvent.AdEventType adEventType) {

        //dfpItem check needed since PlaybackItem2 maybe null
        if(mPlayer != null && mPlayer.getPlaybackItem() != null && mPlayer.getPlaybackItem().dfpItem.adInsights) {
            ContentMetadata contentMetadata = CreateAdMetadata(ad, mPlayer.getPlaybackItem(), adEventType);
            cleanupAdSession();
            if (mClient != null) {
                this.lastAd = ad;
                if (pendingPodStart) {
                    if (ad != null) {
                        podStart(ad.getAdPodInfo());
                    } else {
                        podStart(null);
                    }
                }
                try {
                    if (mSession != null) {
                        this.adSessionId = mClient.createAdSession(mSession.id, contentMetadata);
                        mClient.attachPlayer(adSessionId, mPlayerStateManager);
                   }
                    pendingAdComplete = true;
                    if (mPlayerStateManager != null) {
                        mPlayerStateManager.setPlayerState(PlayerStateManager.PlayerState.PLAYING);
                    } else {
                        Logger2.w("Nex_Conviva","no PlayerStateManager to set state!");
                    }

                    Logger2.i("Nex_Conviva","Ad session id " + adSessionId);
                    Logger2.i("Nex_Conviva","Ad session metadata " + contentMetadata);

                } catch (ConvivaException ex) {
                    Logger2.w("Nex_Conviva","ImaAdStarted Exception:" + ex);
                }
            }

        }
    }

    /**
     * lastNonSlateTime marks the end of real ad playback, so the slate time in the beacon counts
     * from the last completed ad to the end of the period.
     */
    @Override
    public void ImaOnAdCompleted() {
        if(mPlayer != null && mPlayer.getPlaybackItem() != null && mPlayer.getPlaybackItem().dfpItem.adInsights) {
            pendingAdComplete = false;
            //set slate watch start times
            lastNonSlateTime  =Calendar.getInstance().getTimeInMillis();
            try {
                    if (mPlayerStateManager != null) {
                        mPlayerStateManager.setPlayerState(PlayerStateManager.PlayerState.STOPPED);
                    }
            } catch (ConvivaException ex) {
                Logger2.w("Nex_Conviva", "ImaOnAdCompleted Exception:" + ex);
            } catch (NullPointerException ex) {
                Logger2.w("Nex_Conviva", "ImaOnAdCompleted NPE:" + ex);
            }
            // Runs after STOPPED is set so that the state reaches the ad session before it is
            // cleaned up.
            cleanupAdSession();

        } else {
            Logger2.i("Nex_Conviva","ImaOnAdCompleted(): Ad Insight Disabled");
        }

    }

    /**
     * VOD breaks are handled here and live breaks in ImaOnAdPeriodStarted. A pending slate
     * runnable is cancelled because a break has begun.
     */
    @Override
    public void ImaAdBreakStarted() {
        Logger2.i("Nex_Conviva","ImaAdBreakStarted");
        if(mPlayer != null && mPlayer.getPlaybackItem() != null && mPlayer.getPlaybackItem().dfpItem.adInsights) {
            slateTimeoutHandler.removeCallbacks(slateTimeoutThread);
            beforeAdSlate = false;

            //vod only
            if (!mPlayer.getPlaybackItem().isLive()) {
                podIndex++;
                // The content session is detached only when it has a valid id; otherwise
                // pendingPodStart stays false and no PodStart is sent for this break.
                if (mClient != null && mSession != null && mSession.id != -2) {
                    try {
                        if (mPlayerStateManager != null) {
                            mPlayerStateManager.setPlayerState(PlayerStateManager.PlayerState.PAUSED);
                        }

                        mClient.detachPlayer(mSession.id);
                    } catch (ConvivaException ex) {
                        Logger2.w("Nex_Conviva","ImaAdBreakStarted Exception:" + ex);
                    }
                    pendingPodStart = true;
                }
            }
        } else {
            Logger2.i("Nex_Conviva","ImaAdBreakStarted(): Ad Insight Disabled");
        }
    }

    /**
     * The timestamps are taken before the ad-insights check, so they are updated even when
     * insights are off; the start time also seeds lastNonSlateTime in case no ad completes.
     */
    @Override
    public void ImaOnAdPeriodStarted() {
        adPeriodStartTime=Calendar.getInstance().getTimeInMillis();
        lastNonSlateTime = adPeriodStartTime;

        //dfpItem check needed since PlaybackItem2 maybe null
        if(mPlayer != null && mPlayer.getPlaybackItem() != null && mPlayer.getPlaybackItem().dfpItem.adInsights) {
            //LIVE
           if (mPlayer.getPlaybackItem().isLive()){
                podIndex++;
                if (mClient != null && mSession != null && mSession.id != -2) {

                    try {
                        if (mPlayerStateManager != null) {
                            mPlayerStateManager.setPlayerState(PlayerStateManager.PlayerState.PAUSED);
                        }
                        mClient.detachPlayer(mSession.id);
                    } catch (ConvivaException ex) {
                        Logger2.w("Nex_Conviva","ImaAdBreakStarted Exception:" + ex);
                    }
                    pendingPodStart = true;
                 }

                // Create a slate session if no ad session starts shortly
                slateTimeoutHandler.removeCallbacks(slateTimeoutThread);
                // ImaAdStarted does not cancel this runnable; only ImaAdBreakStarted,
                // ImaOnAdPeriodEnded or a new post does. beforeAdSlate true makes the slate asset
                // "GoogleDaiSlateBeforeAds".
                slateTimeoutHandler.postDelayed(slateTimeoutThread, 250);
                beforeAdSlate = true;
            }
        } else {
            Logger2.i("Nex_Conviva","ImaOnAdPeriodStarted(): Ad Insight Disabled");
        }
    }

    /**
     * An ad still open gets ImaOnAdCompleted first, so its STOPPED state and lastNonSlateTime are
     * recorded before PodEnd.
     */
    @Override
    public void ImaAdBreakEnded() {
        //dfpItem check needed since PlaybackItem2 maybe null
        if(mPlayer != null && mPlayer.getPlaybackItem() != null && mPlayer.getPlaybackItem().dfpItem.adInsights) {
            if (pendingAdComplete){
                ImaOnAdCompleted();
            }
            //VOD
            if (!mPlayer.getPlaybackItem().isLive()) {
                if (mClient != null && mSession != null && mSession.id != -2) {
                    Logger2.i("Nex_Conviva","ImaAdBreakEnded");
                    if (lastAd != null) {
                        podEnd(lastAd.getAdPodInfo());
                    } else {
                        podEnd(null);
                    }
                    // PodEnd is sent before the ad session is cleaned up and before the content
                    // session is reattached and set to PLAYING.
                    cleanupAdSession();
                    try {
                        if (mPlayerStateManager != null) {
                            mPlayerStateManager.setPlayerState(PlayerStateManager.PlayerState.PLAYING);
                        }
                        mClient.attachPlayer(mSession.id,mPlayerStateManager);
                    } catch (ConvivaException ex) {
                        Logger2.w("Nex_Conviva", "ImaAdBreakEnded attachPlayer Exception:" + ex);
                    }
                }
            //LIVE
            } else {
                // Create a slate session if no ad session starts shortly
                slateTimeoutHandler.removeCallbacks(slateTimeoutThread);
                // beforeAdSlate false means a slate created by this runnable is named
                // "GoogleDaiSlateAfterAds".
                slateTimeoutHandler.postDelayed(slateTimeoutThread, 250);
                beforeAdSlate = false;
            }
        } else {
            Logger2.i("Nex_Conviva","ImaAdBreakEnded(): Ad Insight Disabled");
        }
    }

    /**
     * Ends a live ad period. It cancels the slate timer, sends PodEnd, closes any ad or slate
     * session, resumes the content session, and then sends the slate beacon.
     */
    @Override
    public void ImaOnAdPeriodEnded() {
        //dfpItem check needed since PlaybackItem2 maybe null
        if(mPlayer != null && mPlayer.getPlaybackItem() != null && mPlayer.getPlaybackItem().dfpItem.adInsights) {
            adPeriodEndTime=Calendar.getInstance().getTimeInMillis();
            Logger2.i("Nex_Conviva","ImaOnAdPeriodEnded(): isLive:" + mPlayer.getPlaybackItem().isLive());
            //LIVE
            if (mPlayer.getPlaybackItem().isLive()) {
                slateTimeoutHandler.removeCallbacks(slateTimeoutThread);
                beforeAdSlate = false;

                if (mClient != null && mSession != null && mSession.id != -2) {
                    Logger2.i("Nex_Conviva","ImaAdBreakEnded");
                    if (lastAd != null) {
                        podEnd(lastAd.getAdPodInfo());
                    } else {
                        podEnd(null);
                    }
                    cleanupAdSession();
                    try {
                        Logger2.i("Nex_Conviva", "Attach Player to Conviva session " + mSession.id);
                        if (mPlayerStateManager != null) {
                            mPlayerStateManager.setPlayerState(PlayerStateManager.PlayerState.PLAYING);
                        }
                        mClient.attachPlayer(mSession.id, mPlayerStateManager);
                    } catch (ConvivaException ex) {
                        Logger2.w("Nex_Conviva", "ImaAdBreakEnded attachPlayer Exception:" + ex);
                    }
                }
                // Runs even when there is no content session, because the beacon depends only on
                // the timestamps, the position and the item.
                reportAdSlateTracking();
            }
        } else {
            Logger2.i("Nex_Conviva","ImaOnAdPeriodEnded(): Ad Insight Disabled");
        }
    }

    /**
     * Gated only on a client and an open ad session, without the ad-insights check that
     * ImaOnAdResumed makes.
     */
    @Override
    public void ImaOnAdPaused() {
        if (mClient != null && adSessionId != -2) {
            try {
                if (mPlayerStateManager != null) {
                    mPlayerStateManager.setPlayerState(PlayerStateManager.PlayerState.PAUSED);
                }
            } catch (ConvivaException ex) {
                Logger2.w("Nex_Conviva","ImaOnAdPaused Exception:" + ex);
            }
        }
    }

    @Override
    public void ImaOnAdResumed() {
        //dfpItem check needed since PlaybackItem2 maybe null
        if(mPlayer != null && mPlayer.getPlaybackItem() != null && mPlayer.getPlaybackItem().dfpItem.adInsights) {
            if (mClient != null && adSessionId != -2) {
                try {
                    if (mPlayerStateManager != null) {
                        mPlayerStateManager.setPlayerState(PlayerStateManager.PlayerState.PLAYING);
                    }
                } catch (ConvivaException ex) {
                    Logger2.w("Nex_Conviva","ImaOnAdPaused Exception:" + ex);
                }
            }
        } else {
            Logger2.i("Nex_Conviva","ImaOnAdResumed(): Ad Insight Disabled");
        }
    }

    /**
     * Only closes the ad session: pendingAdComplete stays true, so a later ImaAdBreakEnded still
     * runs ImaOnAdCompleted.
     */
    @Override
    public void ImaOnAdSkipped() {
            cleanupAdSession();
    }

    @Override
    public void ImaStreamId(String streamId) {
        this.streamId = streamId;
    }

    @Override
    public void onImaPlaybackItemError(PlaybackItem2 item) {

    }

    /**
     * Always passes true; for an existing session the metadata update then includes the stream URL
     * whatever the DAI type.
     */
    @Override
    public void onImaPlaybackItemReady(PlaybackItem2 item) {
            startSession(true);
    }

    /**
     * Called from slateTimeoutThread. Building the metadata first consumes beforeAdSlate, and any
     * open ad session is then replaced by a slate ad session under the content session.
     */
    private void CreateSlateSession() {
        if (mPlayer != null && mPlayer.getPlaybackItem() != null) {
            ContentMetadata contentMetadata = CreateSlateMetadata(mPlayer.getPlaybackItem());
                cleanupAdSession();
            if (mClient != null && mSession != null) {
                try {
                    this.adSessionId = mClient.createAdSession(mSession.id, contentMetadata);
                    mClient.attachPlayer(adSessionId, mPlayerStateManager);
                    if (mPlayerStateManager != null) {
                        mPlayerStateManager.setPlayerState(PlayerStateManager.PlayerState.PLAYING);
                    } else {
                        Logger2.w("Nex_Conviva","no PlayerStateManager to set state!");
                    }

                    Logger2.i("Nex_Conviva","Slate session id " + adSessionId);
                    Logger2.i("Nex_Conviva","Slate session metadata " + contentMetadata);

                } catch (ConvivaException ex) {
                    Logger2.w("Nex_Conviva","CreateSlateSession Exception:" + ex);
                }
            }

        }
    }

    /**
     * Listeners are removed first so no callbacks arrive during teardown. The ad session is
     * cleaned up while mClient is still set, and the client is released only when a state manager
     * exists. The content session is closed last.
     */
    public void destroy() {

        JsBridge.getInstance().telemetry.removeListener(this);
        JsBridge.getInstance().videoPlayer.removePlayerListener(this);

        cleanupAdSession();

        if( mPlayerInterface != null ) {
            mPlayerInterface.cleanup();
            mPlayerInterface = null;
        }

        if (mPlayerStateManager != null) {
            try {
                mClient.releasePlayerStateManager(mPlayerStateManager);
            } catch (ConvivaException err) {
                Logger2.w("Nex_Conviva",err.getMessage());
            }

            try {
                mClient.release();
            } catch (ConvivaException err) {
                Logger2.w("Nex_Conviva",err.getMessage());
            }
        }

        if (mSession != null) {
            mSession.close();
        }

        mClient = null;
        mPlayerStateManager = null;
        mSession = null;
    }

    @Override
    public void setPlayerConfiguration(boolean discontinuityCheck, boolean fps60, boolean aggressiveBitrate, int initialBitrate, int maximumBitrate, boolean enableNielsen, String versionLabel, boolean nativeCrashlytics) {
        // Stored statically, so the label appears in buildVersion from the next tags() call, at
        // session creation or at a metadata update.
        mVersionLabel = versionLabel;
    }

    @Override
    public void extended() {

    }

    public void onActivityInBackground() {

    }

    @Override
    public void play(VideoPlayerBridge.PlayRequest playRequest) {

    }

    @Override
    public void pause() {

    }

    @Override
    public void onReady(Player player) {

    }

    /**
     * onBuffer, onPlay, onPause, onResume and onStreamEnded only forward a state through
     * setPlayerState, which does nothing without a state manager.
     */
    @Override
    public void onBuffer(Player player) {

        Logger2.i("Nex_Conviva","onBuffer");

        setPlayerState(PlayerStateManager.PlayerState.BUFFERING);
    }

    @Override
    public void onAvailablePlaybackSpeeds(List<Float> list) {

    }

    @Override
    public void onAvailableBitrates(List<Integer> list) {

    }

    @Override
    public void onEsni() {

    }

    /**
     * The error goes through the state manager first, then is reported as FATAL on the ad session
     * and on the content session when each exists, and stopSession ends everything.
     */
    @Override
    public void onError(Player player, Exception e) {

        Logger2.i("Nex_Conviva","onError");

        if (mPlayerStateManager != null) {
            try {
                mPlayerStateManager.sendError(e.getMessage(), Client.ErrorSeverity.FATAL);
            } catch (ConvivaException err) {
                Logger2.w("Nex_Conviva",err.getMessage());
            }
        }

        if (adSessionId != -2) {
            try {
                mClient.reportError(adSessionId, "Ad Playback Error", Client.ErrorSeverity.FATAL);
            } catch (ConvivaException e1) {
                e1.printStackTrace();
            }
        }

        if (mSession != null && mSession.id != -2) {
            try {
                mClient.reportError(mSession.id, "Playback Error", Client.ErrorSeverity.FATAL);
            } catch (ConvivaException e1) {
                e1.printStackTrace();
            }
        }

        stopSession();
    }

    @Override
    public void onPlay(Player player) {

        Logger2.i("Nex_Conviva","onPlay");

        setPlayerState(PlayerStateManager.PlayerState.PLAYING);
    }

    @Override
    public void onPause(Player player) {

        Logger2.i("Nex_Conviva","onPause");

        setPlayerState(PlayerStateManager.PlayerState.PAUSED);
    }

    @Override
    public void onResume(Player player) {

        Logger2.i("Nex_Conviva","onResume");

        setPlayerState(PlayerStateManager.PlayerState.PLAYING);
    }

    /**
     * Unlike onStreamEnded, which only sets STOPPED and keeps the session, this closes it and
     * resets all per-stream state.
     */
    @Override
    public void onStop(Player player) {

        Logger2.i("Nex_Conviva","onStop");

        stopSession();
    }

    @Override
    public void onStreamEnded(Player player) {

        Logger2.i("Nex_Conviva","onStreamEnded");

        setPlayerState(PlayerStateManager.PlayerState.STOPPED);
    }

    @Override
    public void preparing() {

    }

    /**
     * Clears the position and duration so values from the previous item are not used before the
     * first heartbeat.
     */
    @Override
    public void willPlay(Player player) {

        mPosition = 0;
        mDuration = 0;
    }

    /**
     * durationFromHb is stored even when playbackItem is null, and map() reads it at the next
     * session creation or update.
     */
    @Override
    public void onHeartbeat(PlaybackItem2 playbackItem, String playheadDateTime, long duration, long position, float speed, long downloadSpeed, long playbackTime) {

        durationFromHb = duration;

        if(playbackItem != null) {
            // Example: a live playbackTime of 125000 gives mPosition 125, and a VOD position of
            // 60500 gives 60.
            if(playbackItem.isLive()) {
                // Live positions come from playbackTime and VOD from position. Both are divided
                // by 1000.
                mPosition = playbackTime/1000;
            } else {
                mPosition = position/1000;
            }

            // Same five-minute rule as map(). With a short heartbeat and no airingDuration, or one
            // that is not a plain integer, mDuration keeps its previous value.
            if(duration > 5 * 60 * 1000) {
                mDuration = duration/1000;
            } else {
                if(!SafeJson.isNullOrEmpty(playbackItem.freeWheelItem.airingDuration)) {
                    try {
                        mDuration = Integer.valueOf(playbackItem.freeWheelItem.airingDuration);
                    } catch (NumberFormatException e) {
                        Logger2.w("Nex_Conviva","NumberFormatException:" + e.toString());
                    }
                }
            }
        }
    }

    @Override
    public void setMaxBitrate(int maximumBitrate) {

    }

    @Override
    public void setPlayRate(float rate) {

    }

    @Override
    public void seekBy(int delta) {

    }

    @Override
    public void setVolume(int volume) {

    }

    @Override
    public void resizeVideo(int left, int top, int width, int height, int volume, boolean aboveUi) {

    }

    @Override
    public void setClosedCaptions(VideoPlayerBridge.ClosedCaptions closedCaptions) {

    }

    @Override
    public void upNext(VideoPlayerBridge.PlayRequest playRequest) {

    }

    @Override
    public void stop() {

    }

    @Override
    public void resume() {

    }

    @Override
    public void seekToBeginning() {

    }

    @Override
    public void seekToEnd() {

    }

    @Override
    public void onTimedMetadata(String json, String metadataType, long absolutePlaybackPositionMillis) {

    }

    @Override
    public void onStatisticListener(int downloadSpeed, int bitrate, int fps, int framePeriod, int droppedFrames, int bufferLength, int maxBufferDuration, int bufferingTime, int timeToLoad, int timeToStart) {

    }

    @Override
    public void setPlayerConfiguration2(boolean discontinuityCheck, boolean fps60, boolean aggressiveBitrate, int initialBitrate, int maximumBitrate) {

    }

    /**
     * Shared by the player callbacks; a null state manager makes it a no-op and SDK errors are
     * only logged.
     */
    private void setPlayerState(PlayerStateManager.PlayerState playerState) {

        if (mPlayerStateManager != null) {
            try {
                mPlayerStateManager.setPlayerState(playerState);
            } catch (ConvivaException err) {
                Logger2.w("Nex_Conviva",err.getMessage());
            }
        }
    }

    /**
     * Resets every per-stream counter, flag and timestamp, so the next programInfo or
     * onImaPlaybackItemReady creates a fresh content session.
     */
    private void stopSession() {

        Logger2.i("Nex_Conviva","stopSession");
        durationFromHb = 0;
        mPosition = 0;
        mDuration = 0;
        podIndex = 0;
        cleanupAdSession();
        pendingPodStart = false;
        lastAd = null;
        adPeriodStartTime=0L;
        adPeriodEndTime=0L;
        lastNonSlateTime=0L;
        streamId = null;
        mImaCues = null;
        totalAdDuration = 0;
        reportedAdSlatesPlayPosition.clear();

         if (mPlayerStateManager != null) {
             try {
                 // reset() keeps the state manager for the next session; only destroy() releases
                 // it.
                 mPlayerStateManager.reset();
             } catch (ConvivaException err) {
                 Logger2.w("Nex_Conviva",err.getMessage());
             }
        }

        if (mSession != null) {
            mSession.close();
            Logger2.i("Nex_Conviva","close()");
            mSession = null;
        }
    }

    /**
     * adSessionId returns to -2 only when cleanup succeeds, so after an exception a later call
     * tries the same id again.
     */
    private void cleanupAdSession() {
        if (mClient != null && this.adSessionId != -2) {
            Logger2.i("Nex_Conviva", "Cleanup Ad session " + adSessionId);
            try {
                mClient.cleanupSession(adSessionId);
                adSessionId = -2;
            } catch (ConvivaException e) {
                Logger2.w("Nex_Conviva", "cleanupAdSession Exception:" + e);
            }
        }
    }

    /**
     * Sends Conviva.PodStart on the content session. A pod max of 90.0 gives podDuration "90.0",
     * and VOD adds absoluteIndex as the IMA pod index plus one, so 0 becomes "1". Without pod info
     * the position is "Mid-roll" and the other values are "NA".
     */
    private void podStart(AdPodInfo podInfo) {
        Map<String, String> customEvent = new HashMap<String, String>();

        if (podInfo != null){
            customEvent.put("podDuration", Double.toString(podInfo.getMaxDuration()));
            customEvent.put("podPosition", getPodPosition(podInfo));
            customEvent.put("podIndex", Integer.toString(podIndex));
            // VOD only: add absoluteIndex
            if (mPlayer != null && mPlayer.getPlaybackItem() != null && !mPlayer.getPlaybackItem().isLive()) {
                customEvent.put("absoluteIndex", Integer.toString(podInfo.getPodIndex() + 1));
            }
        } else {
            customEvent.put("podDuration", "NA");
            customEvent.put("podPosition", "Mid-roll");
            customEvent.put("podIndex", Integer.toString(podIndex));
            if (mPlayer != null && mPlayer.getPlaybackItem() != null && !mPlayer.getPlaybackItem().isLive()) {
                customEvent.put("absoluteIndex", "NA");
            }
        }

        try {
            mClient.sendCustomEvent(mSession.id, "Conviva.PodStart", customEvent);
            Logger2.i("Nex_Conviva", "Conviva.PodStart:" + customEvent.toString());
        } catch (ConvivaException ce) {
                Logger2.w("Nex_Conviva", "podStart:sendCustomEvent Exception:" + ce);
        }
        // Cleared even when sending fails, so a break never gets a second PodStart.
        pendingPodStart = false;
    }

    /**
     * Sends Conviva.PodEnd with the same keys as PodStart except podDuration. Clearing lastAd
     * makes a later break with no started ad send the no-pod variant.
     */
    private void podEnd(AdPodInfo podInfo) {
        Map<String, String> customEvent = new HashMap<String, String>();

        if (podInfo != null){
            customEvent.put("podPosition", getPodPosition(podInfo));
            customEvent.put("podIndex", Integer.toString(podIndex));
            // VOD only: add absoluteIndex
            if (mPlayer != null && mPlayer.getPlaybackItem() != null && !mPlayer.getPlaybackItem().isLive()) {
                customEvent.put("absoluteIndex", Integer.toString(podInfo.getPodIndex() + 1));
            }
        } else {
            customEvent.put("podPosition", "Mid-roll");
            customEvent.put("podIndex", Integer.toString(podIndex));
            if (mPlayer != null && mPlayer.getPlaybackItem() != null && !mPlayer.getPlaybackItem().isLive()) {
                customEvent.put("absoluteIndex", "NA");
            }
        }

        try {
            mClient.sendCustomEvent(mSession.id, "Conviva.PodEnd", customEvent);
            Logger2.i("Nex_Conviva", "Conviva.PodEnd:" + customEvent.toString());
        } catch (ConvivaException ce) {
            Logger2.w("Nex_Conviva", "podStart:sendCustomEvent Exception:" + ce);
        }

        lastAd = null;
    }

      /**
       * Builds the ad session metadata from the IMA ad and the playback item. Each ad field that
       * is null, empty or null-content becomes "NA". The asset name is "adId-title", for example
       * "12345-Spring" or "NA-NA".
       */
      private ContentMetadata CreateAdMetadata(Ad ad, PlaybackItem2 pi,  AdEvent.AdEventType adEventType) {
          ContentMetadata contentMetadata = new ContentMetadata();
          Map<String, String> customTags = new HashMap<String, String>();
          String ad_Asset_Name="";

          customTags.put("c3.ad.technology", "Server Side");

          if (ad!= null){
              if (!(SafeJson.isNullOrEmptyOrContentIsNull(ad.getAdId()))) {
                  customTags.put("c3.ad.id", ad.getAdId());
                  ad_Asset_Name=ad.getAdId();
              } else {
                  customTags.put("c3.ad.id", "NA");
                  ad_Asset_Name="NA";
              }

              if (!(SafeJson.isNullOrEmptyOrContentIsNull(ad.getAdSystem()))) {
                  customTags.put("c3.ad.system", ad.getAdSystem());
              } else {
                  customTags.put("c3.ad.system", "NA");
              }

              if (!(SafeJson.isNullOrEmptyOrContentIsNull(ad.getCreativeAdId()))) {
                  customTags.put("c3.ad.creativeId", ad.getCreativeAdId());
              } else {
                  customTags.put("c3.ad.creativeId", "NA");
              }

              if (!(SafeJson.isNullOrEmptyOrContentIsNull(ad.getDescription()))) {
                  customTags.put("adDescription", ad.getDescription());
              } else {
                  customTags.put("adDescription", "NA");
              }

              if (!(SafeJson.isNullOrEmptyOrContentIsNull(ad.getUniversalAdIdRegistry()))) {
                  customTags.put("uAdIDReg", ad.getUniversalAdIdRegistry());
              } else {
                  customTags.put("uAdIDReg", "NA");
              }

              if (!(SafeJson.isNullOrEmptyOrContentIsNull(ad.getUniversalAdIdValue()))) {
                  customTags.put("uAdIDValue", ad.getUniversalAdIdValue());
              } else {
                  customTags.put("uAdIDValue", "NA");
              }

              if (!(SafeJson.isNullOrEmptyOrContentIsNull(ad.getDealId()))) {
                  customTags.put("dealID", ad.getDealId());
              } else {
                  customTags.put("dealID", "NA");
              }

              if (!(SafeJson.isNullOrEmptyOrContentIsNull(ad.getAdvertiserName()))) {
                  customTags.put("c3.ad.advertiser", ad.getAdvertiserName());
              } else {
                  customTags.put("c3.ad.advertiser", "NA");
              }

              if (!(SafeJson.isNullOrEmptyOrContentIsNull(ad.getTitle()))) {
                  customTags.put("adTitle", ad.getTitle());
                  ad_Asset_Name+= "-" + ad.getTitle();
              } else {
                  customTags.put("adTitle", "NA");
                  ad_Asset_Name+="-NA";
              }

              // Pod fields come from the IMA pod info: position through getPodPosition, sequence
              // as the ad position, and breakId as the pod index without the +1 that PodStart
              // uses.
              if (ad.getAdPodInfo() != null) {
                  customTags.put("c3.ad.position", getPodPosition(ad.getAdPodInfo()));
                  customTags.put("c3.ad.sequence", Integer.toString(ad.getAdPodInfo().getAdPosition()));
                  customTags.put("c3.ad.breakId", Integer.toString(ad.getAdPodInfo().getPodIndex()));
                  customTags.put("adBreakTotalAds", Integer.toString(ad.getAdPodInfo().getTotalAds()));
              } else {
                  customTags.put("c3.ad.position", "NA");
                  customTags.put("c3.ad.sequence", "NA");
                  customTags.put("c3.ad.breakId", "NA");
                  customTags.put("adBreakTotalAds", "NA");
              }

              // The IMA duration is a double in seconds and is truncated, so 29.9 gives 29.
              contentMetadata.duration = ((int) ad.getDuration());

          } else {
              // No Ad object supplied: use placeholder values
              customTags.put("c3.ad.id", "NA");
              customTags.put("c3.ad.system", "NA");
              customTags.put("c3.ad.creativeId", "NA");
              customTags.put("adDescription", "NA");
              customTags.put("uAdIDReg", "NA");
              customTags.put("uAdIDValue", "NA");
              customTags.put("dealID", "NA");
              customTags.put("c3.ad.advertiser", "NA");
              customTags.put("adTitle", "NA");
              ad_Asset_Name += "NA" + "-" + "NA";
              customTags.put("c3.ad.position", "NA");
              customTags.put("c3.ad.sequence", "NA");
              customTags.put("c3.ad.breakId", "NA");
              customTags.put("adBreakTotalAds", "NA");

              contentMetadata.duration = (0);
          }

          customTags.put("c3.ad.type", "DFP SSAI");
          customTags.put("c3.ad.mediaFileApiFramework", "NA");
          customTags.put("c3.ad.adStitcher", "Google DAI");
          customTags.put("c3.ad.dayPart", getDayPart());
          customTags.put("c3.ad.unitName", "NA");
          customTags.put("c3.ad.creativeName", "NA");
          customTags.put("c3.ad.category", "NA");
          customTags.put("c3.ad.classification", "NA");
          customTags.put("c3.ad.advertiserCategory", "NA");
          customTags.put("c3.ad.advertiserId", "NA");
          customTags.put("c3.ad.campaignName", "NA");
          customTags.put("c3.ad.adManagerName", "Google IMA DAI SDK");
          customTags.put("c3.ad.adManagerVersion", "3.10.7");

          // Records which IMA event opened the ad session; any event type other than these five
          // becomes "NA".
          if (adEventType ==  AdEvent.AdEventType.STARTED) {
              customTags.put("c3.ad.sessionStartEvent", "start");
          } else if (adEventType ==  AdEvent.AdEventType.FIRST_QUARTILE) {
              customTags.put("c3.ad.sessionStartEvent", "firstQuartile");
          } else if (adEventType ==  AdEvent.AdEventType.MIDPOINT) {
              customTags.put("c3.ad.sessionStartEvent", "midpoint");
          } else if (adEventType ==  AdEvent.AdEventType.THIRD_QUARTILE) {
              customTags.put("c3.ad.sessionStartEvent", "thirdQuartile");
          } else if (adEventType ==  AdEvent.AdEventType.COMPLETED) {
              customTags.put("c3.ad.sessionStartEvent", "complete");
          } else {
              customTags.put("c3.ad.sessionStartEvent", "NA");
          }

          customTags.put("c3.ad.isSlate", "false");

          customTags.put("c3.ad.slateType", "NA");

          customTags.put("inHome", pi.inHome != null ? pi.inHome : "");
          customTags.put("channelName", valueOrUnknown(pi.channelName));
          customTags.put("airingID", valueOrUnknown(pi.airingId));
          customTags.put("profileID", pi.profileId != null ? pi.profileId : "NA");
          customTags.put("videoType", valueOrUnknown(pi.type != null ? pi.type.name() : null));
          customTags.put("tmsID", valueOrUnknown(pi.tmsId));
          customTags.put("contentAssetName", assetName(pi));

          contentMetadata.assetName = ad_Asset_Name;

          if (pi.url != null) {
              contentMetadata.streamUrl = pi.url;
          } else {
              contentMetadata.streamUrl = "NA";
          }

          contentMetadata.streamType = pi.isLive() ? ContentMetadata.StreamType.LIVE : ContentMetadata.StreamType.VOD;
          // Unlike map(), a missing or "NA" viewer id stays "NA" here instead of falling back to
          // model and serial.
          contentMetadata.viewerId = (pi.viewerId != null && !pi.viewerId.equalsIgnoreCase("NA")? pi.viewerId : "NA");
          contentMetadata.defaultResource = pi.cdn;
          contentMetadata.applicationName = mEnvironment.playerName;
          contentMetadata.custom = customTags;

          return contentMetadata;
      }

      /**
       * Uses the same key set as ad metadata with every ad field "NA", isSlate "true" and
       * slateType "Commercial break". Reading beforeAdSlate also clears it, so only the first
       * slate after a period start is named "before ads".
       */
      private ContentMetadata CreateSlateMetadata(PlaybackItem2 pi) {
          ContentMetadata contentMetadata = new ContentMetadata();
          Map<String, String> customTags = new HashMap<String, String>();

          customTags.put("c3.ad.technology", "Server Side");

          customTags.put("c3.ad.id", "NA");
          customTags.put("c3.ad.system", "NA");
          customTags.put("c3.ad.position","NA");
          customTags.put("c3.ad.type", "DFP SSAI");
          customTags.put("c3.ad.mediaFileApiFramework", "NA");
          customTags.put("c3.ad.adStitcher", "Google DAI");
          customTags.put("c3.ad.sequence", "NA");
          customTags.put("c3.ad.creativeId", "NA");
          customTags.put("c3.ad.dayPart", getDayPart());
          customTags.put("c3.ad.unitName", "NA");
          customTags.put("c3.ad.creativeName", "NA");
          customTags.put("c3.ad.breakId", "NA");
          customTags.put("c3.ad.category", "NA");
          customTags.put("c3.ad.classification", "NA");
          customTags.put("c3.ad.advertiser", "NA");
          customTags.put("c3.ad.advertiserCategory", "NA");
          customTags.put("c3.ad.advertiserId", "NA");
          customTags.put("c3.ad.campaignName", "NA");
          customTags.put("c3.ad.adManagerName", "Google IMA DAI SDK");
          customTags.put("c3.ad.adManagerVersion", "3.10.7");
          customTags.put("c3.ad.sessionStartEvent", "NA");
          customTags.put("c3.ad.isSlate", "true");
          customTags.put("c3.ad.slateType", "Commercial break");
          customTags.put("adDescription", "NA");
          customTags.put("uAdIDReg", "NA");
          customTags.put("uAdIDValue", "NA");
          customTags.put("dealID", "NA");

          customTags.put("inHome", pi.inHome != null ? pi.inHome : "");

          customTags.put("adBreakTotalAds", "NA");
          customTags.put("channelName", valueOrUnknown(pi.channelName));
          customTags.put("airingID", valueOrUnknown(pi.airingId));
          customTags.put("profileID", pi.profileId != null ? pi.profileId : "NA");
          customTags.put("videoType", valueOrUnknown(pi.type != null ? pi.type.name() : null));
          customTags.put("tmsID", valueOrUnknown(pi.tmsId));
          customTags.put("contentAssetName", assetName(pi));

          String assetName = "NA";
          if (beforeAdSlate) {
              assetName = "GoogleDaiSlateBeforeAds";
              beforeAdSlate = false;
          } else {
              assetName = "GoogleDaiSlateAfterAds";
          }
          contentMetadata.assetName = assetName;

          if (pi.url != null) {
              contentMetadata.streamUrl = pi.url;
          } else {
              contentMetadata.streamUrl = "NA";
          }

          contentMetadata.streamType = pi.isLive() ? ContentMetadata.StreamType.LIVE : ContentMetadata.StreamType.VOD;
          contentMetadata.viewerId = (pi.viewerId != null && !pi.viewerId.equalsIgnoreCase("NA")? pi.viewerId : "NA");
          contentMetadata.defaultResource = pi.cdn;
          contentMetadata.applicationName = mEnvironment.playerName;
          contentMetadata.custom = customTags;

          return contentMetadata;
      }

    /**
     * Converts the current local time to minutes since midnight. 17:30 is 1050, which is
     * Primetime; 05:59 is 359 and 22:00 is 1320, both Latenight. The inner branches cover all of
     * 360 to 1319, so the result is never null.
     */
    private String getDayPart() {
        //Daytime : 6am-5pm
        //Primetime : 5pm-10pm
        //Latenight : 10pm-6am

        Date date = new Date();

        // Calendar.getInstance() uses the device's default time zone, so the day part follows
        // local time.
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);

        int min = cal.get(Calendar.HOUR_OF_DAY) * 60 + cal.get(Calendar.MINUTE);
        String dayPart = null;

        //Latenight : 10pm-6am = 1320min - 1440min || 0min-360min
        if (360 <= min && min < 1320) {
            //6am-5pm = 360min - 1020min
            if (360 <= min && min < 1020) {
                dayPart = "Daytime";
            } else if (1020 <= min && min < 1320) {
                //5pm-10pm= 1020min - 1320min
                dayPart = "Primetime";
            }
        } else {
            dayPart = "Latenight";
        }

        return dayPart;
    }

    /**
     * Holds one content session id, which stays -2 when createSession throws. Constructing one
     * also creates a new mPlayerInterface from the shared state manager and the current player.
     */
    private class ConvivaSession {

        int id =-2;

        ConvivaSession(PlaybackItem2 pi, PlayerEnvironment environment) {

            mPlayerInterface = new CVNexPlayerInterface(mPlayerStateManager, mPlayer.getPlayer());

            try {
                // Content stream URL only sent if no DAI ad
                if(pi.freeWheelItem.daiType == AdProvider.Dfp_live || pi.freeWheelItem.daiType == AdProvider.Dfp_vod) {
                    id = mClient.createSession(map(pi, environment, false));
                } else {
                    id = mClient.createSession(map(pi, environment, true));
                }
                Logger2.i("Nex_Conviva",String.format("Session created w/id: %d.", id));
            } catch (ConvivaException err) {
                Logger2.w("Nex_Conviva",err.getMessage());
            }
        }

        /**
         * The id returns to -2 and the player interface is cleaned up only when cleanupSession
         * succeeds; after an exception both stay, and close() can run again.
         */
        void close() {
            if(id != -2) {
                try {
                    mClient.cleanupSession(id);
                    Logger2.i("Nex_Conviva",String.format("Session closed w/id: %d.", id));
                    id = -2;
                    if( mPlayerInterface != null ) {
                        mPlayerInterface.cleanup();
                        mPlayerInterface = null;
                    }
                } catch (ConvivaException err) {
                    Logger2.w("Nex_Conviva",err.getMessage());
                }
            }
        }

    }

    /**
     * Runs the beacon request on an AsyncTask background thread so that the network call stays off
     * the thread that handles the callbacks.
     */
    private class ConvivaAdBeaconTask extends AsyncTask<String, Void, String> {

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected String doInBackground(String... params) {
            // URL to beacon
            String url = params[0];
            adSlateTracking(url);
            return null;
        }

        @Override
        protected void onProgressUpdate(Void... values) {
        }

        @Override
        protected void onPostExecute(String result) {
        }
    }

    /**
     * Checks and records in one call: it returns true when a stored position lies within two
     * seconds either side. With 120 stored, 121 is a hit; 123 is not, so 123 is added.
     */
    private boolean reported(long position) {
        boolean hit = false;
        if (!reportedAdSlatesPlayPosition.isEmpty()) {
            for (long pos : reportedAdSlatesPlayPosition) {
                if ((position-2)<= pos && pos <= (position+2)) {
                    hit = true;
                }
            }
        }
        if (!hit) {
            reportedAdSlatesPlayPosition.add(position);
        }
        return hit;
    }

    /**
     * Break time is period end minus period start, and slate time is period end minus the last ad
     * completion. With a start of 1000, a last completion at 31000 and an end at 36000, that gives
     * 35000 and 5000. With no completion, lastNonSlateTime equals the start, so both are equal.
     */
    private void reportAdSlateTracking() {
        long adBreakTime = adPeriodEndTime - adPeriodStartTime;
        long adSlateTime = adPeriodEndTime - lastNonSlateTime;
        long position = mPosition;
        // The position is recorded before the URL is built, so a failure below still blocks a
        // retry at the same position.
        if (reported(position)) {
            Logger2.w("Nex_Conviva","reportAdSlateTracking at position " + position + " is already reported");
            return;
        }
        String beaconStringFormat = "https://ad-beacons.example/beacon/ops.png?adBreakTime=%d&adSlateTime=%d&channel=%s&player=%s&dfpSessionId=%s";
        try {
            // Channel and player names are UTF-8 URL-encoded and a null name throws the
            // NullPointerException caught below; a null streamId is formatted as the text "null".
            String urlString = String.format(beaconStringFormat,
                    adBreakTime,
                    adSlateTime,
                    URLEncoder.encode(mPlayer.getPlaybackItem().channelName, "UTF-8"),
                    URLEncoder.encode(mEnvironment.playerName, "UTF-8"),
                    streamId
            );
            new ConvivaAdBeaconTask().execute(urlString);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (NullPointerException e) {
            // to handle null String passed to URLEncoder.encode()
            Logger2.w("Nex_Conviva","NPE in reportAdSlateTracking");
        }
   }

    /**
     * Sends a GET with 10-second connect and read timeouts; the status is only logged. For error
     * statuses getInputStream throws, and that exception, like any other, is logged by the catch,
     * while finally always disconnects.
     */
    private void adSlateTracking(String urlString) {
        Logger2.i("Nex_Conviva","adSlateTracking:"+ urlString);
        HttpURLConnection urlConnection = null;
        try {
            URL beaconUrl = new URL(urlString);
            urlConnection = (HttpURLConnection) beaconUrl.openConnection();
            urlConnection.setReadTimeout(10000 /* milliseconds */);
            urlConnection.setConnectTimeout(10000 /* milliseconds */);
            urlConnection.setRequestMethod("GET");
            urlConnection.setDoInput(true);

            urlConnection.connect();

            int httpResponse = urlConnection.getResponseCode();

            if (httpResponse == HttpURLConnection.HTTP_OK){
                Logger2.i("Nex_Conviva","adSlateTracking() response OK = " + httpResponse);

            } else {
                Logger2.w("Nex_Conviva","adSlateTracking() response NG = " + httpResponse);
            }
            //close the stream
            urlConnection.getInputStream().close();

        } catch (Exception e) {
            Logger2.e("Nex_Conviva","adSlateTracking() Exception", e);
        } finally {
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }
    }
}
