/*
 * Drives the page's "environment" path with messages and requests sent through WebPage to an App
 * started in each test. The results are checked in the responses, shared preferences,
 * SettingsManager, started intents, dialogs, orientation and system UI flags, and the web app's
 * loading view. Only the deviceInfo test starts servers, and it stops them in its own finally
 * block.
 */
package com.syvelor.vue.webview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.view.View;

import com.syvelor.vue.atv.R;
import com.syvelor.vue.config.SettingsManager;
import com.syvelor.vue.testing.App;
import com.syvelor.vue.testing.Services;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** The page's "environment" path: what it asks of the app, hands it to keep, and tells it to do. */
@RunWith(RobolectricTestRunner.class)
public class EnvironmentTest {
    private App app;

    @After
    public void stop() {
        app.stop();
    }

    /**
     * Sends a request with this id and returns the payload of the response carrying the same id.
     * If there is no such response, a NullPointerException fails the test.
     */
    private JSONObject answer(int id, String message) throws Exception {
        app.page.request("environment", id, message, null);
        return app.page.response(id).getJSONObject("payload");
    }

    @Test
    public void deviceInfoCarriesTheTokenThePageKept() throws Exception {
        Services services = Services.start();
        try {
            app = App.start();
            // The token the page hands over comes back in deviceInfo as "rt". "clientId" matches
            // the client id the servers register for sign-in.
            app.page.message("environment", "setToken", "\"value\":\"refresh-1\"");
            JSONObject info = answer(1, "deviceInfo");
            assertEquals("deviceInfo", info.getString("message"));
            assertEquals("refresh-1", info.getString("rt"));
            assertEquals("tv-client", info.getString("clientId"));
            assertEquals("6.6.1", info.getString("apkVersion"));
        } finally {
            services.stop();
        }
    }

    @Test
    public void localStorageThePageKeptComesBackUnderItsRequest() throws Exception {
        app = App.start();
        // Every payload field except "message" is kept. getLocalStorage returns the kept fields
        // beside its own message.
        app.page.message("environment", "setLocalStorage", "\"lastChannel\":\"42\"");
        JSONObject stored = answer(2, "getLocalStorage");
        assertEquals("getLocalStorage", stored.getString("message"));
        assertEquals("42", stored.getString("lastChannel"));

        // a change of letter case alone is kept too
        app.page.message("environment", "setLocalStorage", "\"lastChannel\":\"42\",\"name\":\"Sam\"");
        app.page.message("environment", "setLocalStorage", "\"lastChannel\":\"42\",\"name\":\"SAM\"");
        assertEquals("SAM", answer(3, "getLocalStorage").getString("name"));
    }

    @Test
    public void stateThePageHandsOverIsKept() {
        app = App.start();
        app.page.message("environment", "reqPayload", "\"value\":\"rpl-1\"");
        // The escaped literal sends {"value":"[\"7\", \"9\"]"}. That is kept under "chmap" as the
        // text [7, 9], without the inner quotes.
        app.page.message("environment", "channelList", "\"value\":\"[\\\"7\\\", \\\"9\\\"]\"");
        app.page.message("environment", "setFeatures", "\"recommendation\":false,\"assistant\":true");
        app.page.message("environment", "setProfile", "\"profileId\":\"3\",\"isAutoProfile\":true");
        app.page.message("environment", "isFailover", "\"value\":true");

        SharedPreferences prefs = app.activity.getSharedPreferences("DestoPrime", Context.MODE_PRIVATE);
        assertEquals("rpl-1", prefs.getString("rpl", null));
        assertEquals("[7, 9]", prefs.getString("chmap", null));
        // The default passed is true, so reading false proves that setFeatures stored the flag.
        assertFalse(prefs.getBoolean("recommendation", true));
        assertEquals("3", prefs.getString("profileid", null));
        // Failover is read from SettingsManager, not from the preferences.
        assertTrue(SettingsManager.isWebAppInFailover());
    }

    @Test
    public void commandsOpenTheirScreens() {
        app = App.start();
        app.page.message("environment", "openURL", "\"url\":\"https://help.example/tv\"");
        // Each command starts an activity. getNextStartedActivity takes them off the shadow's
        // queue one at a time, in order.
        assertEquals("https://help.example/tv", shadowOf(app.activity).getNextStartedActivity().getDataString());

        app.page.message("environment", "upgradeApp", null);
        assertEquals("market://details?id=com.syvelor.vue.atv", shadowOf(app.activity).getNextStartedActivity().getDataString());

        app.page.message("environment", "sendFeedback", "\"version\":\"web 2.1\",\"origin\":\"menu\"");
        // The started intent carries the mail intent under EXTRA_INTENT. Its body must include the
        // version the page gave.
        Intent mail = shadowOf(app.activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("mailto", mail.getData().getScheme());
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("web 2.1"));

        app.page.message("environment", "networkError", null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals(app.activity.getString(R.string.bad_network_error_text), shadowOf(dialog).getMessage().toString());
    }

    @Test
    public void aLinkNoAppCanOpenLeavesTheAppRunning() {
        app = App.start();
        // With checkActivities(true), Robolectric throws ActivityNotFoundException for an intent
        // no activity resolves. openURL must survive that without finishing the activity.
        shadowOf(app.activity.getApplication()).checkActivities(true);
        app.page.message("environment", "openURL", "\"url\":\"https://help.example/tv\"");
        assertFalse(app.activity.isFinishing());
    }

    @Test
    public void theScreenFollowsThePage() throws Exception {
        app = App.start();
        app.page.message("environment", "setOrientation", "\"value\":\"portrait\"");
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, app.activity.getRequestedOrientation());

        View decor = app.activity.getWindow().getDecorView();
        app.page.message("environment", "forceImmersive", "\"value\":\"true\",\"overlay\":\"true\"");
        // Masks three flags. Hiding navigation and sticky immersive must be set, and plain
        // immersive must be clear.
        assertEquals(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY,
                decor.getSystemUiVisibility() & (View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_IMMERSIVE));
        app.page.message("environment", "forceImmersive", "\"value\":\"false\"");
        // Turning immersive off must clear hiding navigation.
        assertEquals(0, decor.getSystemUiVisibility() & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);

        View loading = app.webApp().getView().findViewById(R.id.loadingView);
        app.page.message("environment", "isBusy", "\"value\":true");
        assertEquals(View.VISIBLE, loading.getVisibility());
        app.page.message("environment", "isBusy", "\"value\":false");
        assertEquals(View.GONE, loading.getVisibility());

        // Counts onConfigurationChanged messages before and after. getConfiguration must push
        // exactly one more, and that message must carry a fontScale.
        long sent = configurations();
        app.page.message("environment", "getConfiguration", null);
        assertEquals(sent + 1, configurations());
        assertNotNull(app.page.last("environment", "onConfigurationChanged").getJSONObject("payload").getJSONObject("configuration").get("fontScale"));
    }

    /**
     * Counts by searching each message's JSON text, so any message that contains this quoted
     * string is counted.
     */
    private long configurations() {
        return app.page.received().stream().filter(m -> m.toString().contains("\"onConfigurationChanged\"")).count();
    }
}
