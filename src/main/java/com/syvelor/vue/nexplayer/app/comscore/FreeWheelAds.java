/*
 * Runs FreeWheel server-side ad insertion for the player: the constructor starts background
 * fetches of a sync token and of the device advertising id, and willPlay uses them to build a
 * proxy URL for items whose daiType is Freewheel or Mlb, starts a StreamStitcherHelper session on
 * it and, for Freewheel items only, swaps the item's URL to the proxy. While the session exists,
 * heartbeats and TIT2 timed metadata are forwarded to it as whole seconds. onReady fetches the
 * Smart XML ad schedule, parses it with VastParser and reports its slots to registered
 * AdSlotListeners; for live streams the schedule is re-fetched or re-queried each time metadata
 * arrives. fw_sync_token, fw_lpu, mItem, adLive and fwTimeInSec are shared between the main thread
 * and the AsyncTasks, and willPlay must run before onReady, since the Smart XML request reads
 * mItem. Stop, end of stream, error and destroy all end the session.
 */
package com.syvelor.vue.nexplayer.app.comscore;

import android.app.Activity;
import android.content.ContentResolver;
import android.os.AsyncTask;
import android.os.Build;
import android.provider.Settings;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.syvelor.vue.core.model.ads.Ad2;
import com.syvelor.vue.core.model.ads.AdSchedule;
import com.syvelor.vue.core.model.ads.AdSlot;
import com.syvelor.vue.core.model.ads.Creative;
import com.syvelor.vue.core.model.MediaTypes.AdProvider;
import com.syvelor.vue.core.model.MediaTypes.StreamType;
import com.syvelor.vue.core.util.Logger2;
import com.syvelor.vue.core.util.SafeJson;
import com.syvelor.vue.nexplayer.app.Player;
import com.syvelor.vue.nexplayer.app.playback.PlaybackItem2;
import com.syvelor.vue.nexplayer.app.playback.VastParser;
import com.syvelor.vue.webview.bridge.JsBridge;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Formatter;
import java.util.List;
import java.util.Random;

import org.json.JSONException;
import org.xmlpull.v1.XmlPullParserException;

import tv.freewheel.hybrid.StreamStitcherHelper;

/**
 * Handles the retrieval and parsing of free wheel ads.
 */
public class FreeWheelAds implements Player.Listener2, AdSessionListener {

    public static final String TAG = "Nex_" + FreeWheelAds.class.getName();

    /**
     * static ids.
     */
    private final static String FW_NID = "380903";
    /**
     * Every request here (sync token, cookie request, proxy URL and Smart XML) is built on this
     * single base address.
     */
    private final static String PRODUCTION_FW_DOMAIN = "http://5cfe7.s.fwmrm.net";

    private final static String FW_SYNCTOKEN_URL = PRODUCTION_FW_DOMAIN + "/s";
    private final static String SXML_RESP = "smrx";

    /**
     * Used as the flag= value in every proxy URL from getProxyUrl, while RESP_PROFILE_SM_LIVE
     * below is used as the resp= value.
     */
    private final static String RESP_PROFILE = "+sltp+exvt+slcb+aeti+rema+qtcb";
    private final static String RESP_PROFILE_SM_LIVE = "m3u8;module=LiteSSHelper";


    private String device;
    private PlaybackItem2 mItem;
    private boolean isAmazonDevice = false;
    /**
     * Set from the playback item's own URL in willPlay; both URL builders return null while this
     * is null or empty.
     */
    private String fw_lpu = null;
    /**
     * Written on the SyncTokenTask background thread and read on the main thread, hence volatile;
     * null means no token, and every URL builder and request then returns null or false.
     */
    private volatile String fw_sync_token = null;
    String fwAdId;
    private CookieManager cookieManager = null;
    private Activity context;
    /**
     * At most one session exists at a time; startSession stops any existing one first, and a null
     * value makes heartbeats and metadata no-ops.
     */
    StreamStitcherHelper mSession = null;
    private String adID = null;
    /**
     * Starts as true, so until an advertising id is obtained the ad URL carries lat=1 and no
     * device id.
     */
    private boolean limitedAdTracking = true;
    VastParser adParser = new VastParser();
    /**
     * Last parsed live schedule; LiveSmartXmlTask clears it before each fetch and replaces it with
     * the parse result.
     */
    AdSchedule adLive = null;
    /**
     * Last whole-second position passed to the session; used both to drop repeated heartbeats
     * within the same second and as the time for live slot lookups.
     */
    long fwTimeInSec = 0;

    /**
     * Kept free of duplicates by addListener; iterated on the thread that calls onAdSlots.
     */
    private final List<AdSlotListener> mListeners = new ArrayList<>();


    /**
     * Both lookups finish asynchronously, so a willPlay that arrives before the token is stored
     * does nothing for that item.
     */
    public FreeWheelAds(Activity context, String device) {

        this.device = device;
        this.context = context;
        // The manufacturer check picks where the ad id comes from: the system settings read in
        // adID() or Google Play services through AdIdFetchTask.
        isAmazonDevice = Build.MANUFACTURER.equalsIgnoreCase("amazon");
        cookieManager = (CookieManager) CookieHandler.getDefault();


        //generate freewheel token
        new SyncTokenTask().execute("");

        if (isAmazonDevice) {
            // Reads the settings synchronously on the constructor's thread.
            adID();
        } else {
            // fetch google ad id.
            new AdIdFetchTask().execute();
        }

    }

    /**
     * Generates the FreeWheel sync token in the background.
     */
    private class SyncTokenTask extends AsyncTask<String, Void, String> {
        @Override
        protected String doInBackground(String... params) {
            // Network I/O runs here, off the main thread; the result is read from the
            // fw_sync_token field, not from the return value.
            generateSyncToken();
            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            Logger2.i(TAG, "FW token = " + fw_sync_token);
        }
    }

    /**
     * AsyncTask of Setting cookie
     */
    private class CookieTask extends AsyncTask<String, Void, Boolean> {
        @Override
        protected Boolean doInBackground(String... params) {
            // The boolean result is not used because the task has no onPostExecute.
            return setFreewheelCookie();
        }
    }


    /**
     * Read from stream and return as string.
     */
    private static String readStream(InputStream stream) {
        // Lines are joined with no separators, using the platform default charset; any IOException
        // while reading yields null instead of partial text.
        BufferedReader r = null;
        StringBuilder total = new StringBuilder();
        try {
            r = new BufferedReader(new InputStreamReader(stream));

            String line;
            while ((line = r.readLine()) != null) {
                total.append(line);
            }
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
        return total.toString();
    }

    /**
     * Generate free wheel sync token
     */
    private void generateSyncToken() {
        // The token starts as a random integer string and is replaced by the response body only on
        // HTTP 200; any other status leaves the random value in place unless a later step throws,
        // in which case the catch stores null.
        Random rnd = new Random();

        Formatter fmt = new Formatter();
        String token = String.format("%s", rnd.nextInt());
        String queryUrl = FW_SYNCTOKEN_URL;

        try {

            URL url = new URL(queryUrl);
            HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
            // Ten-second read and connect timeouts bound how long the background task can block.
            urlConnection.setReadTimeout(10000);
            urlConnection.setConnectTimeout(10000);
            urlConnection.setRequestMethod("GET");
            urlConnection.setDoInput(true);

            urlConnection.connect();
            int response = urlConnection.getResponseCode();
            if (response == 200) {
                token = readStream(urlConnection.getInputStream());
            } else {
                Logger2.w(TAG, "FW token response NG = " + response);
            }
            urlConnection.getInputStream().close();
            fw_sync_token = token;
        } catch (Exception e) {
            Logger2.e(TAG, "FW TOKEN Exception", e);
            // no freewheel sync token
            fw_sync_token = null;
        }
    }


    /**
     * Proxy URL for ad stitching and replacing ad url on player
     * in player, it receive ad profile
     *
     * @param item
     * @return fw url.
     */
    public String getProxyUrl(PlaybackItem2 item) {
        // Retries the token fetch synchronously on the calling thread; when reached from willPlay
        // the token is already non-null, so no request is made there.
        if (fw_sync_token == null) {
            generateSyncToken();
        }

        // Both a token and a non-empty fw_lpu are required; a missing one gives null rather than a
        // URL with empty parameters.
        if (fw_sync_token == null || SafeJson.isNullOrEmpty(fw_lpu)) {
            // if there is no security token from Freewheel or the URL was empty then
            // return no freewheel url.
            return null;
        }

        String queryUrl = null;
        try {

            String fw_profile = null;
            String fwDomain = PRODUCTION_FW_DOMAIN;
            String fwNid = FW_NID;

            // All three branches format the same string: base + /ad/g/1, nw, metr=1031, csid,
            // caid, prof, vdur from airingDuration, flag, resp, then the URL-encoded token and
            // fw_lpu; only those last two are encoded, so other values are inserted as they are.
            switch (item.type) {
                case LIVE:
                    fw_profile = String.format("%s?nw=%s&metr=%s&csid=%s&caid=%s&prof=%s&vdur=%s&flag=%s&resp=%s&_fw_syncing_token=%s&_fw_lpu=%s", fwDomain + "/ad/g/1", fwNid, "1031",
                            item.freeWheelItem.csid, item.freeWheelItem.caid, item.freeWheelItem.profile, item.freeWheelItem.airingDuration, RESP_PROFILE,
                            RESP_PROFILE_SM_LIVE, URLEncoder.encode(fw_sync_token, "UTF-8"), URLEncoder.encode(fw_lpu, "UTF-8"));
                    break;
                case CATCHUP:
                    fw_profile = String.format("%s?nw=%s&metr=%s&csid=%s&caid=%s&prof=%s&vdur=%s&flag=%s&resp=%s&_fw_syncing_token=%s&_fw_lpu=%s", fwDomain + "/ad/g/1", fwNid, "1031",
                            item.freeWheelItem.csid, item.freeWheelItem.caid, item.freeWheelItem.profile, item.freeWheelItem.airingDuration, RESP_PROFILE,
                            RESP_PROFILE_SM_LIVE, URLEncoder.encode(fw_sync_token, "UTF-8"), URLEncoder.encode(fw_lpu, "UTF-8"));
                    break;
                default:
                    fw_profile = String.format("%s?nw=%s&metr=%s&csid=%s&caid=%s&prof=%s&vdur=%s&flag=%s&resp=%s&_fw_syncing_token=%s&_fw_lpu=%s", fwDomain + "/ad/g/1", fwNid, "1031",
                            item.freeWheelItem.csid, item.freeWheelItem.caid, item.freeWheelItem.profile, item.freeWheelItem.airingDuration, RESP_PROFILE,
                            RESP_PROFILE_SM_LIVE, URLEncoder.encode(fw_sync_token, "UTF-8"), URLEncoder.encode(fw_lpu, "UTF-8"));
                    break;
            }

            queryUrl = fw_profile;
            return queryUrl;
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * FreeWheel new URL
     */
    public String getFreeWheelUrl(PlaybackItem2 item) {
        // Unlike getProxyUrl, this does not retry the token fetch when it is missing.
        if (fw_sync_token == null || SafeJson.isNullOrEmpty(fw_lpu)) {
            // if there is no security token from Freewheel or the URL was empty then
            // return no freewheel url.
            return null;
        }

        String queryUrl = null;

        try {

            long secondImgID = 0;
            long videoImgID = 0;

            // The first call excludes only 0, and the second excludes the first value, so pv and
            // vp are always different from each other.
            videoImgID = generateRandomNumber(videoImgID);
            secondImgID = generateRandomNumber(videoImgID);

            String fwDomain = PRODUCTION_FW_DOMAIN;
            String fw_custom_device = this.device;

            String fw_key_value = null;

            String url = null;

            switch (item.type) {
                case LIVE:
                    // age "A" adds _fw_coppa=1 and leaves out gender and dma
                    if (item.freeWheelItem.age.equals("A")) {
                        fw_key_value = String.format("&k1=%s", item.freeWheelItem.age);
                        // After the encoded fw_lpu, the ';' starts the key-value part:
                        // device=<device> followed by fw_key_value, which begins with '&', such as
                        // ";device=tv&k1=A".
                        url = String.format("%s?mode=%s&csid=%s&_fw_syncing_token=%s&prof=%s&_fw_lpu=%s;device=%s%s&_fw_coppa=1&pv=%s&vp=%s", fwDomain + "/c",
                                "set", item.freeWheelItem.csid, URLEncoder.encode(fw_sync_token, "UTF-8"), item.freeWheelItem.profile, URLEncoder.encode(fw_lpu, "UTF-8"),
                                fw_custom_device, fw_key_value, String.valueOf(videoImgID), String.valueOf(secondImgID));
                    } else {
                        fw_key_value = String.format("&k1=%s&k2=%s&dma=%s", item.freeWheelItem.age,
                                item.freeWheelItem.gender, item.freeWheelItem.dma);
                        url = String.format("%s?mode=%s&csid=%s&_fw_syncing_token=%s&prof=%s&_fw_lpu=%s;device=%s%s&pv=%s&vp=%s", fwDomain + "/c",
                                "set", item.freeWheelItem.csid, URLEncoder.encode(fw_sync_token, "UTF-8"), item.freeWheelItem.profile, URLEncoder.encode(fw_lpu, "UTF-8"),
                                fw_custom_device, fw_key_value, String.valueOf(videoImgID), String.valueOf(secondImgID));
                    }
                    break;
                case CATCHUP:
                    // age "A" adds _fw_coppa=1 and leaves out gender and dma
                    if (item.freeWheelItem.age.equals("A")) {
                        fw_key_value = String.format("&k1=%s", item.freeWheelItem.age);
                        url = String.format("%s?mode=%s&csid=%s&_fw_syncing_token=%s&prof=%s&_fw_lpu=%s;device=%s%s&_fw_coppa=1&pv=%s&vp=%s", fwDomain + "/c",
                                "set", item.freeWheelItem.csid, URLEncoder.encode(fw_sync_token, "UTF-8"), item.freeWheelItem.profile, URLEncoder.encode(fw_lpu, "UTF-8"),
                                fw_custom_device, fw_key_value, String.valueOf(videoImgID), String.valueOf(secondImgID));
                    } else {
                        fw_key_value = String.format("&k1=%s&k2=%s&dma=%s", item.freeWheelItem.age,
                                item.freeWheelItem.gender, item.freeWheelItem.dma);
                        url = String.format("%s?mode=%s&csid=%s&_fw_syncing_token=%s&prof=%s&_fw_lpu=%s;device=%s%s&pv=%s&vp=%s", fwDomain + "/c",
                                "set", item.freeWheelItem.csid, URLEncoder.encode(fw_sync_token, "UTF-8"), item.freeWheelItem.profile, URLEncoder.encode(fw_lpu, "UTF-8"),
                                fw_custom_device, fw_key_value, String.valueOf(videoImgID), String.valueOf(secondImgID));
                    }
                    break;
                default:
                    // age "A" adds _fw_coppa=1 and leaves out gender and dma
                    if (item.freeWheelItem.age.equals("A")) {
                        fw_key_value = String.format("&k1=%s", item.freeWheelItem.age);
                        // The default (non-LIVE, non-CATCHUP) branch sends vcid where the other
                        // types send prof and _fw_lpu.
                        url = String.format("%s?mode=%s&csid=%s&_fw_syncing_token=%s&vcid=%s;device=%s%s&_fw_coppa=1&pv=%s&vp=%s", fwDomain + "/c",
                                "set", item.freeWheelItem.csid, URLEncoder.encode(fw_sync_token, "UTF-8"),
                                item.freeWheelItem.vcid, fw_custom_device, fw_key_value, String.valueOf(videoImgID), String.valueOf(secondImgID));
                    } else {
                        fw_key_value = String.format("&k1=%s&k2=%s&dma=%s", item.freeWheelItem.age,
                                item.freeWheelItem.gender, item.freeWheelItem.dma);
                        url = String.format("%s?mode=%s&csid=%s&_fw_syncing_token=%s&vcid=%s;device=%s%s&pv=%s&vp=%s", fwDomain + "/c",
                                "set", item.freeWheelItem.csid, URLEncoder.encode(fw_sync_token, "UTF-8"),
                                item.freeWheelItem.vcid, fw_custom_device, fw_key_value, String.valueOf(videoImgID), String.valueOf(secondImgID));
                    }
                    break;
            }

            queryUrl = url;

            // Only for ages other than "A" are mcid flags, the device advertising id and genre
            // appended; "A" URLs end right after vp.
            if (!item.freeWheelItem.age.equals("A")) {
                if (item.freeWheelItem.mcid != null && item.freeWheelItem.mcid.length() > 0) {
                    // Each mcid entry becomes an encoded flag set to 1, so ["news","sports"]
                    // appends "&news=1&sports=1"; an entry that getString cannot read is skipped.
                    for (int i = 0; i < item.freeWheelItem.mcid.length(); i++) {
                        try {
                            queryUrl += "&" + URLEncoder.encode(item.freeWheelItem.mcid.getString(i), "UTF-8") + "=1";
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }

                String device_id = "";
                // A device id is added only when tracking is not limited: isAmazonDevice selects
                // the _fw_did=amazon_advertising_id: form and other devices get
                // _fw_did_google_advertising_id=; lat is always added, so a non-Amazon device with
                // id X and tracking allowed adds "&_fw_did_google_advertising_id=X&lat=0".
                if (isAmazonDevice & !limitedAdTracking) {
                    device_id = String.format("&_fw_did=amazon_advertising_id:%s", this.adID);
                } else if (!limitedAdTracking) {
                    device_id = String.format("&_fw_did_google_advertising_id=%s", this.adID);
                }
                device_id += String.format("&lat=%d", limitedAdTracking ? 1 : 0);
                queryUrl += device_id;


                // Genre is added only when non-null and is URL-encoded.
                if (item.freeWheelItem.genre != null) {
                    String genre = String.format("&genre=%s", URLEncoder.encode(item.freeWheelItem.genre, "UTF-8"));
                    queryUrl += genre;
                }
            }

        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return null;
        }
        return queryUrl;
    }

    /**
     * Returns a value from 0 to 99,999,999,999,999, from Math.random() scaled by 10^14 and
     * truncated, and draws again whenever it equals the argument.
     */
    private long generateRandomNumber(long videoImgID) {
        long video_image_id = 0;
        do {
            video_image_id = (long) (Math.random() * 100000000000000L);
        } while (videoImgID == video_image_id);
        return video_image_id;
    }

    /**
     * Run mainly for checking if the URL which we sent from device are OK
     *
     * @return true if FreeWheel answered with HTTP 200
     */
    public boolean setFreewheelCookie() {
        // Needs both the token and mItem; if getFreeWheelUrl returns null, new URL throws and the
        // result is false, as it is for any non-200 status or exception, and the body is never
        // read.
        if (fw_sync_token != null) {
            boolean result_ok = false;
            try {
                String url = getFreeWheelUrl(mItem);
                URL ul = new URL(url);
                HttpURLConnection urlConnection = (HttpURLConnection) ul.openConnection();
                urlConnection.setReadTimeout(10000);
                urlConnection.setConnectTimeout(10000);
                urlConnection.setRequestMethod("GET");
                urlConnection.setDoInput(true);

                urlConnection.connect();

                int response = urlConnection.getResponseCode();
                if (response == 200) {
                    result_ok = true;
                } else {
                    result_ok = false;
                    Logger2.w(TAG, "FW cookie response NG = " + response);
                }
                urlConnection.getInputStream().close();
            } catch (Exception e) {
                result_ok = false;
                Logger2.e(TAG, "FW COOKIE Exception", e);
            }
            return result_ok;
        }
        return false;
    }


    /**
     * Get the Smart XML ad schedule for the csid of the current item.
     *
     * @return Smart XML
     */
    public String getSmartXML() {
        // Requests the schedule for mItem's csid with resp=smrx and the encoded token after ';';
        // it blocks for up to 20 seconds per timeout and returns null when there is no token, the
        // status is not 200, or anything throws.
        String fw_xml = null;
        if (fw_sync_token != null) {
            try {
                String fwSxmlUrl = PRODUCTION_FW_DOMAIN + "/ad/g/1";

                String xmlUrl = fwSxmlUrl + "?nw=" + FW_NID + "&csid=" + mItem.freeWheelItem.csid + "&resp=" + SXML_RESP + ";_fw_syncing_token=" + URLEncoder.encode(this.fw_sync_token, "UTF-8");

                URL url = new URL(xmlUrl);
                HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
                urlConnection.setReadTimeout(20000);
                urlConnection.setConnectTimeout(20000);
                urlConnection.setRequestMethod("GET");
                urlConnection.setDoInput(true);

                urlConnection.connect();
                int response = urlConnection.getResponseCode();
                String xml = null;
                if (response == 200) {
                    xml = readStream(urlConnection.getInputStream());
                } else {
                    Logger2.w(TAG, "FW SXML response NG = " + response);
                }
                urlConnection.getInputStream().close();
                fw_xml = xml;
            } catch (Exception e) {
                Logger2.e(TAG, "FW SXML Exception", e);
            }
        }
        return fw_xml;
    }

    /**
     * Destroy the ads.
     */
    public void destroy() {
        // After destroy no listener receives slots, even from tasks that are still running.
        stopSession();
        mListeners.clear();
    }

    /**
     * Stop the FreeWheel session when the user stops playback.
     *
     * @param player mp.
     */
    @Override
    public void onStop(Player player) {
        stopSession();
    }

    /**
     * Stop the FreeWheel session when the stream ends.
     *
     * @param player mp.
     */
    @Override
    public void onStreamEnded(Player player) {
        stopSession();
    }

    /**
     * No ad work is tied to this or the other empty callbacks below.
     */
    @Override
    public void onAvailableBitrates(List<Integer> bitrates) {

    }

    @Override
    public void onAvailablePlaybackSpeeds(List<Float> bitrates) {

    }

    @Override
    public void onEsni() {

    }

    @Override
    public void onReady(Player player) {
        // Only daiType Freewheel fetches the schedule here, not Mlb; freeWheelItem must be
        // non-null, and the request relies on the mItem stored by willPlay.
        if (player.getPlaybackItem() != null && player.getPlaybackItem().freeWheelItem.daiType == AdProvider.Freewheel) {
            new AdPodsTask().execute("");
        }
    }

    /**
     * Stop the FreeWheel session on a playback error.
     *
     * @param player
     */
    @Override
    public void onError(Player player, Exception e) {
        stopSession();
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
    public void onBuffer(Player player) {

    }

    @Override
    public void onStatisticListener(int downloadSpeed, int bitrate, int fps, int framePeriod, int droppedFrames, int bufferLength, int maxBufferDuration, int bufferingTime, int timeToLoad, int timeToStart) {

    }

    /**
     * Fetch the Smart XML and report its ad slots.
     */
    private class AdPodsTask extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... params) {
            return getSmartXML();
        }

        @Override
        protected void onPostExecute(String xml) {
            // The raw XML, which may be null, goes to the web view bridge before parsing, so the
            // page receives it even if parsing fails.
            JsBridge.getInstance().videoPlayer.onAdPodsReceived(xml);

            try {
                // A parse exception skips the listener call entirely, while a null schedule still
                // notifies listeners with a null list.
                AdSchedule adSchedule = adParser.parse(xml);
                if (adSchedule != null && adSchedule.ads != null) {
                    // This loop only logs the ads and their creatives.
                    for (Ad2 ad : adSchedule.ads) {
                        Logger2.i(TAG, "AdId:" + ad.adId + " ,AdUnit:" + ad.adUnit);

                        for (Creative creative : ad.creatives) {
                            Logger2.i(TAG, "        CreativeId:" + creative.creativeId + " ,Duration:" + creative.duration);
                        }
                    }
                }

                if (adSchedule != null) {
                    onAdSlots(adSchedule.adSlots, false);
                } else {
                    onAdSlots(null, false);
                }

            } catch (XmlPullParserException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }


    @Override
    public void willPlay(Player player) {

        // The stored item is what getSmartXML, setFreewheelCookie and onTimedMetadata read later.
        mItem = player.getPlaybackItem();
        // Check to see if the current info is for a Freewheel stream and if so then start of grab the ad info
        if (mItem == null) {
            return;
        }
        if (mItem.freeWheelItem.daiType != AdProvider.Freewheel &&
                mItem.freeWheelItem.daiType != AdProvider.Mlb) {
            // Not Freewheel nor MLB
            return;
        }
        // There is no retry here: without a token the item plays from its own URL with no session.
        if (fw_sync_token == null) {
            return;
        }

        // The item's own stream URL is sent to FreeWheel as _fw_lpu, so this must be set before
        // either URL is built.
        fw_lpu = mItem.url;
        String psurl = getProxyUrl(mItem);
        // getFreeWheelUrl is checked here so that the later CookieTask has a URL to request; after
        // this, the session starts on psurl, and only Freewheel items have their URL replaced.
        if (psurl == null || getFreeWheelUrl(mItem) == null) {
            return;
        }

        // This just setup a cookie, does not make use of the result.
        new CookieTask().execute();

        // Setup and start freewheel session.
        startSession(psurl);


        // Set the default proxy.
        if (mItem.freeWheelItem.daiType == AdProvider.Freewheel) {
            // This is default method of using freewheel
            player.getPlaybackItem().setUrl(psurl);
        }
        // MLB streams keep their original url.
    }


    // Start the Freewheel session.
    private void startSession(String psurl) {
        // Stopping first keeps a single session; on a malformed URL the old session is already
        // gone and mSession stays null, so later heartbeats and metadata are ignored.
        if (mSession != null) {
            stopSession();
        }

        try {
            mSession = new StreamStitcherHelper(context, context.getApplicationContext(), new URL(psurl));
            mSession.start();

            Logger2.i(TAG, "FW Session is " + mSession);
        } catch (MalformedURLException e) {
            Logger2.e(TAG, "MalformedURLException StreamStitcherHelper:" + e.getMessage());
        }

    }

    // Stops the Freewheel session.
    private void stopSession() {
        // Safe to call repeatedly; clearing the field turns the later callbacks into no-ops.
        if (mSession != null) {
            mSession.stop();
            mSession = null;
        }
    }


    @Override
    public void onHeartbeat(PlaybackItem2 mediaItem, String playheadDateTime, long duration, long position, float rate, long downloadSpeed, long livePosition) {
        if (mSession != null) {
            // Live streams use livePosition and others use position, both in milliseconds and
            // truncated to seconds: 12,999 ms gives 12 and is dropped if 12 was already sent,
            // while 13,000 ms gives 13 and is forwarded.
            long positionSecond = (mediaItem.isLive() ? (livePosition / 1000) : (position / 1000));
            if (positionSecond == fwTimeInSec) {
                return;
            }
            fwTimeInSec = positionSecond;

            Logger2.i(TAG, "FW Position:" + fwTimeInSec);
            mSession.handleProgressUpdate(fwTimeInSec);
        }
    }


    // Handle when a metadata event occurs.
    @Override
    public void onTimedMetadata(String category, String title, long playbackPosition) {
        // Only TIT2 frames with an active session are handled; since a session exists only after
        // willPlay, mItem is set here. The frame title is taken as the current ad id.
        if (category != null && category.equalsIgnoreCase("TIT2") && mSession != null) {
            // Update the current freewheel ID
            fwAdId = title;

            // Handle live streams
            if (mItem.type == StreamType.LIVE && adLive != null) {
                // Handle live ad prefetch.
                List<AdSlot> list = adParser.liveAdListWithDuration(adLive, fwAdId, fwTimeInSec);
                // The cached schedule is asked for slots matching this ad id and the current
                // second; a null or empty answer triggers a fresh schedule fetch instead.
                if (list != null && list.size() > 0) {
                    onAdSlots(list, true);
                } else {
                    new LiveSmartXmlTask().execute(mItem.url);
                }
            } else if (mItem.type == StreamType.LIVE) {
                // Make sure we have grabbed the current ad schedule
                new LiveSmartXmlTask().execute(mItem.url);
            }

            // Handle freewheel sitching
            if (title != null) {
                Logger2.i(TAG, "onMetadata " + category + ":" + title);
                // The playback position is converted from milliseconds to whole seconds before it
                // is handed to the session.
                mSession.handleMetadata(category, title, playbackPosition / 1000);
            }
        }

    }

    // Handle when live ad pods occur
    protected void onAdSlots(List<AdSlot> adSlots, boolean isLive) {
        // Listeners run synchronously on the calling thread, which is the main thread for the task
        // callbacks, and must not add or remove listeners during the call, since the ArrayList
        // iteration would throw.
        for (AdSessionListener.AdSlotListener listener : mListeners) {
            listener.onAdSlots(adSlots, isLive);
        }
    }

    // Handle get the current ad schedule
    private class LiveSmartXmlTask extends AsyncTask<String, Void, String> {
        @Override
        protected void onPreExecute() {
            // Clearing on the main thread before the fetch means metadata that arrives meanwhile
            // takes the no-schedule branch and starts another fetch.
            adLive = null;
        }

        @Override
        protected String doInBackground(String... params) {
            Logger2.i(TAG, "*********** getLiveSmartXMLInBackground in background ********");
            return getSmartXML();
        }

        @Override
        protected void onPostExecute(String xml) {
            try {
                // The lookup uses fwAdId and fwTimeInSec as they are when the fetch completes;
                // unlike onTimedMetadata, an empty non-null list is still delivered to listeners.
                adLive = adParser.parse(xml);
                if (adLive != null) {
                    List<AdSlot> list = adParser.liveAdListWithDuration(adLive, fwAdId, fwTimeInSec);
                    if (list != null) {
                        Logger2.i(TAG, "*********** onPostExecute LiveSmartXML:" + xml);
                        onAdSlots(list, true);
                    }
                }
            } catch (XmlPullParserException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }

        }
    }

    /**
     * Attempt to get the google ad id used for ad targeting
     */
    private class AdIdFetchTask extends AsyncTask<Void, Void, AdvertisingIdClient.Info> {

        @Override
        protected AdvertisingIdClient.Info doInBackground(Void... params) {

            // Stays null on any failure, and onPostExecute then leaves adID null and
            // limitedAdTracking true.
            AdvertisingIdClient.Info adInfo = null;

            try {
                // Get the ad id.
                adInfo = AdvertisingIdClient.getAdvertisingIdInfo(context.getApplicationContext());
            } catch (GooglePlayServicesNotAvailableException e) {
                // Unrecoverable error connecting to Google Play services (e.g.,
                // the old version of the service doesn't support getting AdvertisingId).
                e.printStackTrace();
            } catch (GooglePlayServicesRepairableException e) {
                // Encountered a recoverable error connecting to Google Play services.
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }

            try {
                // Touch the id and if it is null or throws and exception then you are going to
                // have issue get ad data out of freewheel.
                adInfo.getId();
                adInfo.isLimitAdTrackingEnabled();
            } catch (Exception e) {
                e.printStackTrace();
            }

            return adInfo;
        }

        @Override
        protected void onPostExecute(AdvertisingIdClient.Info adInfo) {
            if (adInfo != null) {
                // Both fields are written on the main thread and are read the next time
                // getFreeWheelUrl builds a URL.
                adID = adInfo.getId();
                limitedAdTracking = adInfo.isLimitAdTrackingEnabled();
            }
        }
    }

    // Fetch the ad id for the amazon devices.
    private void adID() {
        try {
            ContentResolver cr = context.getApplicationContext().getContentResolver();
            // A non-zero setting means tracking is limited; if the setting is missing, getInt
            // throws before advertising_id is read, so adID stays null and limitedAdTracking stays
            // true.
            limitedAdTracking = 0 != Settings.Secure.getInt(cr, "limit_ad_tracking");
            adID = Settings.Secure.getString(cr, "advertising_id");
        } catch (Settings.SettingNotFoundException e) {
            e.printStackTrace();
        }
    }

    public void addListener(final AdSessionListener.AdSlotListener listener) {
        // Duplicates are detected with equals, so registering the same listener twice has no extra
        // effect.
        if (!mListeners.contains(listener)) {
            mListeners.add(listener);
        }

    }

    public void removeListener(final AdSessionListener.AdSlotListener listener) {
        // Removing a listener that is not registered does nothing.
        mListeners.remove(listener);
    }


}
