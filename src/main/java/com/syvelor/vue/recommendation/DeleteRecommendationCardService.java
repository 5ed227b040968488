/*
 * JobService that removes preview programs whose airing end time has passed from the
 * recommendations channel, then reschedules itself. Each run starts an AsyncTask that loads the
 * channel id, deletes the expired cards, and schedules job id 1 for the nearest future expiry,
 * capped at one day. The task object is the only state shared between the job callbacks, and
 * clearing it in onPostExecute or onStopJob marks the run as ended.
 */
package com.syvelor.vue.recommendation;

import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.support.media.tv.TvContractCompat;

import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;

import com.syvelor.vue.core.util.Logger2;

public class DeleteRecommendationCardService extends JobService {
    private static final String TAG = "VuePrime_" + DeleteRecommendationCardService.class.getSimpleName();

    private DeleteRecommendationTask mDeleteRecommendationTask;

    @Override
    public boolean onStartJob(JobParameters jobParameters) {
        Logger2.info(TAG, "onStartJob");
        mDeleteRecommendationTask = new DeleteRecommendationTask(this, jobParameters);
        mDeleteRecommendationTask.execute();
        // Returning true tells the scheduler the work goes on in the background; the job ends only
        // when jobFinished is called from onPostExecute.
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters jobParameters) {
        Logger2.info(TAG, "onStopJob");
        if (mDeleteRecommendationTask != null) {
            // After cancel(true), AsyncTask does not call onPostExecute, so jobFinished is not
            // called for this run.
            mDeleteRecommendationTask.cancel(true);
            mDeleteRecommendationTask = null;
        }
        // Returning true asks the scheduler to run the job again later.
        return true;
    }

    /**
     * An {@link AsyncTask} that deletes expired recommendation cards and schedules the next cleanup.
     */
    
    private class DeleteRecommendationTask extends AsyncTask<Void, Void, Void> {
        private JobParameters mJobParameters;
        private Context mContext;

        DeleteRecommendationTask(Context context, JobParameters jobParameters) {
            Logger2.info(TAG, "DeleteRecommendationTask::DeleteRecommendationTask");
            mContext = context;
            mJobParameters = jobParameters;
        }

        @Override
        protected Void doInBackground(Void... params) {
        	Logger2.info(TAG, "DeleteRecommendationTask::doInBackground");
            // The channel id from loadChannels is used both to find the expired cards and to read
            // expiry times for the next run, so deletion happens first and only the remaining
            // cards affect the delay.
            long channelId = TvProviderUtils.loadChannels(mContext);              
            deleteExpiredProgramsForChannel(channelId);
            // schedule the next run for the earliest upcoming expiry
            setDeleteRecommendationJobService(channelId);            
            return null;
        }

        @Override
        protected void onPostExecute(Void param) {
            mDeleteRecommendationTask = null;
            // false means the job is not rescheduled for retry; the next run comes from the job
            // scheduled in doInBackground.
            jobFinished(mJobParameters, false);
        }
       
       
        
        /**
         * Reads every preview program on the channel. For each row with a non-null column 1, it
         * decodes the card URI in column 5 into JSON and deletes the program by the id in column 0
         * when airing_enddate, read as epoch milliseconds, is not after the current time.
         */
        private void deleteExpiredProgramsForChannel(long channelId) {
        	
            final Uri PREVIEW_PROGRAMS_URI = TvContractCompat.buildPreviewProgramsUriForChannel(
                    channelId);

            try (Cursor programs = mContext.getContentResolver().query(
            		PREVIEW_PROGRAMS_URI,
					TvProviderUtils.PROGRAMS_MAP_PROJECTION,
                    null,
                    null,
                    null)) {

                if (programs != null) {
                    while (programs.moveToNext()) {
                        // Rows with a null column 1 are skipped entirely.
                        if(!programs.isNull(1)){
                            long id = programs.getLong(0);
                            String uri_card = programs.getString(5);
							Logger2.info(TAG, "URI of Card:" + uri_card);
                            final Uri PREVIEW_PROGRAM_URI = Uri.parse(uri_card);
                            String content = TvProviderUtils.decodeProgramObject(PREVIEW_PROGRAM_URI);
                            try {
                                JSONObject object = new JSONObject(content);
                                String airing_enddate = object.getString("airing_enddate");
                                long airingEndTime = Long.valueOf(airing_enddate);
                                Calendar calendar = Calendar.getInstance();
                                long currentTimeMillis = calendar.getTimeInMillis();
                                //Calculate time difference
                                long diffInMillis = airingEndTime - currentTimeMillis;

                                // Example: an end of 1,000,000 ms and a current time of 1,000,500
                                // ms give -500, so the card is deleted. An end exactly equal to
                                // now also counts as expired.
                                if(diffInMillis <= 0) {
                                	 Logger2.info(TAG, "Deleting Card :" + content);
                                    TvProviderUtils.deleteProgram(id, mContext);
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }

                    }
                    programs.close();
                }
            }
        }

        /**
         * Picks the delay until the next cleanup as the smallest positive time left on any card,
         * starting from one day. Example: cards ending in 2 h and 30 h give 7,200,000 ms, and with
         * no future cards the delay stays 86,400,000 ms.
         */
        private void setDeleteRecommendationJobService(long channelId) {

			Logger2.info(TAG, "setDeleteRecommendationJobService");

			JobScheduler jobScheduler = mContext.getSystemService(JobScheduler.class);


			// Drops any pending run with the same id 1 used below, so only one cleanup job is ever
			// queued.
			jobScheduler.cancel(1);

			long delayPeriodInMilliSeconds = 86400000L;

			// The current time is read once, so every card is measured against the same instant.
			Calendar calendar = Calendar.getInstance();
			long currentTimeMillis = calendar.getTimeInMillis();

			final Uri PREVIEW_PROGRAMS_URI = TvContractCompat.buildPreviewProgramsUriForChannel(channelId);

			try (Cursor programs = mContext.getContentResolver().query(
					PREVIEW_PROGRAMS_URI,
					TvProviderUtils.PROGRAMS_MAP_PROJECTION,
					null,
					null,
					null)) {
				if (programs != null) {
					while (programs.moveToNext()) {
						if(!programs.isNull(1)){
							long id = programs.getLong(0);
							String uri_card = programs.getString(5);
							final Uri PREVIEW_PROGRAM_URI = Uri.parse(uri_card);
							String content = TvProviderUtils.decodeProgramObject(PREVIEW_PROGRAM_URI);
							try {
								JSONObject object = new JSONObject(content);
								String airing_endate = object.getString("airing_enddate");
								long endTime=Long.valueOf(airing_endate);
								long difference = endTime - currentTimeMillis;
								// Cards already past their end (difference <= 0) and cards beyond
								// the one-day cap do not change the delay.
								if(difference > 0 && difference < delayPeriodInMilliSeconds) {
									delayPeriodInMilliSeconds = difference;
								}
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}

					}
					programs.close();
				}
			}

			Logger2.info(TAG, "setDeleteRecommendationJobService in " + delayPeriodInMilliSeconds + " ms");
			JobInfo.Builder builder = new JobInfo.Builder(1,
					new ComponentName(mContext, DeleteRecommendationCardService.class));
			// The job runs no earlier than the delay and at most 10 s later. It is not persisted,
			// so it does not survive a reboot.
			builder
					.setMinimumLatency(delayPeriodInMilliSeconds)
					.setOverrideDeadline(delayPeriodInMilliSeconds + 10000)
					.setPersisted(false);
			jobScheduler.schedule(builder.build());
		}
     
    }

   
}
