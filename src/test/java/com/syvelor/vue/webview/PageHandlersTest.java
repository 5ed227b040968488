/*
 * Exercises the page's paths other than "environment": debug, keys, nielsen, deepLink,
 * videoplayer, accessibility, location, previewplayer, commerce, analytics and kochava. Each test
 * sends messages or requests through WebPage to an App started for it. The results are checked
 * either in what the page received back or in the object the path reaches: the Nielsen, Firebase
 * and Kochava SDK classes, the text-to-speech engine, the location manager, a VideoView, or
 * started intents. Tests that play video start servers and stop them in a finally block.
 */
package com.syvelor.vue.webview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accessibilityservice.AccessibilityServiceInfo;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.SystemClock;
import android.speech.tts.TextToSpeech;
import android.util.Pair;
import android.view.KeyEvent;
import android.view.View;
import android.view.accessibility.AccessibilityManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.VideoView;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.kochava.base.Tracker;
import com.nielsen.app.sdk.AppSdk;
import com.syvelor.vue.testing.App;
import com.syvelor.vue.testing.Services;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.shadows.ShadowWebView;

import java.time.Duration;
import java.util.Collections;

/** The page's paths besides "environment", each reaching what the app joined to it. */
@RunWith(RobolectricTestRunner.class)
public class PageHandlersTest {
    private App app;

    @After
    public void stop() {
        app.stop();
    }

    private static JSONObject payload(JSONObject message) throws Exception {
        return message.getJSONObject("payload");
    }

    private void key(int code) {
        app.activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
    }

    /**
     * Counts the back presses the page received: messages whose JSON text contains onKeyDown
     * directly followed by key 1. Comparing the count before and after a step shows whether that
     * key reached the page.
     */
    private long backKeys() {
        return app.page.received().stream().filter(m -> m.toString().contains("\"onKeyDown\",\"key\":1")).count();
    }

    @Test
    public void timingInfoAnswersOnceThePageHasLoaded() throws Exception {
        app = App.start();
        // the WebView's engine reports the page load to the app's client
        WebView web = app.webApp().getWebView();
        // The app's WebViewClient is taken from the shadow and told that the web app's URL started
        // and then finished loading.
        WebViewClient client = ((ShadowWebView) Shadow.extract(web)).getWebViewClient();
        client.onPageStarted(web, app.webAppUrl(), null);
        client.onPageFinished(web, app.webAppUrl());
        app.page.request("debug", 1, "timingInfo", null);
        JSONObject timing = payload(app.page.response(1));
        assertTrue(timing.getDouble("appLoad") >= 0);
        // Both times are reported only once they are at least zero. The request is made after the
        // page has finished loading.
        assertTrue(timing.getDouble("webAppPageLoad") >= 0);
    }

    @Test
    public void remapOffStopsButtonBFromActingAsBack() {
        app = App.start();
        // With remapping on, which is how the app starts, button B reaches the page as back.
        key(KeyEvent.KEYCODE_BUTTON_B);
        assertEquals(1, backKeys());
        app.page.message("keys", "remap", "\"enabled\":false");
        key(KeyEvent.KEYCODE_BUTTON_B);
        // After "remap" with enabled false, a second B press leaves the count at 1.
        assertEquals(1, backKeys());
    }

    @Test
    public void nielsenOptOutGoesThroughTheSdk() throws Exception {
        app = App.start();
        app.page.request("nielsen", 2, "getOptOutUrlString", null);
        assertTrue(payload(app.page.response(2)).getString("url").startsWith("nielsen://optout/"));
        app.page.message("nielsen", "setOptOutStatus", "\"value\":\"nielsenappsdk://1\"");
        assertEquals("userOptOut true", AppSdk.log.get(AppSdk.log.size() - 1));
        app.page.request("nielsen", 3, "getOptOutStatus", null);
        assertTrue(payload(app.page.response(3)).getBoolean("status"));
    }

    @Test
    public void notifyInteractiveHandsTheKeysBackToThePage() throws Exception {
        Services services = Services.start();
        try {
            // A play link needs the servers to resolve, so they are started before the app.
            app = App.start(new Intent("Play").putExtra("channel_id", "43").putExtra("profile_id", "6"));
            App.await(() -> app.webAppUrl() != null);
            // while the linked video starts, keys stay with the app
            key(KeyEvent.KEYCODE_BACK);
            assertEquals(0, backKeys());
            app.page.message("deepLink", "notifyInteractive", null);
            key(KeyEvent.KEYCODE_BACK);
            // After notifyInteractive, the same key reaches the page as back.
            assertEquals(1, backKeys());
            App.await("the linked video playing", () -> app.page.last("videoplayer", "onPlay") != null);
        } finally {
            services.stop();
        }
    }

    @Test
    public void aPlayWhoseTelemetryHasNoNumericAiringOrDurationStillPlays() throws Exception {
        Services services = Services.start();
        try {
            app = App.start();
            // The telemetry's airingID is "A3", not a number, and there is no duration. Playback
            // must still reach onPlay.
            app.page.message("videoplayer", "playUrl", "\"url\":\"https://video.cdn.example/vod.m3u8\",\"videoType\":\"VOD\""
                    + ",\"telemetryData\":{\"airingID\":\"A3\",\"channelName\":\"News\"}");
            App.await("the video playing", () -> app.page.last("videoplayer", "onPlay") != null);
        } finally {
            services.stop();
        }
    }

    @Test
    public void speechReachesTheEngineAndThePageLearnsTheState() throws Exception {
        app = App.start();
        // Enabling the accessibility manager with one spoken-feedback service makes a screen
        // reader count as on.
        AccessibilityServiceInfo reader = new AccessibilityServiceInfo();
        reader.feedbackType = AccessibilityServiceInfo.FEEDBACK_SPOKEN;
        shadowOf(app.activity.getSystemService(AccessibilityManager.class)).setEnabled(true);
        shadowOf(app.activity.getSystemService(AccessibilityManager.class)).setEnabledAccessibilityServiceList(Collections.singletonList(reader));

        app.page.message("accessibility", "speak", "\"text\":\"Now playing\",\"displayText\":\"Now playing\"");
        TextToSpeech engine = ShadowTextToSpeech.getLastTextToSpeechInstance();
        assertEquals("Now playing", shadowOf(engine).getLastSpokenText());
        // The state change is pushed to the page, and the same state is also returned when asked
        // for.
        assertTrue(payload(app.page.last("accessibility", "onStateChange")).getJSONObject("state").getBoolean("spoken"));
        app.page.request("accessibility", 3, "state", null);
        assertTrue(payload(app.page.response(3)).getJSONObject("state").getBoolean("spoken"));
    }

    @Test
    public void speechAskedForBeforeAReaderIsOnDoesNotHoldUpLaterSpeech() {
        app = App.start();
        // no accessibility service is on: nothing can speak or show the page's line
        app.page.message("accessibility", "speak", "\"text\":\"Welcome\",\"important\":true");
        AccessibilityServiceInfo reader = new AccessibilityServiceInfo();
        reader.feedbackType = AccessibilityServiceInfo.FEEDBACK_SPOKEN;
        shadowOf(app.activity.getSystemService(AccessibilityManager.class)).setEnabled(true);
        shadowOf(app.activity.getSystemService(AccessibilityManager.class)).setEnabledAccessibilityServiceList(Collections.singletonList(reader));

        app.page.message("accessibility", "speak", "\"text\":\"Now playing\"");
        assertEquals("Now playing", shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getLastSpokenText());
    }

    @Test
    public void accessibilitySettingsOpenTheSystemScreen() {
        app = App.start();
        app.page.request("accessibility", 4, "settings", null);
        // No response is checked. The request only has to start an activity from the TV settings
        // package.
        assertEquals("com.android.tv.settings", shadowOf(app.activity).getNextStartedActivity().getComponent().getPackageName());
    }

    @Test
    public void locationIsAnsweredWithTheDevicesFixAndFollowed() throws Exception {
        // The permission is granted before the app starts.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        app = App.start();
        LocationManager manager = app.activity.getSystemService(LocationManager.class);
        shadowOf(manager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        app.page.request("location", 5, "location", null);
        // Until the provider has a fix, request 5 goes unanswered.
        assertNull(app.page.response(5));

        Location fix = new Location(LocationManager.NETWORK_PROVIDER);
        fix.setLatitude(40.75);
        fix.setLongitude(-73.99);
        fix.setAccuracy(30);
        // The first simulated fix answers the pending request 5 with its latitude, longitude and
        // accuracy.
        shadowOf(manager).simulateLocation(fix);
        JSONObject answer = payload(app.page.response(5));
        assertEquals(40.75, answer.getDouble("latitude"), 1e-4);
        assertEquals(-73.99, answer.getDouble("longitude"), 1e-4);
        assertEquals(30, answer.getInt("accuracy"));

        // later fixes reach the page unasked
        ShadowSystemClock.advanceBy(Duration.ofMinutes(1));
        fix.setLatitude(41.0);
        // The second fix gets a newer elapsed-realtime stamp, taken after the clock has moved on
        // one minute.
        fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(manager).simulateLocation(fix);
        // The newest thing the page received must be a MESSAGE, not another response to request 5.
        JSONObject update = app.page.received().get(app.page.received().size() - 1);
        assertEquals("MESSAGE", update.getString("type"));
        assertEquals(41.0, payload(update).getDouble("latitude"), 1e-4);
    }

    @Test
    public void locationWithTheProviderOffIsAnsweredEmpty() throws Exception {
        app = App.start();
        shadowOf(app.activity.getSystemService(LocationManager.class)).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        app.page.request("location", 6, "location", null);
        // With the provider off, the response's payload has no members at all, not even "message".
        assertEquals(0, payload(app.page.response(6)).length());
    }

    @Test
    public void previewPlaysInThePagesRectangle() {
        app = App.start();
        app.page.message("previewplayer", "playUrl", "\"url\":\"https://video.cdn.example/live/43/master.m3u8\",\"left\":100,\"top\":50,\"width\":320,\"height\":180,\"audio\":false");
        // The preview VideoView is the first child of the web-app fragment's FrameLayout.
        VideoView preview = (VideoView) ((FrameLayout) app.webApp().getView()).getChildAt(0);
        ShadowVideoView video = Shadow.extract(preview);
        assertEquals("https://video.cdn.example/live/43/master.m3u8", video.getVideoURIString());
        assertEquals(ShadowVideoView.START, video.getCurrentVideoState());
        // The rectangle from the payload becomes the view's layout parameters: left=100 becomes
        // leftMargin and width=320 becomes width.
        FrameLayout.LayoutParams area = (FrameLayout.LayoutParams) preview.getLayoutParams();
        assertEquals(100, area.leftMargin);
        assertEquals(320, area.width);

        app.page.message("previewplayer", "pause", null);
        assertEquals(ShadowVideoView.PAUSE, video.getCurrentVideoState());
        // deactivate hides the view and activate shows it again. Neither changes the playback
        // state.
        app.page.message("previewplayer", "deactivate", null);
        assertEquals(View.GONE, preview.getVisibility());
        app.page.message("previewplayer", "activate", null);
        assertEquals(View.VISIBLE, preview.getVisibility());
        app.page.message("previewplayer", "stop", null);
        assertEquals(ShadowVideoView.STOP, video.getCurrentVideoState());
    }

    @Test
    public void theStoreAnswersUnpaid() throws Exception {
        app = App.start();
        app.page.request("commerce", 8, "getUpsellInfo", null);
        JSONObject upsell = payload(app.page.response(8));
        assertEquals("getUpsellInfo", upsell.getString("message"));
        // There are no packages to sell.
        assertEquals(0, upsell.getJSONObject("data").getJSONArray("packages").length());
        // and there is no billing agreement
        app.page.request("commerce", 9, "getBillingAgreement", null);
        JSONObject answer = payload(app.page.response(9));
        assertEquals("getBillingAgreement", answer.getString("message"));
        // The billing agreement comes back as an error named "NP".
        assertEquals("NP", answer.getJSONObject("error").getString("name"));
    }

    @Test
    public void aClickIsLoggedToFirebase() {
        app = App.start();
        app.page.message("analytics", "click", "\"target\":\"firebase\",\"contentId\":\"p77\",\"contentName\":\"Evening News\""
                + ",\"contentType\":\"program\",\"location\":\"guide\",\"source\":\"row\"");
        // A click with target "firebase" is logged as SELECT_CONTENT. contentId becomes ITEM_ID
        // and location becomes LOCATION.
        Pair<String, Bundle> event = last(FirebaseAnalytics.getInstance(app.activity).events);
        assertEquals(FirebaseAnalytics.Event.SELECT_CONTENT, event.first);
        assertEquals("p77", event.second.getString(FirebaseAnalytics.Param.ITEM_ID));
        assertEquals("guide", event.second.getString(FirebaseAnalytics.Param.LOCATION));
    }

    @Test
    public void aKochavaEventReachesTheTracker() throws Exception {
        app = App.start();
        // Sent raw because "eventName" sits at the top level next to "payload", which envelope()
        // cannot build. The tracker records each event as an array: the name first, then the
        // payload's JSON text.
        app.page.send("{\"type\":\"MESSAGE\",\"path\":\"kochava\",\"eventName\":\"Subscribe\",\"payload\":{\"plan\":\"core\"}}");
        String[] event = last(Tracker.events);
        assertEquals("Subscribe", event[0]);
        assertEquals("core", new JSONObject(event[1]).getString("plan"));
    }

    /**
     * Fails the assertion on an empty list, rather than throwing an index error.
     */
    private static <T> T last(java.util.List<T> list) {
        assertFalse(list.isEmpty());
        return list.get(list.size() - 1);
    }
}
