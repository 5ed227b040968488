/*
 * Tests the TV home-screen recommendations. A sync job (id 0) creates the app's preview channel
 * and clears its cards, and a cleanup job (id 1) deletes ended cards. A notification-based card
 * service cancels posted cards, and deep-link activities forward a card click or search pick.
 * Channels and cards are written to a HostTvProvider registered as the TV provider. Jobs do not
 * run by themselves: run() takes the pending job, starts its service and drives the looper until
 * the job reports finished. The sync is what schedules the cleanup job, so the cleanup test runs
 * the sync first.
 */
package com.syvelor.vue.recommendation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.tv.TvContract;
import android.net.Uri;
import android.support.media.tv.TvContractCompat;

import com.syvelor.vue.recommendation.service.RecommendationsService;
import com.syvelor.vue.testing.App;
import com.syvelor.vue.ui.MainActivity;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowJobService;
import org.robolectric.shadows.ShadowLooper;

import java.io.InputStream;
import java.util.List;

import standin.HostTvProvider;

@RunWith(RobolectricTestRunner.class)
public class RecommendationJobsTest {
    /**
     * 24 × 60 × 60 × 1000 ms.
     */
    private static final long DAY = 86400000L;
    private Application app;
    private JobScheduler scheduler;
    private HostTvProvider tv;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        scheduler = app.getSystemService(JobScheduler.class);
        tv = App.tvProvider();
        // browsableRequests is a static list that would otherwise carry requests over between
        // tests.
        TvContractCompat.browsableRequests.clear();
    }

    /** Starts the service the pending job names, as the host does, and waits until it finishes. */
    private void run(int jobId) throws Exception {
        JobInfo job = scheduler.getPendingJob(jobId);
        // The service class is loaded from the job's component name. asSubclass fails at once if
        // the class is not a Service.
        Class<? extends Service> type = Class.forName(job.getService().getClassName()).asSubclass(Service.class);
        JobService service = (JobService) Robolectric.setupService(type);
        // The job is started with null JobParameters.
        service.onStartJob(null);
        ShadowJobService shadow = shadowOf(service);
        // Idles the main looper and sleeps 5 ms per turn for up to 10 s, so work on other threads
        // can finish. The assertion after the loop reports a timeout.
        for (long end = System.currentTimeMillis() + 10000; !shadow.getIsJobFinished() && System.currentTimeMillis() < end; ) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(5);
        }
        assertTrue(shadow.getIsJobFinished());
    }

    /** A card as the sync job writes it: its JSON, encoded, in the intent URI. */
    private void addCard(long channelId, String title, long end) throws Exception {
        // The card's end time is stored as a string of epoch milliseconds. Uri.encode
        // percent-encodes the JSON so it fits in one path segment of the intent URI.
        String json = new JSONObject().put("prog_title", title).put("airing_enddate", String.valueOf(end)).toString();
        ContentValues card = new ContentValues();
        card.put(TvContract.PreviewPrograms.COLUMN_CHANNEL_ID, channelId);
        card.put(TvContract.PreviewPrograms.COLUMN_INTERNAL_PROVIDER_ID, "PSVue");
        card.put(TvContract.PreviewPrograms.COLUMN_TITLE, title);
        card.put(TvContract.PreviewPrograms.COLUMN_INTENT_URI, "tvhomescreenchannels://com.syvelor.vue/playrecommendation/" + Uri.encode(json));
        app.getContentResolver().insert(TvContract.PreviewPrograms.CONTENT_URI, card);
    }

    @Test
    public void syncCreatesTheChannelThenClearsItsCards() throws Exception {
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        ShadowLooper.idleMainLooper();
        // The boot broadcast schedules the sync with a 10 ms minimum latency.
        assertEquals(10, scheduler.getPendingJob(0).getMinLatencyMillis());
        run(0);

        List<ContentValues> channels = tv.rows("channel");
        assertEquals(1, channels.size());
        ContentValues channel = channels.get(0);
        long id = channel.getAsLong(TvContract.Channels._ID);
        assertEquals("Vue", channel.getAsString(TvContract.Channels.COLUMN_DISPLAY_NAME));
        assertEquals(TvContract.Channels.TYPE_PREVIEW, channel.getAsString(TvContract.Channels.COLUMN_TYPE));
        assertEquals("tvhomescreenchannels://com.syvelor.vue/startapp", channel.getAsString(TvContract.Channels.COLUMN_APP_LINK_INTENT_URI));
        assertEquals("PSVue", channel.getAsString(TvContract.Channels.COLUMN_INTERNAL_PROVIDER_ID));
        try (InputStream logo = app.getContentResolver().openInputStream(TvContract.buildChannelLogoUri(id))) {
            // A PNG file's signature has "PNG" in bytes 1 to 3, after its first byte.
            assertEquals("PNG", new String(logo.readNBytes(4), 1, 3));
        }
        // One request to make the channel browsable, for the new channel's id.
        assertEquals(List.of(id), TvContractCompat.browsableRequests);
        // The channel id is kept in the DestoPrime preferences under vueChannel. The default 0
        // would show it was never stored.
        assertEquals(id, app.getSharedPreferences("DestoPrime", 0).getLong("vueChannel", 0));
        // the fetch is switched off, so no cards; the cleanup job is due in a day
        assertTrue(tv.rows("preview_program").isEmpty());
        // Job 0 is not pending once it has run, while cleanup job 1 is due one day later.
        assertNull(scheduler.getPendingJob(0));
        assertEquals(DAY, scheduler.getPendingJob(1).getMinLatencyMillis());

        // A second sync, with a card already on the channel, reuses the one channel row and still
        // leaves it with no cards.
        addCard(id, "24/7 News", System.currentTimeMillis() + DAY);
        SynchronizeRecommendationJobService.schedule(app);
        run(0);
        assertEquals(1, tv.rows("channel").size());
        assertTrue(tv.rows("preview_program").isEmpty());
    }

    @Test
    public void cleanupDeletesEndedCardsAndReschedulesForTheNextEnd() throws Exception {
        // run(1) needs cleanup job 1 to be pending, and the sync is what schedules it.
        SynchronizeRecommendationJobService.schedule(app);
        run(0);
        long now = System.currentTimeMillis();
        // One card ended 1 s ago; the other ends in 7200000 ms (2 h).
        addCard(1, "Who? Me", now - 1000);
        addCard(1, "24/7 News", now + 7200000L);
        run(1);

        List<ContentValues> cards = tv.rows("preview_program");
        assertEquals(1, cards.size());
        assertEquals("24/7 News", cards.get(0).getAsString(TvContract.PreviewPrograms.COLUMN_TITLE));
        long latency = scheduler.getPendingJob(1).getMinLatencyMillis();
        // The next cleanup is due when the remaining card ends. The latency is at most 7200000 ms
        // and more than 7100000, which allows up to 100 s between taking now and scheduling.
        assertTrue(latency > 7100000L && latency <= 7200000L);
    }

    @Test
    public void bootSchedulesTheSyncAndFetchRunsTheCardService() throws Exception {
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        ShadowLooper.idleMainLooper();
        assertEquals(SynchronizeRecommendationJobService.class.getName(), scheduler.getPendingJob(0).getService().getClassName());

        // The fetch broadcast sets an alarm whose PendingIntent starts RecommendationsService.
        app.sendBroadcast(new Intent("com.syvelor.vue.recommendation.ACTION_FETCH"));
        ShadowLooper.idleMainLooper();
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(app.getSystemService(AlarmManager.class)).getNextScheduledAlarm();
        Intent fetch = shadowOf(alarm.operation).getSavedIntent();
        assertEquals(RecommendationsService.class.getName(), fetch.getComponent().getClassName());
        // a fetch first clears the cards posted before; with the fetch switched off it posts none
        NotificationManager notifications = app.getSystemService(NotificationManager.class);
        // Notification 7 stands for a card posted earlier, which the fetch must cancel.
        notifications.notify(7, new Notification());
        Robolectric.buildService(RecommendationsService.class, fetch).create().startCommand(0, 1);
        // Polls for up to 10 s without idling the looper until no notifications remain.
        for (long end = System.currentTimeMillis() + 10000; shadowOf(notifications).size() > 0 && System.currentTimeMillis() < end; ) {
            Thread.sleep(5);
        }
        assertEquals(0, shadowOf(notifications).size());
    }

    @Test
    public void aLaterCleanupAlarmCarriesItsOwnCards() throws Exception {
        NotificationManager notifications = app.getSystemService(NotificationManager.class);
        // Notification ids 1 to 4 match the card ids in the cleanup intents below.
        for (int id = 1; id <= 4; id++) {
            notifications.notify(id, new Notification());
        }
        // each cleanup cancels its ended card and sets the alarm for the card still on
        long now = System.currentTimeMillis();
        // Card 1 has ended and card 2 ends in 12 h. Card 3 has ended and card 4 ends 1 s from now.
        // Each cleanup cancels its ended card and sets an alarm for the card still on.
        handle(cleanup("{\"cards\":[{\"id\":\"1\",\"airing_enddate\":\"" + (now - 1000) + "\"},{\"id\":\"2\",\"airing_enddate\":\"" + (now + DAY / 2) + "\"}]}"));
        long end = System.currentTimeMillis() + 1000;
        handle(cleanup("{\"cards\":[{\"id\":\"3\",\"airing_enddate\":\"" + (now - 1000) + "\"},{\"id\":\"4\",\"airing_enddate\":\"" + end + "\"}]}"));
        // Sleeps until 100 ms past card 4's end. Math.max keeps the sleep from being negative if
        // that time has already passed.
        Thread.sleep(Math.max(0, end + 100 - System.currentTimeMillis()));
        // Fires the alarm the shadow returns next. Notification 4 is cancelled only if that
        // alarm's intent carries card 4.
        handle(shadowOf(shadowOf(app.getSystemService(AlarmManager.class)).getNextScheduledAlarm().operation).getSavedIntent());

        assertNull(shadowOf(notifications).getNotification(4));
        // Card 2 is still 12 h from its end, so its notification stays.
        assertNotNull(shadowOf(notifications).getNotification(2));
    }

    private Intent cleanup(String cards) {
        // A cleanup is the delete action, with the cards as a JSON string extra.
        return new Intent(app, RecommendationsService.class).setAction("delete").putExtra("cards", cards);
    }

    /** Runs the card service with the intent, as the host does, until it stops itself. */
    private static void handle(Intent intent) throws Exception {
        // Waits up to 10 s for the service to stop itself. It does not assert, so a timeout simply
        // continues.
        Service service = Robolectric.buildService(RecommendationsService.class, intent).create().startCommand(0, 1).get();
        for (long end = System.currentTimeMillis() + 10000; !shadowOf(service).isStoppedBySelf() && System.currentTimeMillis() < end; ) {
            Thread.sleep(5);
        }
    }

    @Test
    public void cardClickOpensMainActivityWithTheCardsDeepLink() throws Exception {
        String json = new JSONObject().put("program_id", "1001").put("airing_id", "555").put("channel_name", "24/7 News")
                .put("prog_title", "Who? Me #3").put("action", "PDP").toString();
        Intent click = new Intent(Intent.ACTION_VIEW, Uri.parse("tvhomescreenchannels://com.syvelor.vue/playrecommendation/" + Uri.encode(json)))
                .setPackage(app.getPackageName());
        // The home-screen deep link, limited to this package, resolves to
        // RecommendationReceiverActivity.
        assertEquals(RecommendationReceiverActivity.class.getName(), app.getPackageManager().resolveActivity(click, 0).activityInfo.name);

        // The card JSON's action becomes the started intent's action, and its fields become string
        // extras.
        Intent started = shadowOf(Robolectric.buildActivity(RecommendationReceiverActivity.class, click).create().get()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("PDP", started.getAction());
        assertEquals("1001", started.getStringExtra("program_id"));
        assertEquals("555", started.getStringExtra("airing_id"));
        assertEquals("24/7 News", started.getStringExtra("channel_name"));
        assertEquals("Who? Me #3", started.getStringExtra("prog_title"));
    }
}
