/*
 * Fetches a recommendation payload over HTTPS and turns its JSON into flat string maps for
 * notification or launcher rows. fetchRecommendationJson checks failover mode and a stored request
 * payload, builds a TLS context that trusts one bundled CA, and returns the response body as one
 * string or null. The caller passes that string to parseProgramObject or parseLastChannelJson.
 * Each of those appends HashMaps with largely the same keys to a list the caller owns, and returns
 * that same list. fetchRecommendationJson needs the context held in mContext, so destroy must come
 * after the last fetch.
 */
package com.syvelor.vue.recommendation.service;

import android.content.Context;
import android.os.Build;

import com.syvelor.vue.config.SettingsManager;
import com.syvelor.vue.core.util.Logger2;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.TimeZone;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds only a Context. The parse methods keep no state between calls, so one instance can parse
 * several responses into the same buffered list.
 */
public class RecommendationClient {
    private static final String TAG = "VuePrime_" + RecommendationClient.class.getSimpleName();

    /**
     * Source of SharedPreferences and raw resources for fetchRecommendationJson; destroy sets it
     * to null.
     */
    Context mContext;                          // context

    public RecommendationClient(Context context) {
        mContext = context;
    }


    /**
     * After this, fetchRecommendationJson throws a NullPointerException when it reads
     * preferences, because that read is outside its try block. Don't call it once the client is
     * destroyed.
     */
    public void destroy() {
        mContext = null;
    }

    // Fetch the recommendation json from the given url
    public String fetchRecommendationJson(String urlString) {
        Logger2.info(TAG, "fetchRecommendationJson");

        // Checked first, so no preference or certificate work happens while the web app is in
        // failover. The caller gets null, the same as for any other failure.
        if (SettingsManager.isWebAppInFailover()) {
            Logger2.info(TAG, "fetchRecommendationJson" + ": " + "web app in failover mode");
            return null;
        }

        // The stored "rpl" value is sent as the reqPayLoad header further down. Without it there
        // is no request to make, so null is returned.
        String rpl = mContext.getSharedPreferences("DestoPrime", Context.MODE_PRIVATE).getString("rpl", null);
        if(rpl == null){
            Logger2.warn(TAG, "RPL is null");
            return null;
        }

        // Stays null unless the server answers 200 and the body is read. Every Exception in the
        // try is caught and logged, so callers see either the body or null.
        String jsonResponseString = null;
        HttpsURLConnection connection = null;
        try {
            // load the CA from a raw resource
            CertificateFactory cf = CertificateFactory.getInstance("X.509", "BC");
            // The CA file is looked up by resource name at run time. If no such raw resource
            // exists, the id is 0, openRawResource throws, and the catch below turns that into a
            // null result.
            InputStream caInput = mContext.getResources().openRawResource(mContext.getResources().getIdentifier("addtrust_external_ca_root","raw", mContext.getPackageName()));
            Certificate ca;
            try {
                ca = cf.generateCertificate(caInput);
            } finally {
                // Closed in finally, so the resource stream is released even when the certificate
                // bytes fail to parse.
                caInput.close();
            }

            // Create a KeyStore containing our trusted CAs
            String keyStoreType = KeyStore.getDefaultType();
            KeyStore keyStore = KeyStore.getInstance(keyStoreType);
            // Loading with null parameters creates an empty in-memory key store, so the bundled CA
            // becomes the only trust anchor. Server chains not rooted in it fail the handshake.
            keyStore.load(null, null);
            keyStore.setCertificateEntry("ca", ca);

            // Create a TrustManager that trusts the CAs in our KeyStore
            String tmfAlgorithm = TrustManagerFactory.getDefaultAlgorithm();
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(tmfAlgorithm);

            tmf.init(keyStore);

            // Create an SSLContext that uses our TrustManager
            SSLContext context = SSLContext.getInstance("TLS");
            // Null key managers mean no client certificate is offered. The null SecureRandom lets
            // the provider choose its default.
            context.init(null, tmf.getTrustManagers(), null);
            // getSunsetConfig returns the constant true, so the method returns null here, before
            // any connection is opened. The steps below run only when that flag is false.
            if(getSunsetConfig()){
                // HTTPS connection is disabled
                return null;
            }

            URL url = new URL(urlString);
            connection = (HttpsURLConnection) url.openConnection();
            // The custom socket factory must be set before connect, so that the handshake uses the
            // trust manager built above rather than the platform default.
            connection.setSSLSocketFactory(context.getSocketFactory());

            // Both timeouts are 15000 ms. A timeout raises an exception, which the catch logs, and
            // the result is null.
            connection.setReadTimeout(15000 /* milliseconds */);
            connection.setConnectTimeout(15000 /* milliseconds */);
            connection.setRequestMethod("GET");
            // The payload travels as a request header because a GET carries no body here.
            connection.setRequestProperty("reqPayLoad", rpl);
            connection.setDoInput(true);

            // Starts the query
            connection.connect();
            int response = connection.getResponseCode();

            // Any code other than 200 leaves the result null, including other 2xx codes such as
            // 204.
            if (response == HttpURLConnection.HTTP_OK) {
                jsonResponseString = readStream(connection.getInputStream());
            } else {
                Logger2.warn(TAG, "fetchRecommendationJson" + " response NG = " + response);
            }
            // For error codes, HttpURLConnection usually throws when the input stream is
            // requested. That lands in the catch and is only logged, because the result is already
            // null.
            connection.getInputStream().close();
        } catch (Exception e) {
            Logger2.error(TAG, "fetchRecommendationJson" + " Exception:" + e.toString());
        }

        return jsonResponseString;
    }

    // Convert stream to string
    private static String readStream(InputStream is) {
        // Joins lines with no separator, so the lines "a" and "b" become "ab". Line breaks between
        // JSON tokens are not needed for parsing. An IOException mid-read returns whatever was
        // read so far, and that truncated text can later fail to parse.
        StringBuilder sb = new StringBuilder();
        BufferedReader br;
        String read;

        try {
            // An InputStreamReader without a charset decodes the body with the platform default
            // charset.
            br = new BufferedReader(new InputStreamReader(is));
            while ((read = br.readLine()) != null) {
                sb.append(read);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        return sb.toString();
    }

    /**
     * Matching is exact and case-sensitive. For example, "TV-Y7-FV" gives "TVY7", while "tv-pg" or
     * any label not listed gives "NR". A null argument throws NullPointerException from the string
     * switch.
     */
    private String mapTVRatings(String ratings){
        String rating = "NR";

        switch (ratings) {
            case "TV-Y":
                rating = "TVY";
                break;
            case "TV-G":
                rating = "TVG";
                break;
            case "TV-PG":
                rating = "TVPG";
                break;
            case "TV-14":
                rating = "TV14";
                break;
            case "TV-MA":
                rating = "TVMA";
                break;
            case "TV-Y7":
            case "TV-Y7-FV":
                rating = "TVY7";
                break;
            case "Not Rated":
                rating = "NR";
                break;
        }

        return rating;
    }

    // Parse Program Info json and append details to recommendation list
    public ArrayList<HashMap<String, String>> parseProgramObject(String jsonResponseString, boolean PDP, int numResult, ArrayList<HashMap<String, String>> bufferedArrayList, String profileId) {
        // Walks body.items in order and uses only the first airing of each item. The airing's
        // badge decides display and playability, the expiration date drops past items, and
        // airing_id both identifies each map and deduplicates against maps already in
        // bufferedArrayList. At most numResult maps are added per call. count starts at 0, so
        // entries already in the list do not use up the limit. The list is changed in place and
        // returned, even when jsonResponseString is null.
        Logger2.info(TAG, "parseProgramObject");
        if (jsonResponseString != null) {

            // Priority is 2 below API 26 and 5 from API 26 on (SDK_INT > 25). It is stored as a
            // string in every map this call adds.
            int HIGH_PRIORITY = 2;
            // Priority to Play Next Item in Launcher Page Notification Channel
            if (Build.VERSION.SDK_INT > 25) {
                int PRIORITY_MAX = 5;
                HIGH_PRIORITY = PRIORITY_MAX;
            }
            try {
                JSONObject result;
                result = new JSONObject(jsonResponseString);
                // A missing body or items throws JSONException, which is caught at the end, so no
                // map is added.
                JSONArray jObjectPayload = result.getJSONObject("body").getJSONArray("items");
                Logger2.info(TAG, "items:" + jObjectPayload.length());
                int count = 0;
                // RecommendationQuery
                for (int i = 0; i < jObjectPayload.length(); i++) {
                    JSONObject reco = jObjectPayload.getJSONObject(i);
                    // Type
                    String sentv_type = null;
                    if (reco.has("sentv_type"))
                        sentv_type = reco.getString("sentv_type");
                    // Id
                    String progId = null;
                    if (reco.has("id")) {
                        progId = reco.getString("id");
                    }
                    // Title
                    String title = null;
                    if (reco.has("display_episode_title"))
                        title = reco.getString("display_episode_title");
                    // Synopsis
                    String synopsis = null;
                    if (reco.has("synopsis"))
                        synopsis = reco.getString("synopsis");
                    String series_synopsis = null;
                    if (reco.has("series_synopsis"))
                        series_synopsis = reco.getString("series_synopsis");

                    // Get year from broadcast_date
                    String broadcast_date = null;
                    if (reco.has("broadcast_date")) {
                        broadcast_date = reco.getString("broadcast_date");
                    }
                    // Get the Year from the broadcast date
                    String year = null;
                    if(broadcast_date != null){
                        // No time zone is set on this formatter, so the quoted Z is matched
                        // literally and the time is read in the device's default zone. The year is
                        // taken in that zone as well. An unparsable date leaves year null.
                        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
                        GregorianCalendar utcCalendar = new GregorianCalendar();
                        try {
                            utcCalendar.setTime(simpleDateFormat.parse(broadcast_date));
                            int yearIndex = utcCalendar.get(Calendar.YEAR);
                            year = String.valueOf(yearIndex);
                        } catch (ParseException e) {
                            e.printStackTrace();
                        }
                    }

                    // 1st Genre
                    JSONArray arrgenres = null;
                    if (reco.has("genres")) {
                        arrgenres = reco.getJSONArray("genres");
                    }
                    String genre = null;
                    // Only the first genre object's genre field is used. An empty or missing array
                    // leaves genre null, and a first entry without genre throws JSONException.
                    if (arrgenres != null && arrgenres.length() > 0) {
                        JSONObject firstGenre = arrgenres.getJSONObject(0);
                        genre = firstGenre.getString("genre");
                    }

                    // Age Ratings
                    String rating = "NR";
                    long startEpoch = 0;
                    long endEpoch = 0;
                    long duration = 0;
                    long progress = 0;
                    // Airings
                    JSONArray arrayAirings = reco.optJSONArray("airings");
                    if (arrayAirings != null && arrayAirings.length() > 0) {
                        JSONObject object = arrayAirings.getJSONObject(0);
                        String airing_date = null;
                        if (object.has("airing_date"))
                            airing_date = object.getString("airing_date");
                        String airing_enddate = null;
                        if (object.has("airing_enddate"))
                            airing_enddate = object.getString("airing_enddate");
                        // Compute duration
                        if (airing_date != null && airing_enddate != null) {
                            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
                            simpleDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));

                            GregorianCalendar startUTCCal = new GregorianCalendar();
                            GregorianCalendar endUTCCal = new GregorianCalendar();
                            try {
                                startUTCCal.setTime(simpleDateFormat.parse(airing_date));
                                endUTCCal.setTime(simpleDateFormat.parse(airing_enddate));

                                startEpoch = startUTCCal.getTimeInMillis();
                                endEpoch = endUTCCal.getTimeInMillis();

                                duration = (endEpoch - startEpoch) / 1000;
                            } catch (ParseException e) {
                                e.printStackTrace();
                            }
                        }
                        String last_timecode = null;
                        if (object.has("last_timecode")) {
                            last_timecode = object.getString("last_timecode");
                        }

                        // The timecode is parsed in UTC as a time on the epoch day, so its
                        // milliseconds equal the elapsed offset. Example: 00:12:30 gives 750000
                        // ms, so progress is 750 seconds.
                        if (last_timecode != null) {
                            DateFormat df = new SimpleDateFormat("HH:mm:ss");
                            df.setTimeZone(TimeZone.getTimeZone("UTC"));
                            Date date;
                            try {
                                date = df.parse(last_timecode);
                                progress = date.getTime() / 1000;
                            } catch (ParseException e) {
                                e.printStackTrace();
                            }
                        }

                        if (object.has("age_rating")) {
                            String age_rating = object.getString("age_rating");
                            rating = mapTVRatings(age_rating);
                        }
                        // With an empty default, all the badge comparisons below fail, so an
                        // airing without a badge is neither displayed nor playable.
                        String status = "";
                        if (object.has("badge")) {
                            status = object.getString("badge");
                        }
                        boolean isLive = false;
                        boolean play = false;
                        boolean display = false;
                        // PDP mode also shows coming_up airings, but those still get isPlayable
                        // false because play leaves out coming_up. isLive is true only for a live
                        // badge. All badge comparisons ignore case.
                        if (PDP) {
                            display = status.equalsIgnoreCase("live") || status.equalsIgnoreCase("dvr") || status.equalsIgnoreCase("catchup") || status.equalsIgnoreCase("vod") || status.equalsIgnoreCase("coming_up");
                        } else {
                            display = status.equalsIgnoreCase("live") || status.equalsIgnoreCase("dvr") || status.equalsIgnoreCase("catchup") || status.equalsIgnoreCase("vod");
                        }
                        if (status.equalsIgnoreCase("live")) {
                            isLive = true;
                        }

                        play = status.equalsIgnoreCase("live") || status.equalsIgnoreCase("dvr") || status.equalsIgnoreCase("catchup") || status.equalsIgnoreCase("vod");
                        // Airings that are not displayed are skipped without a log line.
                        if (display) {
                            int aId = 0;
                            if (object.has("airing_id"))
                                aId = object.getInt("airing_id");

                            // channel_id is read but the map carries null for it
                            if (object.has("channel_id"))
                                object.getString("channel_id");
                            String channel_name = null;
                            if (object.has("channel_name"))
                                channel_name = object.getString("channel_name");

                            // DVR recordings use their own expiration date
                            String expirationDateStr = status.equalsIgnoreCase("dvr")
                                    ? object.getString("dvr_expiration_date")
                                    : object.getString("expiration_date");
                            // The expiration is parsed as UTC and compared with the current time,
                            // which localTime captures once. A field missing for the chosen badge
                            // has already thrown JSONException above and ended the item loop.
                            Calendar localTime = Calendar.getInstance();
                            TimeZone tzUTC = TimeZone.getTimeZone("UTC");
                            SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
                            df.setTimeZone(tzUTC);
                            GregorianCalendar expUTCCal = new GregorianCalendar(tzUTC);
                            try {
                                expUTCCal.setTime(df.parse(expirationDateStr));
                                Logger2.info(TAG, "Exp in Local :" + expUTCCal.getTime());
                                long diff = expUTCCal.getTimeInMillis()-localTime.getTimeInMillis();
                                Logger2.info(TAG, "Diff is:" + diff);
                            } catch (ParseException e) {
                                e.printStackTrace();
                            }

                            Logger2.info(TAG, "Recently Watched " + title + " expiring at " + expUTCCal.getTime());
                            long cTime = localTime.getTimeInMillis();
                            long expTime = expUTCCal.getTimeInMillis();
                            // An expiration equal to the current millisecond still counts as
                            // valid.
                            if (expTime >= cTime) {
                                // Image
                                String src = null;
                                String heroSrc = null;
                                JSONArray images = null;
                                if (reco.has("urls")) {
                                    images = reco.getJSONArray("urls");
                                }
                                // src comes from the first image. heroSrc comes from the first
                                // image whose size contains hero_, and stays null when none does.
                                // An image without src throws JSONException.
                                if (images != null) {
                                    if (images.length() > 0) {
                                        JSONObject imgObject = images.getJSONObject(0);
                                        src = imgObject.getString("src");
                                        for (int j = 0; j < images.length(); j++) {
                                            JSONObject image = images.getJSONObject(j);
                                            if (image.has("size") && image.getString("size").contains("hero_")) {
                                                heroSrc = image.getString("src");
                                                break;
                                            }
                                        }
                                    }
                                }

                                // Determine whether duplicate program info
                                boolean duplicateId = true;
                                // duplicateId stays true when no buffered map has the same id, so
                                // true means the item may be added. Each buffered id must be an
                                // integer string: a null or non-numeric id throws
                                // NumberFormatException, which the JSONException catch does not
                                // handle. Airings without airing_id all use id 0, so only the
                                // first of them is kept.
                                for (int idx = 0; idx < bufferedArrayList.size(); idx++) {
                                    String id = bufferedArrayList.get(idx).get("id");
                                    int ids = Integer.valueOf(id).intValue();
                                    if (ids == aId) {
                                        Logger2.warn(TAG, "Notification: " + bufferedArrayList.get(idx).get("display_episode_title") + " alreay in info");
                                        duplicateId = false;
                                        break;

                                    }
                                }

                                // A duplicate found under the limit is skipped and the loop goes
                                // on. Once count reaches numResult, the next displayable,
                                // unexpired item ends the loop. With numResult 0, that happens at
                                // the first such item and nothing is added.
                                if ((count < numResult) && duplicateId) {
                                    Logger2.error(TAG, "Adding Recommendation: " + title + " Duration: " + duration + " id: " + aId + " Featured:" + PDP + " Priority:" + HIGH_PRIORITY);
                                    HashMap<String, String> map = new HashMap<String, String>();
                                    map.put("sentv_type", sentv_type);
                                    map.put("id", String.valueOf(aId));
                                    map.put("display_episode_title", title);
                                    map.put("synopsis", synopsis);
                                    // Featured maps carry pdp "1" and no profile_id key. Recently
                                    // watched maps carry pdp "0" and the given profileId.
                                    if (PDP) {
                                        map.put("descriprion", "Featured");
                                        map.put("pdp", "1");
                                    } else {
                                        map.put("descriprion", "Recently Watched");
                                        map.put("pdp", "0");
                                        map.put("profile_id", profileId);
                                    }
                                    // airing_enddate holds the expiration time in epoch
                                    // milliseconds, not the airing end; utcEnd holds the airing
                                    // end.
                                    map.put("airing_enddate", String.valueOf(expTime));
                                    map.put("src", src);
                                    map.put("program_id", progId);
                                    map.put("channel_id", null);
                                    map.put("channel_name", channel_name);
                                    map.put("age_rating", rating);
                                    map.put("genre", genre);
                                    // Booleans are stored here as "true" or "false", unlike the
                                    // "1" that parseLastChannelJson stores.
                                    map.put("isLive", String.valueOf(isLive));
                                    map.put("isPlayable", String.valueOf(play));
                                    map.put("utcStart", String.valueOf(startEpoch));
                                    map.put("utcEnd", String.valueOf(endEpoch));
                                    map.put("duration", String.valueOf(duration));
                                    map.put("progress", String.valueOf(progress));
                                    map.put("hero_", heroSrc);
                                    map.put("series_synopsis", series_synopsis);
                                    map.put("year", year);
                                    map.put("priority", String.valueOf(HIGH_PRIORITY));
                                    bufferedArrayList.add(map);
                                    count++;
                                } else if (count >= numResult)
                                    break;
                            } else {
                                Logger2.warn(TAG, "This Program is expired.");
                            }
                        }
                    } else {
                        Logger2.warn(TAG, "This Program has no airings.");
                    }
                }


            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return bufferedArrayList;
    }

    /**
     * Builds at most one map, from the first element of body.items, and appends it to
     * bufferedArrayList. Nothing is added when items is empty or when a field read with a throwing
     * getter is missing. Unlike parseProgramObject, it does no duplicate check and no expiry
     * filter.
     */
    public ArrayList<HashMap<String, String>> parseLastChannelJson(String jsonResponseString, ArrayList<HashMap<String, String>> bufferedArrayList) {

        Logger2.info(TAG, "parseLastChannelJson");

        if (jsonResponseString != null) {

            // Same priority rule as in parseProgramObject: 2 below API 26, 5 from API 26 on.
            int HIGH_PRIORITY = 2;
            // Priority to Play Next Item in Launcher Page Notification Channel
            if (Build.VERSION.SDK_INT > 25) {
                int PRIORITY_MAX = 5;
                HIGH_PRIORITY = PRIORITY_MAX;
            }

            try {
                JSONObject result;
                result = new JSONObject(jsonResponseString);
                JSONArray jObjectPayload = result.getJSONObject("body").getJSONArray("items");
                Logger2.info(TAG, "items:" + jObjectPayload.length());
                // Only the first item is used; later items are ignored.
                if (jObjectPayload.length() > 0) {
                    JSONObject channels = jObjectPayload.getJSONObject(0);

                    // Type (read but not used)
                    if (channels.has("sentv_type"))
                        channels.getString("sentv_type");

                    // Channel Details
                    JSONObject channelDtls = null;
                    // Without a channel object the map is still added, with id "0", a null name
                    // and a null image.
                    if (channels.has("channel")) {
                        channelDtls = channels.getJSONObject("channel");
                    }

                    String imageSrc = null;

                    String channelId = null;
                    String channelName = null;
                    int progId = 0;

                    // channel_id is read twice: getInt gives the map's id, and getString keeps the
                    // raw text for the channel_id key. A value that cannot be read as a number
                    // makes getInt throw, and no map is added.
                    if (channelDtls != null) {
                        // Id
                        if (channelDtls.has("channel_id"))
                            progId = channelDtls.getInt("channel_id");

                        if (channelDtls.has("channel_id"))
                            channelId = channelDtls.getString("channel_id");

                        if (channelDtls.has("name"))
                            channelName = channelDtls.getString("name");

                        JSONArray images = null;
                        // urls is required once a channel object exists: getJSONArray throws
                        // JSONException when it is absent, and no map is added.
                        images = channelDtls.getJSONArray("urls");
                        // Pick the first tile of at least 266x150
                        if (images.length() > 0) {
                            // Every image needs an integer width and height, or JSONException ends
                            // the call without a map. The first image at least 266 wide and 150
                            // high wins. Example: images of 200x100 and then 300x170 select the
                            // second. When none qualifies, the first image's src is used if it has
                            // one.
                            boolean found = false;
                            for (int j = 0; j < images.length(); j++) {
                                JSONObject image = images.getJSONObject(j);
                                int width = image.getInt("width");
                                int height = image.getInt("height");
                                if (width >= 266 && height >= 150) {
                                    imageSrc = image.getString("src");
                                    found = true;
                                    break;
                                }
                            }
                            if (!found) {
                                Logger2.warn(TAG, "No image with width => 400. Selecting first image.");
                                JSONObject imgObject;
                                imgObject = images.getJSONObject(0);
                                if (imgObject.has("src"))
                                    imageSrc = imgObject.getString("src");
                                else
                                    imageSrc = null;
                            }
                        } else {
                            imageSrc = null;
                        }
                    }


                    // Age Ratings
                    String rating = "NR";
                    long startEpoch = 0;
                    long endEpoch = 0;
                    long duration = 0;
                    long progress = 0;


                    long expiration_date = 0;
                    Calendar cal = Calendar.getInstance();
                    // The expiry is the current time plus 86400000 ms (1000*60*60*24, which is
                    // within int range). It is stored in milliseconds, like airing_enddate in the
                    // program maps.
                    long cTime = cal.getTimeInMillis();
                    expiration_date = cTime;

                    // Expires one day from now
                    expiration_date = expiration_date + (1000 * 60 * 60 * 24);

                    HashMap<String, String> map = new HashMap<String, String>();
                    // Fixed values mark this as a channel entry: sentv_type Channel, isLive and
                    // isPlayable as "1", and genre empty rather than null.
                    map.put("sentv_type", "Channel");
                    map.put("id", String.valueOf(progId));
                    map.put("display_episode_title", channelName);
                    map.put("descriprion", "Channel");
                    map.put("airing_enddate", String.valueOf(expiration_date));
                    map.put("src", imageSrc);
                    map.put("program_id", null);
                    map.put("channel_id", channelId);
                    map.put("channel_name", channelName);
                    map.put("pdp", "0");
                    map.put("age_rating", rating);
                    map.put("genre", "");
                    map.put("isLive", "1");
                    map.put("isPlayable", "1");
                    map.put("utcStart", String.valueOf(startEpoch));
                    map.put("utcEnd", String.valueOf(endEpoch));
                    map.put("duration", String.valueOf(duration));
                    map.put("progress", String.valueOf(progress));
                    map.put("hero_", null);
                    map.put("series_synopsis", null);
                    map.put("year", "0");

                    // Both branches store the same value as HIGH_PRIORITY holds: 2 up to API 25,
                    // and 5 above that.
                    if (Build.VERSION.SDK_INT <= 25) {
                        map.put("priority", String.valueOf(HIGH_PRIORITY));
                    } else {
                        map.put("priority", String.valueOf(5));
                    }
                    // Appended without checking whether a map with the same id is already in the
                    // list.
                    bufferedArrayList.add(map);

                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return bufferedArrayList;
    }

    /**
     * Returns the constant true, which is the check in fetchRecommendationJson that decides
     * whether to open a connection.
     */
    private boolean getSunsetConfig() {
        // always returns true
        return true;
    }
}
