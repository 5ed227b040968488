/*
 * Turns an incoming intent, whose data string is a JSON program description, into a new intent
 * carrying program, channel and airing extras. parseAmazonCatalogIntentData walks airingList
 * looking for entries whose start and end window contains the current time, parsed in UTC. For
 * each such entry it calls isChannleInMap, which checks the entry's channel number against a JSON
 * array stored in shared preferences under "chmap". A mapped channel stops the scan. If no entry
 * is in its window, the first entry is used and the action becomes "PDP".
 */
package com.syvelor.vue.core.util;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class IntentParser {
    private static final String TAG = "VuePrime_" + IntentParser.class.getSimpleName();

    private IntentParser() {
    }

    /**
     * The returned intent is never null. If the data string is null, it carries only the VIEW
     * action. If the JSON is malformed partway through, it keeps whatever extras were set before
     * the JSONException.
     */
    public static Intent parseAmazonCatalogIntentData(Intent intent, Context context ) {
        Intent newIntent = new Intent();
        String intentData = intent.getDataString();
        newIntent.setAction("android.intent.action.VIEW");
        Logger2.w(TAG,"IntentData="+ intentData);
        if(intentData != null) {
            JSONObject intentDataJSON;
            try {
                intentDataJSON = new JSONObject(intentData);
                // The version picks which pair of date keys is read for each airing entry below.
                String version = SafeJson.safeGetString(intentDataJSON, "version");
                String programTitle = null;
                String programId = SafeJson.safeGetString(intentDataJSON, "programId");
                String channelId = null;
                String airingId = null;
                if(intentDataJSON.has("title")) {
                    programTitle = SafeJson.safeGetString(intentDataJSON, "title");
                }
                Logger2.i(TAG, "ProgramId:" + programId + " Title:" + programTitle);
                newIntent.putExtra("program_id", programId);
                newIntent.putExtra("prog_title", programTitle);
                JSONArray airingListJSON = null;
                boolean intentFoundWithChannelId = false;
                boolean intentWithChannelIdPopulated =false;
                if(intentDataJSON.has("airingList")) {
                    airingListJSON = intentDataJSON.getJSONArray("airingList");
                }
                if(airingListJSON != null) {
                    Logger2.i(TAG,"airingList items count:"+airingListJSON.length());
                    for (int i = 0;i<airingListJSON.length(); i++){
                        JSONObject jsonItem = airingListJSON.getJSONObject(i);
                        String startDate = null;
                        String endDate = null;
                        // airingId is reset for each entry, so an id from an earlier entry is
                        // never attached to a later one.
                        airingId = null;
                        if (jsonItem.has("airingId")) {
                            airingId = SafeJson.safeGetString(jsonItem, "airingId");
                        }
                        // The channel id is read only when the entry has no airing id.
                        if (airingId == null) {
                            if(jsonItem.has("channelId")) {
                                channelId = SafeJson.safeGetString(jsonItem, "channelId");
                            } else {
                                channelId = null;
                            }
                        }

                        // Version "1.0", in any case, uses airingStartDate with expirationDate and
                        // falls back to airingEndDate for the end. Any other or missing version
                        // uses availableStartDate and availableEndDate.
                        if(version != null && version.equalsIgnoreCase("1.0")) {
                            if (jsonItem.has("expirationDate")) {
                                endDate = SafeJson.safeGetString(jsonItem, "expirationDate");
                            }
                            if (jsonItem.has("airingStartDate")) {
                                startDate = SafeJson.safeGetString(jsonItem, "airingStartDate");
                            }
                            String airingEndDate = null;
                            if (jsonItem.has("airingEndDate")) {
                                airingEndDate = SafeJson.safeGetString(jsonItem, "airingEndDate");
                            }
                            Logger2.i(TAG, "StartDate:" + startDate + " EndDate:" + airingEndDate + " ExpirationDate:" + endDate);
                            if (endDate == null) {
                                //Consider using airingEndDate
                                endDate = airingEndDate;
                            }
                        }else {
                            if(jsonItem.has("availableStartDate")) {
                                startDate = SafeJson.safeGetString(jsonItem, "availableStartDate");
                            }
                            if(jsonItem.has("availableEndDate")) {
                                endDate = SafeJson.safeGetString(jsonItem, "availableEndDate");
                            }
                        }
                        Logger2.i(TAG, "StartDate:" + startDate + " EndDate:" + endDate);
                        // An entry missing either date can never count as in range, so it is
                        // skipped.
                        if (startDate != null && endDate != null) {
                            Calendar currentDate = Calendar.getInstance();
                            TimeZone currentTimeZone = TimeZone.getTimeZone("UTC");
                            // Both timestamps must fit this UTC pattern with a literal trailing Z
                            // and no fractional seconds. Text that doesn't fit throws
                            // ParseException, which is logged, and the entry is skipped.
                            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
                            sdf.setTimeZone(currentTimeZone);
                            GregorianCalendar grecalStart = new GregorianCalendar(currentTimeZone);
                            GregorianCalendar grecalEnd = new GregorianCalendar(currentTimeZone);
                            try {
                                Date date1 = sdf.parse(startDate);
                                grecalStart.setTime(date1);
                                Date date2 = sdf.parse(endDate);
                                grecalEnd.setTime(date2);
                                Logger2.i(TAG, "Current Time:" + currentDate.getTimeInMillis() + " Start Time:" + grecalStart.getTimeInMillis() + " End Time:" + grecalEnd.getTimeInMillis());
                                // The window is half-open: start is inclusive and end is
                                // exclusive. For example, with start 1000 ms, end 2000 ms and now
                                // 2000 ms, the entry is out of range.
                                if (grecalStart.getTimeInMillis() <= currentDate.getTimeInMillis() && grecalEnd.getTimeInMillis() > currentDate.getTimeInMillis()) {
                                    //in valid range
                                    newIntent.putExtra("channel_id", channelId);
                                    newIntent.putExtra("channel_name", "");
                                    newIntent.putExtra("sentv_type", "VOD");
                                    newIntent.putExtra("card_type", "Amazon Catalog");
                                    newIntent.setAction("android.intent.action.VIEW");
                                    // Only an entry with a mapped channel ends the search, and
                                    // only then is its airing id passed on.
                                    if (channelId != null && isChannleInMap(channelId, context)){
                                        newIntent.putExtra("airing_id", airingId);
                                        intentFoundWithChannelId = true;
                                        Logger2.w(TAG, "Found With Channel Intent is "+ newIntent.toString() );
                                        Logger2.i(TAG, " extra=ProgId:"+newIntent.getStringExtra("program_id")+ " ChId:"+ newIntent.getStringExtra("channel_id")+ " airingId:"+newIntent.getStringExtra("airing_id"));
                                        break;
                                    }else {
                                            // An in-range entry without a mapped channel fills the
                                            // extras with a null airing id, and the loop goes on.
                                            // A later in-range entry overwrites channel_id, and a
                                            // later mapped one still wins.
                                            intentWithChannelIdPopulated = true;
                                            newIntent.putExtra("airing_id", (String) null);
                                            Logger2.w(TAG, "Found WITHOUT CHANNEL Intent is " + newIntent.toString());
                                            Logger2.i(TAG, " extra=ProgId:" + newIntent.getStringExtra("program_id") + " ChId:" + newIntent.getStringExtra("channel_id") + " airingId:" + newIntent.getStringExtra("airing_id"));
                                    }

                                }
                            } catch (ParseException ex) {
                                ex.printStackTrace();
                                Logger2.i(TAG,"Date Parse error "+ ex.toString());
                            }
                        }
                    }
                    // This fallback runs only when no entry was in range, including when every
                    // entry lacked dates or failed to parse. An empty airingList makes
                    // getJSONObject(0) throw, and the outer catch handles it.
                    if (!intentFoundWithChannelId && !intentWithChannelIdPopulated){
                        airingId = null;
                        JSONObject jsonItem = airingListJSON.getJSONObject(0);
                        if (jsonItem.has("airingId")) {
                            airingId = SafeJson.safeGetString(jsonItem, "airingId");
                        }
                        if (airingId == null) {
                            if(jsonItem.has("channelId")) {
                                channelId = SafeJson.safeGetString(jsonItem, "channelId");
                            } else {
                                channelId = null;
                            }
                        }
                        newIntent.putExtra("airing_id", airingId);
                        newIntent.putExtra("channel_id", channelId);
                        newIntent.putExtra("channel_name", "");
                        newIntent.putExtra("sentv_type", "VOD");
                        newIntent.putExtra("card_type", "Amazon Catalog");
                        // The "PDP" action replaces VIEW to mark that no currently available
                        // airing was found.
                        newIntent.setAction("PDP");
                        Logger2.i(TAG, "NOT Found Intent is "+ newIntent.toString()+" extra="+newIntent.getStringExtra("program_id")+ " "+ newIntent.getStringExtra("prog_title"));
                    }
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return newIntent;
    }

    /**
     * Parses channelId as an int and compares it with each int in the stored JSON array. For
     * example, a map of [5,12] with "12" gives true. A missing map, a non-numeric id or invalid
     * JSON each give false.
     */
    private static boolean isChannleInMap(String channelId, Context context){
        boolean channelFound = false;
        if (channelId != null) {
            SharedPreferences sharedPref = context.getSharedPreferences("DestoPrime",Context.MODE_PRIVATE);
            String map = sharedPref.getString("chmap", null);
            if( map != null) {
                try {
                    int channel = Integer.valueOf(channelId);
                    JSONArray chnMap = new JSONArray(map);
                    for (int i = 0; i < chnMap.length(); i++) {
                        int idx = chnMap.getInt(i);
                        if( channel == idx){
                            channelFound =true;
                            break;
                        }

                    }
                } catch (NumberFormatException e) {
                    Logger2.w(TAG, "Channel id is not a number "+ channelId);
                } catch (JSONException e) {
                    Logger2.w(TAG, "Saved Channel map is not valid"+ e.toString());
                    Logger2.w(TAG, "Channel map is not valid"+ map);
                    e.printStackTrace();
                }
            }else {
                Logger2.w(TAG, "Saved Channel map is NULL");
            }
        }
        return channelFound;
    }
}
