package com.syvelor.vue;

import com.syvelor.vue.testing.App;
import com.syvelor.vue.testing.Services;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app from its launcher under Robolectric, with the API and sign-in stand-ins running,
 * plays the page's first requests and prints what the WebView was given:
 * mvn -B -ntp test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        Services services = Services.start();
        App app = App.start();
        try {
            System.out.println("web app: " + app.webAppUrl());
            app.page.request("environment", 1, "deviceInfo", null);
            app.page.request("environment", 2, "getLocalStorage", null);
            app.page.request("auth", 3, "token", "\"account\":\"production\"");
            for (String url : app.page.urls) {
                System.out.println("page <- " + url);
            }
        } finally {
            app.stop();
            services.stop();
        }
    }
}
