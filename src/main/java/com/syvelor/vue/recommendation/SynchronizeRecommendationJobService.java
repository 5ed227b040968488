/*
 * Runs as a scheduled job that refreshes the app's preview channel on the TV home screen. The
 * static schedule method cancels both job ids and queues the sync job with id 0x0. When that job
 * starts, an AsyncTask works in the background: it finds or creates the channel, deletes the
 * programs it holds, fetches recommendations over HTTP and inserts one preview program for each.
 * Back on the main thread, the task finishes the job, cancels 0x0 and schedules
 * DeleteRecommendationCardService as job 0x1. The delay until job 0x1 is the soonest airing end it
 * found, up to 24 hours. The running task is kept in a field so that onStopJob can cancel it.
 */
package com.syvelor.vue.recommendation;

import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.support.media.tv.Channel;
import android.support.media.tv.ChannelLogoUtils;
import android.support.media.tv.PreviewProgram;
import android.support.media.tv.TvContractCompat;
import android.text.TextUtils;

import com.syvelor.vue.atv.R;
import com.syvelor.vue.core.util.Logger2;
import com.syvelor.vue.recommendation.service.RecommendationClient;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * SynchronizeRecommendationJobService removes the old programs of the app's preview channel and adds recommended ones.
 */
public class SynchronizeRecommendationJobService extends JobService {

    private static final String TAG = "VuePrime_" + SynchronizeRecommendationJobService.class.getSimpleName();

    private SynchronizeRecommendationTask mSynchronizeRecommendationTask;

    public static void schedule(Context context) {
        JobScheduler jobScheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);

        //Cancel pending synchronize and delete jobs before scheduling again.
        jobScheduler.cancel(0x0);
        // Cancelling job 0x1 as well drops any pending delete job, which the new sync replaces
        // when it finishes.
        jobScheduler.cancel(0x1);
        // The 10 ms minimum latency lets the job run almost at once.
        JobInfo jobInfo = new JobInfo.Builder(0x0,
                new ComponentName(context, SynchronizeRecommendationJobService.class))
                .setMinimumLatency(10)
                .build();
        jobScheduler.schedule(jobInfo);
    }

    /**
     * Returning true tells the scheduler the work goes on on another thread; the job ends when
     * onPostExecute calls jobFinished.
     */
    @Override
    public boolean onStartJob(JobParameters jobParameters) {
        Logger2.info(TAG, "onStartJob");
        mSynchronizeRecommendationTask = new SynchronizeRecommendationTask(this, jobParameters);
        mSynchronizeRecommendationTask.execute();
        return true;
    }

    /**
     * Cancelling interrupts the background work, and returning true asks the scheduler to run the
     * job again later.
     */
    @Override
    public boolean onStopJob(JobParameters jobParameters) {
        Logger2.info(TAG, "onStopJob");
        if (mSynchronizeRecommendationTask != null) {
            mSynchronizeRecommendationTask.cancel(true);
            mSynchronizeRecommendationTask = null;
        }
        return true;
    }

    private class SynchronizeRecommendationTask extends AsyncTask<Void, Void, Void> {
        private Context mContext;
        private JobParameters mJobParameters;
        RecommendationClient mRecommendationClient;

        private String profileId = null;
        private boolean recommendation = true;

        ArrayList<HashMap<String, String>> notificationList = null;


        // Constructor
        SynchronizeRecommendationTask(Context context, JobParameters jobParameters) {
            Logger2.info(TAG, "SynchronizeRecommendationTask::SynchronizeRecommendationTask");

            mContext = context;
            mJobParameters = jobParameters;

            // Both values come from the "DestoPrime" preferences. Recommendations are on by
            // default, and the profile id defaults to null, in which case it is left out of each
            // payload.
            recommendation = mContext.getSharedPreferences("DestoPrime", 0).getBoolean("recommendation", true);
            profileId = mContext.getSharedPreferences("DestoPrime", 0).getString("profileid", null);

            // The field starts as null, so this check always creates a fresh empty list for the
            // run.
            if (notificationList == null) {
                notificationList = new ArrayList<>();
            }

            mRecommendationClient = new RecommendationClient(getApplicationContext());
        }


        @Override
        protected Void doInBackground(Void... params) {
            Logger2.info(TAG, "SynchronizeRecommendationTask::doInBackground");

            // Obtain vueChannelId, or create a new channel which returns channelId.
            long vueChannelId = TvProviderUtils.loadChannels(mContext);
            // loadChannels returns 0 when the provider has no channel row, and only then is a
            // channel created. Otherwise the old programs are removed first, so the new set does
            // not pile up on top of them.
            if (vueChannelId == 0) {
                vueChannelId = addChannel();
            } else {
                deleteProgramsForChannel(vueChannelId);
            }

            // Maintain programs in vueChannelId with new program contents
            if (recommendation) {
                notificationList = getRecommendedProgram(notificationList);
                addProgram(vueChannelId, notificationList);
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void param) {
            Logger2.info(TAG, "SynchronizeRecommendationTask::onPostExecute");
            // Clearing the field before finishing keeps onStopJob from cancelling a task that has
            // already completed; passing false to jobFinished asks for no reschedule.
            mSynchronizeRecommendationTask = null;
            jobFinished(mJobParameters, false);

            JobScheduler jobScheduler = (JobScheduler) mContext.getSystemService(Context.JOB_SCHEDULER_SERVICE);
            jobScheduler.cancel(0x0);

            // Set a timer to trigger a job
            setDeleteRecommendationJobService(jobScheduler);

            // The list is released only after setDeleteRecommendationJobService has read the end
            // dates, so these two steps must stay in this order.
            if (notificationList != null) {
                notificationList.clear();
                notificationList = null;
            }

            if (mRecommendationClient != null) {
                mRecommendationClient.destroy();
                mRecommendationClient = null;
            }
        }

        /**
         * Inserts a preview channel for the app and returns its row id, or 0 when the insert
         * returns no URI or throws IllegalArgumentException. On success the id is committed to
         * preferences as "vueChannel", the launcher icon is stored as the channel logo and the
         * system is asked to make the channel browsable.
         */
        private long addChannel() {
            try {
                Channel channel = new Channel.Builder()
                        .setDisplayName(mContext.getResources().getString(R.string.app_name))
                        .setDescription(null)
                        .setType(TvContractCompat.Channels.TYPE_PREVIEW)
                        .setAppLinkIntentUri(Uri.parse("tvhomescreenchannels://com.syvelor.vue/startapp"))
                        .setInternalProviderId("PSVue")
                        .build();
                Uri channelUri = mContext.getContentResolver().insert(
                        TvContractCompat.Channels.CONTENT_URI,
                        channel.toContentValues());
                if (channelUri == null || channelUri.equals(Uri.EMPTY)) {
                    Logger2.error(TAG, "Insert channel failed");
                    return 0;
                }

                long currentChannelId = ContentUris.parseId(channelUri);
                mContext.getSharedPreferences("DestoPrime", 0).edit().putLong("vueChannel", currentChannelId).commit();

                Logger2.error(TAG, "channelId=" + currentChannelId);

                writeChannelLogo(mContext, currentChannelId, R.drawable.ic_launcher);

                TvContractCompat.requestChannelBrowsable(mContext, currentChannelId);
                return currentChannelId;
            } catch (IllegalArgumentException e) {
                Logger2.error(TAG, "Insert channel exception");
                return 0;
            }

        }

        /**
         * Index 0 of the projection is the row id, index 1 the internal provider id and index 5
         * the intent URI. Only rows that carry an internal provider id are deleted, one row at a
         * time. try-with-resources closes the cursor, and a null cursor deletes nothing.
         */
        private void deleteProgramsForChannel(long channelId) {
            Uri uri = TvContractCompat.buildPreviewProgramsUriForChannel(channelId);
            Logger2.info(TAG, "deleteProgramsForChannel:programUri=" + uri);

            try (Cursor cursor = mContext.getContentResolver().query(uri, TvProviderUtils.PROGRAMS_MAP_PROJECTION, null, null, null)) {
                if (cursor != null) {
                    Logger2.info(TAG, "Cursor count:" + cursor.getCount());
                    while (cursor.moveToNext()) {
                        if (!cursor.isNull(1)) {
                            long rowId = cursor.getLong(0);
                            Logger2.info(TAG, "URI of Deleteted Card:" + cursor.getString(5));
                            TvProviderUtils.deleteProgram(rowId, mContext);
                        }
                    }
                }
            }
        }

        /**
         * Each map becomes one preview program. Its fields are packed as encoded JSON into the intent
         * URI, and TvProviderUtils.decodeProgramObject reads that back as the second path segment.
         */
        private void addProgram(long channelId, ArrayList<HashMap<String, String>> programObject) {

            // A null or empty list adds nothing.
            if (programObject != null && programObject.size() > 0) {
                for (int i = 0; i < programObject.size(); i++) {
                    HashMap<String, String> program = programObject.get(i);

                    String mSentvType = program.get("sentv_type");
                    String mChannelId = program.get("channel_id");
                    String programId = program.get("program_id");
                    // Build the payload carried by the program's intent URI
                    JSONObject json = new JSONObject();

                    try {
                        json.put("program_id", program.get("program_id"));
                        json.put("airing_id", program.get("id") + "");
                        json.put("channel_id", program.get("channel_id"));
                        json.put("channel_name", program.get("channel_name"));
                        json.put("sentv_type", mSentvType);
                        // The keys, including "descriprion", must match the ones used in the maps
                        // passed in, or the values come out null.
                        json.put("card_type", program.get("descriprion"));
                        json.put("prog_title", program.get("display_episode_title"));
                        json.put("hidden", program.get("program_id"));
                        json.put("airing_enddate", program.get("airing_enddate"));

                        if (profileId != null) {
                            json.put("profile_id", profileId);
                        }

                        // The action is chosen the same way as in BigPictureNotificationBuilder:
                        // "Play" for channel entries with a channel id, "PDP" when pdp is "1", and
                        // otherwise the program id.
                        if (mSentvType != null && mSentvType.equalsIgnoreCase("Channel") && mChannelId != null) {
                            json.put("action", "Play");
                        } else if (program.get("pdp").equals("1")) {
                            json.put("action", "PDP");
                        } else {
                            json.put("action", program.get("program_id"));
                        }

                        // Uri.encode escapes the slashes and braces in the JSON, so the payload
                        // stays a single path segment. That matches
                        // TvProviderUtils.decodeProgramObject, which accepts only
                        // "playrecommendation" followed by one segment.
                        PreviewProgram.Builder builder = new PreviewProgram.Builder()
                                .setChannelId(channelId)
                                .setType(4)
                                .setTitle(program.get("display_episode_title"))
                                .setDescription(program.get("descriprion"))
                                .setPosterArtAspectRatio(2)
                                .setIntentUri(Uri.parse("tvhomescreenchannels://com.syvelor.vue/playrecommendation/" + Uri.encode(json.toString())));

                        builder.setInternalProviderId("PSVue");

                        // A poster is attached only when "src" is non-empty; otherwise the program
                        // is inserted without one.
                        String imageUrl = program.get("src");
                        if (!TextUtils.isEmpty(imageUrl)) {
                            builder.setPosterArtUri(Uri.parse(imageUrl));
                        }

                        PreviewProgram previewProgram = builder.build();
                        Uri programUri = mContext.getContentResolver().insert(
                                TvContractCompat.PreviewPrograms.CONTENT_URI,
                                previewProgram.toContentValues());
                        Logger2.info(TAG, "programUri=" + programUri);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        private void writeChannelLogo(Context context, long channelId, int resourceId) {
            Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), resourceId);
            ChannelLogoUtils.storeChannelLogo(context, channelId, bitmap);
        }


        /**
         * Get a list of recommended programs
         */
        private ArrayList<HashMap<String, String>> getRecommendedProgram(ArrayList<HashMap<String, String>> notification) {
            String mRequestUrl;

            mRequestUrl = "https://epg.example/epg_service/service/v2/browse/items/recently_watched/filter/shows/sort/watched_date/offset/0/size/"
                    + String.valueOf(10);

            String jsonString = mRecommendationClient.fetchRecommendationJson(mRequestUrl);
            boolean programDetail = false;
            notification = mRecommendationClient.parseProgramObject(jsonString, programDetail, 2, notification, profileId);
            Logger2.info(TAG, "parseRecentlyWatchedJson notification.size=" + notification.size());


            notification = mRecommendationClient.parseLastChannelJson(jsonString, notification);
            Logger2.info(TAG, "parseLastChannelJson notification.size=" + notification.size());

            mRequestUrl = "https://epg.example/epg_service/service/v2/browse/items/featured/filter/shows/sort/featured/offset/0/size/"
                    + String.valueOf(10);

            jsonString = mRecommendationClient.fetchRecommendationJson(mRequestUrl);
            programDetail = true;
            notification = mRecommendationClient.parseProgramObject(jsonString, programDetail, 2, notification, profileId);
            Logger2.info(TAG, "parseNowPlayingJson notification.size=" + notification.size());

            return notification;

        }


        /*
         *  Schedules DeleteRecommendationCardService for when the earliest program ends, at most 24 hours from now.
         */
        private void setDeleteRecommendationJobService(JobScheduler jobScheduler) {
            boolean scheduling = false;
            Logger2.info(TAG, "setDeleteRecommendationJobService notificationList.size=" + notificationList.size());

            long delayMs = 24 * 60 * 60 * 1000;  // default delay is 24 hours
            long endTime = 24 * 60 * 60 * 1000;
            long currentTimeMillis = 0;

            Calendar calendar = Calendar.getInstance();
            currentTimeMillis = calendar.getTimeInMillis();

            JSONObject programObj;
            if (notificationList != null && notificationList.size() > 0) {
                for (int i = 0; i < notificationList.size(); i++) {
                    programObj = new JSONObject();
                    long enddate = Long.valueOf(notificationList.get(i).get("airing_enddate"));
                    long delay = enddate - currentTimeMillis;

                    if (delay > 0 && delay < endTime) {
                        endTime = delay;
                    }
                }
                delayMs = endTime;
            }

            Logger2.info(TAG, "setDeleteRecommendationJobService in " + delayMs + "  ms");

            JobInfo jobInfo = new JobInfo.Builder(0x1,
                    new ComponentName(mContext, DeleteRecommendationCardService.class))
                    .setMinimumLatency(delayMs)
                    .setOverrideDeadline(delayMs + 10000)
                    .setPersisted(scheduling)
                    .build();
            jobScheduler.schedule(jobInfo);
        }
    }
}
