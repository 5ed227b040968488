/*
 * Runs a keyword search on a background thread and turns the JSON reply into ProgramItem objects.
 * doInBackground chains four HTTP calls in a fixed order, each needing the output of the one
 * before it. The first is a token request that yields a request-payload header plus user info with
 * zip codes. The second is a profile lookup sent with that payload, the third an authentication
 * POST that yields a session id header, and the last the search itself, sent with that id. Each
 * call returns null on a non-2xx status or an exception, and the chain stops at the first null.
 * The search body is then parsed program by program, with one thumbnail picked per program by
 * image width.
 */
package com.syvelor.vue.search;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;
import android.util.Pair;

import com.syvelor.vue.VueApp;
import com.syvelor.vue.auth.DuidGenerator;
import com.syvelor.vue.auth.cache.TokenCache;
import com.syvelor.vue.config.SettingsManager;
import com.syvelor.vue.core.util.Logger2;
import com.syvelor.vue.core.util.SafeJson;
import com.syvelor.vue.date.DateUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Takes the keyword as the first execute argument and yields a program list, or null when the
 * search request was never completed.
 */
public class SearchTask extends AsyncTask<String, Void, List<ProgramItem>> {

    private static final String  TAG = "VuePrime_" + SearchTask.class.getSimpleName();
    private static final String  AUTH_REQ_PAYLOAD_URL = VueApp.M3_ENVIRONMENT.USER_AUTH() +"/auth2/token";
    private static final String  PROFILES_URL = VueApp.M3_ENVIRONMENT.USER() +"/profile/ids";
    /**
     * The encoded keyword fills the %s; offset and size are fixed path segments, so the keyword is
     * the only part that varies.
     */
    private static final String  SEARCH_URL =  VueApp.M3_ENVIRONMENT.VUDS() + "/search/%s/offset/0/size/20";
    private static final String  AUTH_VMS_URL =   VueApp.M3_ENVIRONMENT.VUDS() +"/auth";

    /**
     * Declared as Integer[] rather than int[] so that Arrays.asList gives a List<Integer> and
     * contains(width) can match the autoboxed width.
     */
    private static final Integer[] VALID_IMAGE_WIDTHS = new Integer[]{266, 1536, 1920};

    /**
     * Both access-token reads, one for the payload request and one for the authentication request,
     * go through this single cache.
     */
    private TokenCache authSharedPreferencesCache;
    private Context context;
    /**
     * Used as both the connect and the read timeout of every connection this task opens.
     */
    private int timeoutMillis;

    public SearchTask(Context context, int timeoutMillis) {
        this.context = context;
        this.timeoutMillis = timeoutMillis;
        authSharedPreferencesCache = new TokenCache(this.context.getApplicationContext());
    }

    @Override
    protected void onPreExecute() {
        Logger2.info(TAG,"onPreExecute");
    }

    @Override
    protected List<ProgramItem> doInBackground(String... params) {
        Logger2.info(TAG,"doInBackground");
        // Checked before encoding or any network access, so failover mode costs no requests.
        if(SettingsManager.isWebAppInFailover()){
            Logger2.info(TAG,"doInBackground() webapp in failover mode");
            return null;
        }
        String targetSearch = params[0];
        // Encoding first means an empty keyword stays empty, for example "" encodes to "" and the
        // length check below returns null.
        targetSearch = this.encodeURL(targetSearch);
        if(!(targetSearch.length() > 0)){
            Logger2.info(TAG,"doInBackground() keyword length is 0");
            return null;
        }
        String search_url = String.format(SEARCH_URL, targetSearch);
        String searchResponse = null;
        String rpl;
        String userInfo;
        String zipHome;
        String zipPresent;
        String profilesInfo;
        String vmsSessionId;
        Pair<String, String> reqPayloadData;
        Pair<String, String> primaryProfileInfo;
        try {
            // Each step below runs only if the one before produced a non-null value; when any step
            // yields null, searchResponse stays null.
            reqPayloadData = getReqPayloadWithZipCodes();
            if(reqPayloadData != null) {
                rpl = reqPayloadData.first;
                userInfo = reqPayloadData.second;
                // The user info body carries both zip codes, which are passed on to the
                // authentication request in the order read here.
                JSONObject jsonObject = new JSONObject(userInfo);
                JSONObject userBody = jsonObject.getJSONObject("body");
                zipHome = SafeJson.safeGetString(userBody, "zip_code");
                zipPresent = SafeJson.safeGetString(userBody, "zip_code_home");
                profilesInfo = getProfilesInfo(rpl);
                // The profile reply must be JSON with a "body" object; if it is not, the
                // JSONException skips the rest of the chain.
                JSONObject profileInfo = new JSONObject(profilesInfo).getJSONObject("body");
                primaryProfileInfo = getPrimaryProfileInfo(profileInfo);
                if(primaryProfileInfo != null) {
                    vmsSessionId = authenticateUserVMS(primaryProfileInfo, zipHome, zipPresent);
                    if(vmsSessionId != null){
                        searchResponse = searchKeywordRequest(search_url, vmsSessionId);
                    }
                }
            }
        } catch (JSONException e) {
            // A JSON failure in the user info or profile replies lands here and leaves
            // searchResponse null, so the task returns null.
            Log.e("SearchRequestTask", e.getMessage(), e);
        }
        // Null means the search was never completed; an empty list, returned by parseProgramList,
        // means a reply arrived without any parsable programs.
        if(searchResponse == null) {
            Logger2.info(TAG,"doInBackground() responseData is null");
           return null;
        }
        return parseProgramList(searchResponse);
    }

    /**
     * URLEncoder uses form encoding, turning spaces into "+" and leaving "*" as is. The two
     * replacements below make both percent-encoded for the URL path.
     */
    private String encodeURL(String targetSearchWord){
        Logger2.info(TAG, "encodeURL("+targetSearchWord+") started");
        String encodeString;
        try {
            encodeString = URLEncoder.encode(targetSearchWord,"UTF-8");
        } catch (UnsupportedEncodingException e) {
            Logger2.info(TAG, "encodeURL() "+e);
            e.printStackTrace();
            return targetSearchWord;
        }
        Logger2.info(TAG, "encodeURL() encodeString="+encodeString);
        // A literal "+" in the keyword was already encoded as %2B, so only spaces become "+" at
        // this point. For example "star wars*" becomes "star+wars*", then "star%20wars*", then
        // "star%20wars%2a".
        encodeString = encodeString.replace("+", "%20");
        Logger2.info(TAG, "encodeURL() encodeString="+encodeString);
        encodeString = encodeString.replace("*", "%2a");
        Logger2.info(TAG, "encodeURL() encodeString="+encodeString);
        return encodeString;
    }

    /**
     * Joins the lines without their line breaks and decodes with the platform default charset; on
     * an IOException it returns whatever text was read up to that point.
     */
    private static String readStream(InputStream stream){
        StringBuilder sb = new StringBuilder();
        try {
            BufferedReader br = new BufferedReader(new InputStreamReader(stream));
            String line;
            while ((line = br.readLine()) != null) {
                sb.append(line);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return sb.toString();
    }

    private Pair<String, String> getReqPayloadWithZipCodes(){
        // The token is stored under the key "at"; without it no request is built and null is
        // returned.
        final  String accessToken = authSharedPreferencesCache.getSharedPreferencesString("at");
        String fetch_url = AUTH_REQ_PAYLOAD_URL;
        HttpURLConnection urlConnection = null;
        Pair<String, String> reqPayloadZipCodePair = null;
        if(accessToken == null){
            Logger2.warn(TAG, "RPL is null");
            return reqPayloadZipCodePair;
        }
        String rpl;
        String userInfo;
        final boolean isSunset = getSunsetConfig();
        if(isSunset){
            return reqPayloadZipCodePair;
        }
        try {
            // The device id, a fixed device type and the access token all travel as query
            // parameters of a GET request.
            Uri ub = Uri.parse(fetch_url).buildUpon()
                    .appendQueryParameter("device_id", DuidGenerator.getDUID(context))
                    .appendQueryParameter("device_type_id", "alastair")
                    .appendQueryParameter("access_token", accessToken)
                    .build();
            URL url = new URL(ub.toString());
            urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setReadTimeout(timeoutMillis);
            urlConnection.setConnectTimeout(timeoutMillis);
            urlConnection.setRequestMethod("GET");
            urlConnection.connect();
            int statusCode = urlConnection.getResponseCode();
            if(statusCode >= HttpURLConnection.HTTP_OK && statusCode <= 299) {
                // The payload comes from the "reqPayload" response header and may be null if the
                // header is missing; the body is the user info JSON.
                rpl = urlConnection.getHeaderField("reqPayload");
                userInfo = readStream(urlConnection.getInputStream());
                reqPayloadZipCodePair = new Pair<>(rpl, userInfo);
            }
        } catch(Exception e) {
            Logger2.error(TAG, "fetchRecommendationJson Exception:"+e.toString());
        } finally {
            if(urlConnection != null) {
                urlConnection.disconnect();
            }
        }
        return reqPayloadZipCodePair;
    }

    // Always reports sunset, so the request payload is never fetched.
    private boolean getSunsetConfig() {
        return true;
    }

    /**
     * Returns the profile list body on a 2xx status, or null on any other status or on an
     * exception.
     */
    private String getProfilesInfo(String rpl){
        String fetch_url = PROFILES_URL;
        HttpURLConnection urlConnection = null;
        String profilesInfo = null;

            try {
                URL url = new URL(fetch_url);
                urlConnection = (HttpURLConnection) url.openConnection();
                urlConnection.setReadTimeout(timeoutMillis);
                urlConnection.setConnectTimeout(timeoutMillis);
                urlConnection.setRequestMethod("GET");
                // The request payload from the token request is sent back as a header of the same
                // name.
                urlConnection.setRequestProperty("reqPayload", rpl);
                urlConnection.connect();
                int statusCode = urlConnection.getResponseCode();
                if(statusCode >= HttpURLConnection.HTTP_OK && statusCode <= 299) {
                    profilesInfo = readStream(urlConnection.getInputStream());
                }
            } catch (Exception e) {
                Logger2.error(TAG, "profilesInfo exception: "+e.toString());
            } finally {
                if(urlConnection != null) {
                    urlConnection.disconnect();
                }
            }

        return profilesInfo;
    }

    /**
     * Returns the id and birth date of the first profile whose primary_profile flag is true, or
     * null if none is flagged or the "profiles" array is missing.
     */
    private  Pair<String, String> getPrimaryProfileInfo(JSONObject profileInfoJson) {
        String profileId;
        String dob;
        try {
            JSONArray profileList = profileInfoJson.getJSONArray("profiles");
            for(int i=0; i<profileList.length(); i++){
                JSONObject currentProfile = profileList.getJSONObject(i);
                Boolean isPrimaryProfile = SafeJson.safeGetBoolean(currentProfile, "primary_profile");
                if(isPrimaryProfile){
                    profileId = SafeJson.safeGetString(currentProfile, "profile_id");
                    dob = SafeJson.safeGetString(currentProfile, "date_of_birth");
                    // Reduces the timestamp form to a plain date, so that a value in the form
                    // 1990-05-01T00:00:00.00Z would be sent as 1990-05-01.
                    dob = DateUtils.formatStringDate(dob, "yyyy-MM-dd'T'HH:mm:ss.SS'Z'", "yyyy-MM-dd");
                    return new Pair<>(profileId, dob);
                }
            }

        } catch (JSONException e) {
            Logger2.error(TAG, "profiles List exception: "+e.toString());
        }
        return null;
    }

    /**
     * The pair holds the profile id first and the formatted birth date second, matching the order
     * set by getPrimaryProfileInfo.
     */
    private String  authenticateUserVMS(Pair<String, String> primaryProfileInfo, String currentZip, String homeZip){

        final  String accessToken = authSharedPreferencesCache.getSharedPreferencesString("at");
        if(accessToken == null){
            return null;
        }

        final  boolean isSubProfile = false;
        final boolean includeOwnProducts = true;
        String fetch_url = AUTH_VMS_URL;
        HttpURLConnection urlConnection = null;
        String vmsSessionId = null;

        try {
            // The access token becomes a path segment after /auth, and the profile, flag and zip
            // values follow as query parameters.
            Uri ub = Uri.parse(fetch_url).buildUpon()
                    .appendPath(accessToken)
                    .appendQueryParameter("mlbamProfileId", primaryProfileInfo.first)
                    .appendQueryParameter("mlbamProfileDob", primaryProfileInfo.second)
                    .appendQueryParameter("isSubProfile", String.valueOf(isSubProfile))
                    .appendQueryParameter("includeOwnedProducts", String.valueOf(includeOwnProducts))
                    .appendQueryParameter("currentZip", currentZip)
                    .appendQueryParameter("homeZip", homeZip)
                    .build();
            URL url = new URL(ub.toString());
            urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setReadTimeout(timeoutMillis);
            urlConnection.setConnectTimeout(timeoutMillis);
            urlConnection.setRequestMethod("POST");
            urlConnection.setDoOutput(true);
            urlConnection.setRequestProperty ( "Content-Type", "application/json" );
            // The body is written before connect and getResponseCode because the response can only
            // be read once the request body is complete; the body is an empty JSON object.
            OutputStream os = urlConnection.getOutputStream();
            os.write("{}".getBytes(StandardCharsets.UTF_8));
            os.close();
            urlConnection.connect();

            int statusCode = urlConnection.getResponseCode();
            if(statusCode >= HttpURLConnection.HTTP_OK && statusCode <= 299) {
                // The session id comes from a response header, not the body; it is null when the
                // header is absent.
                vmsSessionId = urlConnection.getHeaderField("X-VMSSessionId");
            }
        } catch(Exception e) {
            Logger2.error(TAG, "profilesInfo exception: "+e.toString());
        } finally {
            if(urlConnection != null) {
                urlConnection.disconnect();
            }
        }
        return vmsSessionId;
    }

    /**
     * Sends the session id from authenticateUserVMS as a header and returns the raw JSON body, or
     * null on a non-2xx status or an exception.
     */
    private String searchKeywordRequest(String search_url, String sessionId){
        HttpURLConnection urlConnection = null;
        String searchResponse = null;

        try {
            URL url = new URL(search_url);
            urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setReadTimeout(timeoutMillis);
            urlConnection.setConnectTimeout(timeoutMillis);
            urlConnection.setRequestMethod("GET");
            urlConnection.setRequestProperty("X-VMSSessionId",sessionId);
            urlConnection.connect();
            int statusCode = urlConnection.getResponseCode();
            if(statusCode >= HttpURLConnection.HTTP_OK && statusCode <= 299) {
                searchResponse = readStream(urlConnection.getInputStream());
            } else {
                Logger2.warn(TAG,"fetchRecommendationJson response NG = "+statusCode);
            }
        } catch(Exception e) {
            Logger2.error(TAG, "fetchRecommendationJson Exception:"+e.toString());
        } finally {
            if(urlConnection != null) {
                urlConnection.disconnect();
            }
        }
        return searchResponse;
    }

    /**
     * Expects body.programs to be an array. A missing key or invalid JSON ends the loop, and the
     * list then keeps only the items added before the error.
     */
    private List<ProgramItem> parseProgramList(String responseData) {
        Logger2.info(TAG, "parseProgramList start");
        List<ProgramItem> programList = new ArrayList<>();
        try {
            JSONObject responseJsonObject = new JSONObject(responseData);
            JSONObject body = responseJsonObject.getJSONObject("body");
            JSONArray array = body.getJSONArray("programs");
            for (int i = 0; i < array.length(); i++) {
                JSONObject programInfo = array.getJSONObject(i);
                ProgramItem programItem = parseProgram(programInfo);
                if(programItem != null) {
                    programList.add(programItem);
                }
            }

        } catch (JSONException e) {
            Logger2.warn(TAG, "parseProgramList parse error " + e);
        }
        Logger2.info(TAG, "parseProgramList size="+programList.size());

        return programList;
    }

    /**
     * Always returns an item; all setters run only after every lookup has succeeded, so a failed
     * parse yields an item holding only the default values.
     */
    private ProgramItem parseProgram(JSONObject programInfo) {
        Logger2.info(TAG, "parseProgram start");
        ProgramItem programItem = new ProgramItem();
        try {
            String programType = programInfo.optString("sentv_type");
            String title = programInfo.optString("title");
            String broadcastDate = programInfo.optString("broadcast_date", null);
            // "1999" is the fallback used when the program has no broadcast_date.
            String productionYear = "1999";
            if(broadcastDate != null){
                productionYear = DateUtils.toYearStr(broadcastDate, "yyyy-MM-dd'T'HH:mm:ss.SS'Z'");
            }

            // Both "genres" here and "urls" below are required; if either is missing, getJSONArray
            // throws and the item keeps its defaults.
            JSONArray genres = programInfo.getJSONArray("genres");
            String genre = getProgramGenre(genres);
            String channelId = null;
            String channelName = null;
            // Programs without a "channel" object keep a null channel id and name.
            if(programInfo.has("channel")) {
                JSONObject channelInfo = programInfo.getJSONObject("channel");
                Pair<String, String> channelIdNamePair = getProgramChannelInfo(channelInfo);
                channelId = channelIdNamePair != null? channelIdNamePair.first : null;
                channelName = channelIdNamePair != null? channelIdNamePair.second : null;
            }

            String programId = programInfo.optString("id", null);
            // optBoolean yields false when "playable" is absent or not a boolean.
            boolean playable = programInfo.optBoolean("playable");
            JSONArray urlArray = programInfo.getJSONArray("urls");
            String thumbnail =  getProgramImageSrc(urlArray);
            programItem.setType(programType);
            programItem.setTitle(title);
            programItem.setThumbnail(thumbnail);
            programItem.setProgramId(programId);
            programItem.setGenere(genre);
            programItem.setChannelId(channelId);
            programItem.setChannelName(channelName);
            programItem.setYear(productionYear);
            programItem.setPlayable(playable);

            Logger2.info(TAG, "Production Year is "+productionYear);

        } catch(JSONException | NullPointerException e) {
            Logger2.warn(TAG, "parseProgram parse error " + e);
        }
        return programItem;
    }

    /**
     * Only the first entry is used: for an array such as [{"genre":"Drama"},{"genre":"Comedy"}]
     * the result is "Drama". An empty array gives null.
     */
    private String getProgramGenre(JSONArray genres) throws JSONException {
        String genre = null;
        if(genres != null && genres.length() > 0) {
            genre = genres.getJSONObject(0).getString("genre");
        }
        return genre;
    }

    /**
     * Reads the id and name with SafeJson, so missing keys in the channel object do not throw
     * here.
     */
    private Pair<String, String> getProgramChannelInfo(JSONObject channelInfo) {
        Pair<String, String> idNamePair = null;
        if(channelInfo != null) {
            String channelId = SafeJson.safeGetString(channelInfo, "channel_id");
            String channelName = SafeJson.safeGetString(channelInfo, "name");
            idNamePair = new Pair<>(channelId, channelName);
        }
        return idNamePair;
    }

    /**
     * Picks a thumbnail in three passes: the first entry whose width is in VALID_IMAGE_WIDTHS,
     * else the first with a width from 400 to 499, else the first entry. An empty array gives
     * null.
     */
    private String getProgramImageSrc(JSONArray progImageList) throws JSONException {
        String imageSrc = null;
        if(progImageList == null || progImageList.length() <= 0) {
            return imageSrc;
        }

        // Matches in array order, not by preferred width: for widths [300, 450, 1920] this pass
        // returns the 1920 entry, and for [300, 450] the next pass returns the 450 entry.
        for (int i = 0; i < progImageList.length(); i++ ){
            JSONObject imageInfo = progImageList.getJSONObject(i);
            // Every entry needs an integer "width"; a missing one throws a JSONException, which
            // parseProgram catches.
            int width = imageInfo.getInt("width");
            if (Arrays.asList(VALID_IMAGE_WIDTHS).contains(width)) {
                imageSrc = imageInfo.getString("src");
                return imageSrc;
            }
        }

        for (int i = 0; i < progImageList.length(); i++ ){
            JSONObject imageInfo = progImageList.getJSONObject(i);
            int width = imageInfo.getInt("width");
            if (width >= 400 && width < 500) {
                imageSrc = imageInfo.getString("src");
                return imageSrc;
            }
        }
        Logger2.warn(TAG,"No image with width 1.7 ratio or width >= 400. Selecting first image.");
        // For widths such as [300, 600], neither pass matches, so the first entry's src is
        // returned.
        imageSrc = progImageList.getJSONObject(0).getString("src");
        return imageSrc;
    }
}
