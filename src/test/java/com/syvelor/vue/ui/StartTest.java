package com.syvelor.vue.ui;

import static org.junit.Assert.assertEquals;

import android.content.Intent;

import com.draratro.sie.Backend;
import com.nexstreaming.nexplayerengine.NexPlayer;
import com.syvelor.vue.atv.R;
import com.syvelor.vue.nexplayer.app.ui.PlayerFragment;
import com.syvelor.vue.testing.App;
import com.syvelor.vue.testing.Services;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void aDeepLinkOpensTheWebAppWithItsParameters() {
        App app = App.start(new Intent("PDP").putExtra("program_id", "77").putExtra("airing_id", "901")
                .putExtra("channel_id", "42").putExtra("profile_id", "6"));
        assertEquals("https://app.vue.example/?airingId=901&programId=77&channelId=42&profileId=6", app.webAppUrl());
    }

    @Test
    public void aPlayLinkResolvesNativelyAndPlaysBehindThePage() throws Exception {
        Services services = Services.start();
        try {
            App app = App.start(new Intent("Play").putExtra("channel_id", "43").putExtra("profile_id", "6"));
            NexPlayer engine = ((PlayerFragment) app.activity.getSupportFragmentManager().findFragmentById(R.id.playerFragment)).getPlayer().getPlayer();
            Backend.await(() -> app.webAppUrl() != null);
            assertEquals("https://video.cdn.example/live/43/master.m3u8", engine.openedPath);
            assertEquals("https://app.vue.example/?channelId=43&profileId=6&action=play", app.webAppUrl());

            app.page.request("environment", 3, "accountInfo", null);
            // the page picks up the account the link was resolved with
            JSONObject info = app.page.response(3).getJSONObject("payload");
            assertEquals(2, info.getJSONObject("info").getJSONArray("profiles").length());
            assertEquals(info.getJSONObject("token").getString("session_id"), info.getString("reqPayload"));
        } finally {
            services.stop();
        }
    }
}
