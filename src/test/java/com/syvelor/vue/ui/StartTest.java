/*
 * Starts the whole app through App with different intents and inputs: deep links, play links,
 * remote and game pad keys, an Alexa broadcast, the environment switcher, a network change and a
 * long pause. Each test checks the outcome through the messages the page received, the web app's
 * URL, shared preferences or started intents. Tests that need servers start them. Teardown stops
 * the app before the servers.
 */
package com.syvelor.vue.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.ListView;

import com.nexstreaming.nexplayerengine.NexPlayer;
import com.syvelor.vue.atv.R;
import com.syvelor.vue.config.NetworkStatusProvider;
import com.syvelor.vue.crypto.AesDecryptor;
import com.syvelor.vue.nexplayer.app.ui.PlayerFragment;
import com.syvelor.vue.testing.App;
import com.syvelor.vue.testing.Services;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.lang.reflect.Field;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    private App app;
    /**
     * Set only by tests that store their servers in this field. It stays null otherwise, which is
     * why stop() checks it.
     */
    private Services services;

    /** The app stops before its servers, so no fetch of a running stream fails on a stopped server. */
    @After
    public void stop() throws Exception {
        app.stop();
        if (services != null) {
            services.stop();
        }
    }

    /**
     * The payload of the last message the page received with this path and message. A
     * NullPointerException fails the test if no such message was sent.
     */
    private JSONObject payload(String path, String message) throws Exception {
        return app.page.last(path, message).getJSONObject("payload");
    }

    @Test
    public void aDeepLinkOpensTheWebAppWithItsParameters() {
        app = App.start(new Intent("PDP").putExtra("program_id", "77").putExtra("airing_id", "901")
                .putExtra("channel_id", "42").putExtra("profile_id", "6"));
        // The intent's four extras become camel-cased query parameters on the web app's URL.
        assertEquals("https://app.vue.example/?airingId=901&programId=77&channelId=42&profileId=6", app.webAppUrl());
    }

    @Test
    public void aPlayLinkResolvesNativelyAndPlaysBehindThePage() throws Exception {
        // The servers are started before App.start so the play link resolves against them.
        services = Services.start();
        app = App.start(new Intent("Play").putExtra("channel_id", "43").putExtra("profile_id", "6"));
        // Reaches the NexPlayer engine inside the player fragment so the test can read which path
        // it opened.
        NexPlayer engine = ((PlayerFragment) app.activity.getSupportFragmentManager().findFragmentById(R.id.playerFragment)).getPlayer().getPlayer();
        // The engine's path is checked only after the web app has a URL.
        App.await(() -> app.webAppUrl() != null);
        assertEquals("https://video.cdn.example/live/43/master.m3u8", engine.openedPath);
        // The video plays behind the page: the page is told onPlay on the videoplayer path.
        App.await("the linked video playing", () -> app.page.last("videoplayer", "onPlay") != null);
        // The link's extras are carried into the web app's URL, with action=play appended.
        assertEquals("https://app.vue.example/?channelId=43&profileId=6&action=play", app.webAppUrl());

        // the page picks up the account the link was resolved with
        app.page.request("environment", 3, "accountInfo", null);
        JSONObject info = app.page.response(3).getJSONObject("payload");
        // The account the link was resolved with has two profiles. The request payload handed to
        // the page equals the token's session_id.
        assertEquals(2, info.getJSONObject("info").getJSONArray("profiles").length());
        assertEquals(info.getJSONObject("token").getString("session_id"), info.getString("reqPayload"));
    }

    @Test
    public void remoteAndGamePadKeysReachThePage() throws Exception {
        app = App.start();
        app.activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_X));
        // The game pad's X button reaches the page as key 3.
        assertEquals(3, payload("keys", "onKeyDown").getInt("key"));
        // a game pad's Y is the remote's menu key
        app.activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_Y));
        assertEquals(2, payload("keys", "onKeyDown").getInt("key"));
    }

    @Test
    public void anAlexaSeekDirectiveReachesThePage() throws Exception {
        app = App.start();
        Context context = RuntimeEnvironment.getApplication();
        // The directive comes in as a broadcast using the app's message action and category. The
        // JSON is carried in the "message" extra.
        context.sendBroadcast(new Intent(context.getString(R.string.adm_intent_msg_action))
                .addCategory(context.getString(R.string.adm_intent_msg_category))
                .putExtra("message", "{\"directive\":{\"header\":{\"namespace\":\"Alexa.SeekController\",\"name\":\"AdjustSeekPosition\","
                        + "\"messageId\":\"m1\",\"payloadVersion\":\"3\"},\"endpoint\":{},\"payload\":{\"deltaPositionMilliseconds\":-30000}}}")
                .putExtra("timestamp", "1"));
        ShadowLooper.idleMainLooper();
        // A delta of -30000 milliseconds arrives as seekBy with a delta of -30, which is the value
        // divided by 1000.
        assertEquals(-30, payload("command", "seekBy").getLong("delta"));
    }

    @Test
    public void theSwitcherKeepsATypedUrlEncryptedAndTheNextStartLoadsIt() throws Exception {
        // setup() runs the switcher through create, start and resume before the URL is typed.
        EnvironmentListActivity switcher = Robolectric.buildActivity(EnvironmentListActivity.class).setup().get();
        ((EditText) switcher.findViewById(R.id.appUrl)).setText("http://localhost/branch-7/");
        ListView list = switcher.findViewById(R.id.list);
        // Clicks list item 3, passing 3 as both the position and the id, while the typed URL is in
        // the field.
        list.performItemClick(list.getAdapter().getView(3, null, list), 3, 3);

        // The URL is stored under "PSVueDecodedAppUrl" in the "DestoPrime" preferences. It must
        // differ from the typed text, yet AesDecryptor.decrypt must return the typed text.
        String stored = RuntimeEnvironment.getApplication().getSharedPreferences("DestoPrime", 0).getString("PSVueDecodedAppUrl", null);
        assertNotEquals("http://localhost/branch-7/", stored);
        assertEquals("http://localhost/branch-7/", AesDecryptor.decrypt(stored));
        assertTrue(switcher.isFinishing());

        // A later start reads the stored URL back and loads it as the web app.
        app = App.start();
        assertEquals("http://localhost/branch-7/", app.webAppUrl());
    }

    @Test
    public void aNetworkChangeReachesThePage() throws Exception {
        // a new process: the network watcher starts with this app
        Field watcher = NetworkStatusProvider.class.getDeclaredField("sConnectionManager");
        // Clears the static field with reflection so the network watcher is created again when the
        // app starts, instead of reusing one left by an earlier test in this JVM.
        watcher.setAccessible(true);
        watcher.set(null, null);
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // WiFi is connected and the mobile network is not before the app starts, so WiFi is the
        // type the app starts with.
        network(cm, ConnectivityManager.TYPE_WIFI, true);
        network(cm, ConnectivityManager.TYPE_MOBILE, false);
        // These servers live in a local variable and are stopped in the finally block. The field
        // stays null, so teardown does not stop them a second time. The network change below
        // happens after they have stopped.
        Services services = Services.start();
        try {
            app = App.start();
            app.page.request("environment", 1, "deviceInfo", null);
        } finally {
            services.stop();
        }

        // from WiFi to the mobile network
        network(cm, ConnectivityManager.TYPE_WIFI, false);
        network(cm, ConnectivityManager.TYPE_MOBILE, true);
        // The connectivity broadcast makes the watcher read the networks again. Idling the main
        // looper delivers it and the resulting message to the page.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        ShadowLooper.idleMainLooper();

        JSONObject change = payload("environment", "onNetworkChanged");
        assertEquals("WiFi", change.getString("previousConnectionType"));
        assertEquals("Cellular", change.getString("newConnectionType"));
        // The mobile network was created with subtype 0, TelephonyManager.NETWORK_TYPE_UNKNOWN,
        // which the page sees as "unknown".
        assertEquals("unknown", change.getString("cellularType"));
    }

    /**
     * Installs a NetworkInfo of this type into the shadow ConnectivityManager. It is always marked
     * available, with subtype 0, and its detailed state and state follow the connected flag.
     */
    private static void network(ConnectivityManager cm, int type, boolean connected) {
        shadowOf(cm).setNetworkInfo(type, ShadowNetworkInfo.newInstance(connected ? NetworkInfo.DetailedState.CONNECTED
                : NetworkInfo.DetailedState.DISCONNECTED, type, 0, true, connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED));
    }

    @Test
    public void afterALongPauseTheMainScreenStartsAgain() {
        app = App.start();
        // Pauses and stops the activity, then advances the main looper 30 minutes of shadow time.
        // That is enough for the activity to finish itself.
        app.controller.pause().stop();
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMinutes(30));
        assertTrue(app.activity.isFinishing());

        // Coming back to the finished activity starts MainActivity as a new task that clears the
        // old one.
        app.controller.restart().resume();
        Intent restart = shadowOf(app.activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), restart.getComponent().getClassName());
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, restart.getFlags());
    }
}
