/*
 * Turns two remote program lists into notification cards and removes them once their airing ends.
 * A "fetch" intent cancels the cards in the shared list and rebuilds that list by parsing the
 * recently watched response twice and the featured response once. It then posts one notification
 * per resulting map and schedules cleanup. Cleanup sends this same service a "delete" intent
 * carrying JSON ids and end times; each delivery cancels ended cards and re-arms an alarm for the
 * rest. The "recommendation" preference, read in onCreate, gates both actions; when it is false,
 * any intent with an action cancels cards instead.
 */
package com.syvelor.vue.recommendation.service;

import android.app.AlarmManager;
import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.syvelor.vue.atv.R;
import com.syvelor.vue.core.util.Logger2;
import com.syvelor.vue.recommendation.BigPictureNotificationBuilder;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds recommendation cards from the recently watched and featured lists and
 * schedules their removal once the airing ends.
 */
public class RecommendationsService extends IntentService {
    /**
     * Class name as the tag for logging
     */
    private static final String TAG = "VuePrime_" + RecommendationsService.class.getSimpleName();
    /**
     * Shared by both scheduling paths so setCleanupAlarm and deleteRecommendationCards arm alarms
     * the same way.
     */
    AlarmManager alarmManager;
    /**
     * Holds the most recent cleanup PendingIntent; both scheduling paths overwrite it with request
     * code 0.
     */
    PendingIntent cleanupIntent;
    RecommendationClient mRecommendationClient;
    /**
     * Passed as the size argument to both parseProgramObject calls, for the recently watched and
     * the featured lists alike.
     */
    private int RECENTLY_WATCHED_NOTIFICATION_SIZE = 2;
    /**
     * Maps keyed by strings such as "id" and "airing_enddate". Each fetch rebuilds it, and
     * setCleanupAlarm and deleteAllRecommendationCard read it, so cards must be cancelled before
     * it is replaced.
     */
    ArrayList<HashMap<String, String>> notificationList = null;
    private String profileId = null;
    private NotificationManager mNotifManager;
    /**
     * Defaults to true when the preference was never written.
     */
    private boolean recommendation = true;

    /**
     * IntentService runs every queued intent one after another on a single worker thread, so the
     * fields are not touched by two intents at once.
     */
    public RecommendationsService() {
        super("RecommendationService");
    }

    @Override
    public void onCreate() {
        // Read only once per service instance, so intents already queued to this instance keep the
        // value seen at creation.
        SharedPreferences preferences = getSharedPreferences("DestoPrime", MODE_PRIVATE);
        recommendation = preferences.getBoolean("recommendation", true);
        Logger2.error(TAG, "onCreate recommendation is " + recommendation);
        // Allocated here so onDestroy and deleteAllRecommendationCard find a non-null list even if
        // no fetch has run.
        notificationList = new ArrayList<HashMap<String, String>>();
        alarmManager = (AlarmManager) getApplicationContext().getSystemService(ALARM_SERVICE);
        if (mNotifManager == null) {
            mNotifManager = (NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
        }
        mRecommendationClient = new RecommendationClient(getApplicationContext());
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        Logger2.info(TAG, "onDestroy");
        notificationList.clear();
        notificationList = null;
        if (mRecommendationClient != null) {
            mRecommendationClient.destroy();
            mRecommendationClient = null;
        }
        super.onDestroy();
    }


    @Override
    protected void onHandleIntent(Intent intent) {
        Logger2.info(TAG, "Updating recommendation cards Intent=" + intent + "   IntentAction=" + intent.getAction());
        if (intent == null || intent.getAction() == null) {
            return;
        }
        // The action is matched ignoring case, so "FETCH" is treated the same as "fetch".
        if (intent.getAction().equalsIgnoreCase("fetch") && recommendation) {
            // Cards from the previous list are cancelled before the list is rebuilt, so the three
            // parses below start from an empty list.
            deleteAllRecommendationCard();
            notificationList = new ArrayList<HashMap<String, String>>();
            SharedPreferences preferences = getApplicationContext().getSharedPreferences("DestoPrime", MODE_PRIVATE);
            // May be null when no profile is stored; it is passed unchanged to each program parse.
            profileId = preferences.getString("profileid", null);
            String recentlyWatchedUrl = "https://epg.vendor.example/epg_service/service/v2/browse/items/recently_watched/filter/shows/sort/watched_date/offset/0/size/" + String.valueOf(10);
            String recentlyWatchedResponse = mRecommendationClient.fetchRecommendationJson(recentlyWatchedUrl);
            // The list is passed in and reassigned from the return value, so each parse receives
            // what the earlier ones produced. The boolean is false here and true for the featured
            // list.
            notificationList = mRecommendationClient.parseProgramObject(recentlyWatchedResponse, false, RECENTLY_WATCHED_NOTIFICATION_SIZE, notificationList, profileId);
            Logger2.info(TAG, "parseRecentlyWatchedJson notification.size=" + notificationList.size());
            // Parses the same recently watched response a second time, this time through the
            // last-channel parser.
            notificationList = mRecommendationClient.parseLastChannelJson(recentlyWatchedResponse, notificationList);
            Logger2.info(TAG, "parseLastChannelJson notification.size=" + notificationList.size());

            String nowPlayingUrl = "https://epg.vendor.example/epg_service/service/v2/browse/items/featured/filter/shows/sort/featured/offset/0/size/" + String.valueOf(10);
            String nowPlayingResponse = mRecommendationClient.fetchRecommendationJson(nowPlayingUrl);
            notificationList = mRecommendationClient.parseProgramObject(nowPlayingResponse, true, RECENTLY_WATCHED_NOTIFICATION_SIZE, notificationList, profileId);
            Logger2.info(TAG, "parseNowPlayingJson notification.size=" + notificationList.size());

            if (notificationList != null) {
                if (notificationList.size() > 0) {
                    for (int i = 0; i < notificationList.size(); i++) {
                        // Each map must hold integer strings under "duration", "progress", "id"
                        // and "priority". Integer.parseInt throws on null or non-numeric text, and
                        // nothing in this loop catches that. Boolean.valueOf yields false for a
                        // missing or non-"true" value.
                        HashMap<String, String> card = notificationList.get(i);

                        BigPictureNotificationBuilder cardBuilder = new BigPictureNotificationBuilder();
                        cardBuilder.setContext(getApplicationContext()).setSmallIcon(R.drawable.blue_logo)
                                .setBackground(card.get("hero_"))
                                .setGenres(card.get("genre"))
                                .setDuration(Integer.parseInt(card.get("duration")))
                                .setProgress(Integer.parseInt(card.get("progress")))
                                .setId(Integer.valueOf((card.get("id"))))
                                .setPriority(Integer.parseInt(card.get("priority")))
                                .setTitle(card.get("display_episode_title"))
                                .setSynopsis(card.get("synopsis"))
                                .setDescription(card.get("descriprion"))
                                .setLongDescription(card.get("series_synopsis"))
                                .setImage(card.get("src"))
                                .setSentvType(card.get("sentv_type"))
                                .setRating(card.get("age_rating"))
                                .setIsPlayable(Boolean.valueOf(card.get("isPlayable")))
                                .setIsLive(Boolean.valueOf(card.get("isLive")))
                                .setYear(card.get("year"))
                                .setStartTime(card.get("utcStart"))
                                .setEndTime(card.get("utcEnd"))
                                .setProgramId(card.get("program_id"))
                                .setChannelId(card.get("channel_id"))
                                .setChannelName(card.get("channel_name"))
                                .setProfileId(card.get("profile_id"))
                                .setPDP(card.get("pdp"));
                        // Only IOException is caught, so a card whose build fails is skipped and
                        // the loop goes on to the next one.
                        try {
                            cardBuilder.build();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                } else {
                    Logger2.debug(TAG, "notificationList size is 0");
                }
            } else {
                Logger2.debug(TAG, "notificationList is null");
            }
            // Runs even when the list is empty; setCleanupAlarm then arms nothing.
            setCleanupAlarm();
        } else if (intent.getAction().equalsIgnoreCase("delete") && recommendation) {
            String cards = intent.getStringExtra("cards");
            Logger2.info(TAG, "intent.getStringExtra=" + cards);
            // Throwable is caught, so a missing or malformed "cards" extra, or a failure while
            // deleting, is logged rather than ending the worker.
            try {
                deleteRecommendationCards(new JSONObject(cards));
            } catch (Throwable err) {
                Logger2.error(TAG, "Could not parse malformed JSON: \"" + cards + "\"");
            }
        } else if (!recommendation) {
            // With recommendations disabled, both "fetch" and "delete" fall through to here and
            // remove cards.
            deleteAllRecommendationCard();
        }
    }


    /**
     * Schedules a delete intent for the cards still airing, firing when the
     * earliest of them ends if that is within a day.
     */
    private void setCleanupAlarm() {
        Logger2.info(TAG, "setCleanupAlarm notificationList.size=" + notificationList.size());
        Calendar calendar = Calendar.getInstance();
        // Starts at one day (86,400,000 ms), so an alarm is armed only when some card ends sooner
        // than that.
        long nextAlarm = AlarmManager.INTERVAL_DAY;
        long current;
        JSONArray arr = new JSONArray();
        JSONObject cardEntry;
        JSONObject mainObj;

        if (notificationList != null) {
            if (notificationList.size() > 0) {
                for (int i = 0; i < notificationList.size(); i++) {

                    cardEntry = new JSONObject();
                    HashMap<String, String> card = notificationList.get(i);
                    // "airing_enddate" must be epoch milliseconds. One Calendar instant is used
                    // for every card. Example: cards ending in 30 min and 3 h give 1,800,000 and
                    // 10,800,000, so nextAlarm becomes 1,800,000 and both go into the payload.
                    current = Long.valueOf(card.get("airing_enddate")) - calendar.getTimeInMillis();
                    // Cards that already ended are left out of the payload but are not cancelled
                    // here.
                    if (current > 0) {
                        Logger2.info(TAG, "Diff is " + current);

                        try {
                            cardEntry.put("id", card.get("id"));
                            cardEntry.put("airing_enddate", card.get("airing_enddate"));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        nextAlarm = current < nextAlarm ? current : nextAlarm;
                        arr.put(cardEntry);
                    }
                }

                // Built even when no card qualifies; nextAlarm then stays at a day and no alarm is
                // set.
                mainObj = new JSONObject();
                try {
                    mainObj.put("cards", arr);

                } catch (JSONException e) {
                    e.printStackTrace();
                }
                Logger2.info(TAG, "mainObj is " + mainObj.toString());
                Logger2.info(TAG, "nextAlarm is " + nextAlarm);
                if (nextAlarm < AlarmManager.INTERVAL_DAY) {
                    Intent deleteIntent = new Intent(getApplicationContext(), RecommendationsService.class);
                    deleteIntent.putExtra("cards", mainObj.toString());
                    deleteIntent.setAction("delete");
                    // With the same request code and an intent that differs only in extras,
                    // FLAG_UPDATE_CURRENT reuses the PendingIntent with the new payload. setExact
                    // with an equal PendingIntent replaces the earlier alarm, so one cleanup alarm
                    // is pending at a time.
                    cleanupIntent = PendingIntent.getService(getApplicationContext(), 0, deleteIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                    // RTC does not wake the device; if asleep, the alarm is delivered at the next
                    // wake-up.
                    alarmManager.setExact(AlarmManager.RTC, System.currentTimeMillis() + nextAlarm, cleanupIntent);
                    Logger2.info(TAG, "Alarm in " + nextAlarm + " ms intent.getExtra=" + mainObj.toString());
                }

            }
        }
    }

    /**
     * Cancels each id in the current list, which must be integer strings. When the list is null or
     * empty it calls cancelAll, which removes every notification this app has posted, not only
     * cards.
     */
    private void deleteAllRecommendationCard() {
        Logger2.error(TAG, "Cancelling all Notification");
        if (mNotifManager == null)
            return;
        if (notificationList != null && notificationList.size() > 0) {
            for (int i = 0; i < notificationList.size(); i++) {
                HashMap notification = notificationList.get(i);
                Logger2.error(TAG, "Cancelling Notification Id " + notification.get("id"));
                mNotifManager.cancel(Integer.valueOf((String) notification.get("id")));
            }
        } else {
            Logger2.error(TAG, "Cancelling all Notification");
            mNotifManager.cancelAll();
        }
    }

    /**
     * Partitions the payload: cards whose end time has passed are cancelled, and the rest are
     * carried into a new payload. Continuing the example, at the 30 min firing the first card is
     * cancelled and the second, about 9,000,000 ms from its end, re-arms the alarm.
     */
    private void deleteRecommendationCards(JSONObject jo) {
        Logger2.info(TAG, "deleteRecommendationCards jo=" + jo.toString());
        JSONArray arr = new JSONArray();
        try {
            JSONArray cardsArr = jo.getJSONArray("cards");
            Calendar calendar = Calendar.getInstance();
            long nextAlarm = AlarmManager.INTERVAL_DAY;
            // A card missing "id" or "airing_enddate" throws JSONException, which skips the rest
            // of the loop and any re-arming.
            for (int i = 0; i < cardsArr.length(); i++) {
                JSONObject card = cardsArr.getJSONObject(i);
                String id = card.getString("id");
                long current = Long.valueOf(card.getString("airing_enddate")) - calendar.getTimeInMillis();
                if (current <= 0) {
                    Logger2.info(TAG, "Deleting Card ID" + id);
                    mNotifManager.cancel(Integer.valueOf(id));
                } else {
                    arr.put(card);
                    nextAlarm = current < nextAlarm ? current : nextAlarm;
                }
            }

            // With no cards left, no alarm is set and the cleanup chain stops.
            if (arr.length() > 0) {
                JSONObject mainObj = new JSONObject();
                try {
                    mainObj.put("cards", arr);

                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // A remaining card ending more than a day away arms nothing; it stays posted until
                // a later fetch or delete removes it.
                if (nextAlarm < AlarmManager.INTERVAL_DAY) {
                    Intent deleteIntent = new Intent(getApplicationContext(), RecommendationsService.class);
                    deleteIntent.putExtra("cards", mainObj.toString());
                    deleteIntent.setAction("delete");
                    cleanupIntent = PendingIntent.getService(getApplicationContext(), 0, deleteIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                    alarmManager.setExact(AlarmManager.RTC, System.currentTimeMillis() + nextAlarm, cleanupIntent);
                    Logger2.info(TAG, "Alarm in " + nextAlarm + " ms intent.getExtra=" + mainObj.toString());
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
