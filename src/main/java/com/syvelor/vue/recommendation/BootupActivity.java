/*
 * Broadcast receiver that starts recommendation updates after boot or on a fetch broadcast, unless
 * the "recommendation" flag in the "DestoPrime" preferences is false. On Android O and later, boot
 * schedules SynchronizeRecommendationJobService. In other cases, boot or the custom fetch action
 * sets an alarm that starts RecommendationsService.
 */
package com.syvelor.vue.recommendation;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;

import com.syvelor.vue.core.util.Logger2;
import com.syvelor.vue.recommendation.service.RecommendationsService;

/**
 * BootupActivity receives boot-completed and fetch broadcasts and schedules the recommendations update.
 */
public class BootupActivity extends BroadcastReceiver{

    private static final String TAG = "VuePrime_" + BootupActivity.class.getSimpleName();

    @Override
    public void onReceive(Context context, Intent intent){

        String action = intent.getAction();

        SharedPreferences prefs = context.getSharedPreferences("DestoPrime", Context.MODE_PRIVATE);
        // The flag defaults to true, so updates run until something stores false.
        boolean recommendationEnabled=prefs.getBoolean("recommendation", true);
        
        Logger2.warn(TAG, "BootupActivity initiated. Action=" + action);
        // With SDK 26 or later and ACTION_BOOT_COMPLETED, the job path is taken. The fetch action
        // on such a device falls to the else branch and still uses the alarm.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O&&action.contentEquals(Intent.ACTION_BOOT_COMPLETED) && recommendationEnabled) {
            SynchronizeRecommendationJobService.schedule(context);
        } else {
            // endsWith matches any action that ends with the boot-completed string, and the fetch
            // action is compared ignoring case.
            if ((action.endsWith(Intent.ACTION_BOOT_COMPLETED) || action.equalsIgnoreCase("com.syvelor.vue.recommendation.ACTION_FETCH")) && recommendationEnabled) {
                /*Schedule Next Automatic Recommendation Update */
                scheduleRecommendationUpdate(context);
            }
        }
    }

    /*
     * Schedule Next Automatic Recommendation Update
     * */
    private void scheduleRecommendationUpdate(Context context) {
        Logger2.warn(TAG, "Scheduling recommendations update");

        /* Schedule the Fetch Recommendation Service */
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent recommendationsIntent = new Intent(context, RecommendationsService.class);
        recommendationsIntent.setAction("fetch");
        // Request code 0 and no flags: a later call with an equal intent gets back the same
        // PendingIntent.
        PendingIntent alarmIntent = PendingIntent.getService(context, 0,recommendationsIntent, 0);

        // 500 is an absolute elapsed-realtime trigger, counted from boot, not a delay from now;
        // AlarmManager fires an alarm whose trigger time has already passed right away.
        alarmManager.setExact(AlarmManager.ELAPSED_REALTIME_WAKEUP, 500, alarmIntent);
    }


}
