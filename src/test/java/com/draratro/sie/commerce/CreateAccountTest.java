/*
 * Plays the page asking the "commerce" bridge for createAccount, then acts as the browser for the
 * CommerceActivity that request starts. The test fetches the screen's URL and hands the redirect
 * to the screen's WebView client. It then expects an error answer to request 7, the commerce
 * session no longer interactive, and the screen finishing.
 */
package com.draratro.sie.commerce;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;

import com.draratro.sie.commerce.ui.CommerceActivity;
import com.syvelor.vue.atv.R;
import com.syvelor.vue.testing.App;
import com.syvelor.vue.testing.Services;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.net.HttpURLConnection;
import java.net.URL;

import standin.StoreStandIn;

@RunWith(RobolectricTestRunner.class)
public class CreateAccountTest {
    private Services services;
    private App app;

    /**
     * Stops the app and then the services, the reverse of the order they were started in.
     */
    @After
    public void stop() throws Exception {
        app.stop();
        services.stop();
    }

    @Test
    public void storeAnswersThePageUnpaid() throws Exception {
        services = Services.start();
        app = App.start();
        // Request id 7 is the id read back with app.page.response(7). The fields are passed as
        // bare JSON members.
        app.page.request("commerce", 7, "createAccount", "\"environment\":\"production\",\"zipCode\":\"10001\"");
        Intent started = shadowOf(app.activity).getNextStartedActivity();
        assertEquals(CommerceActivity.class.getName(), started.getComponent().getClassName());
        // The commerce session is interactive while its screen is open, and the end of the test
        // checks that it is cleared.
        assertTrue(CommerceSession.instance().isInteractive);

        // the store page, as the screen's browser would load it
        CommerceActivity screen = Robolectric.buildActivity(CommerceActivity.class, started).create().get();
        WebView web = screen.findViewById(R.id.webView);
        // shadowOf(web).getLastLoadedUrl() gives the URL the screen handed to its WebView; the
        // test fetches it over HTTP itself.
        HttpURLConnection visit = (HttpURLConnection) new URL(shadowOf(web).getLastLoadedUrl()).openConnection();
        // Redirects are not followed, so the 302 and its Location can be read and passed to the
        // client by hand.
        visit.setInstanceFollowRedirects(false);
        assertEquals(302, visit.getResponseCode());
        String location = visit.getHeaderField("Location");
        // The redirect carries no code parameter. That is the case the test expects to be answered
        // as an error.
        assertNull(Uri.parse(location).getQueryParameter("code"));
        // The client returns true, so it takes the redirect itself. That step answers the page and
        // finishes the screen, which the asserts below check.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, location));

        // The error has the name "NP", and its code and message are StoreStandIn's constants.
        JSONObject error = app.page.response(7).getJSONObject("payload").getJSONObject("error");
        assertEquals("NP", error.getString("name"));
        assertEquals(StoreStandIn.ERROR_CODE, error.getString("code"));
        assertEquals(StoreStandIn.ERROR_DESCRIPTION, error.getString("message"));
        assertTrue(screen.isFinishing());
        assertFalse(CommerceSession.instance().isInteractive);
    }
}
