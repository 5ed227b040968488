package com.syvelor.vue.testing;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.tv.TvContract;

import com.syvelor.vue.screenState.ScreenService;
import com.syvelor.vue.ui.LaunchActivity;
import com.syvelor.vue.ui.MainActivity;
import com.syvelor.vue.ui.WebAppFragment;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowLooper;

import java.io.IOException;
import java.net.ServerSocket;
import java.util.function.BooleanSupplier;

import standin.HostTvProvider;

/**
 * The app started as the launcher starts it: LaunchActivity with the launcher's (or a deep link's)
 * intent, then the MainActivity it hands on to, with the page loaded in the app's WebView.
 */
public final class App {
    public final ActivityController<MainActivity> controller;
    public final MainActivity activity;
    public final WebPage page;
    /** The started ScreenService, which nothing stops. */
    private static ServiceController<ScreenService> screenService;

    private App(ActivityController<MainActivity> controller) {
        this.controller = controller;
        this.activity = controller.get();
        this.page = WebPage.in(webApp().getWebView());
    }

    public static App start() {
        return start(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
    }

    public static App start(Intent launch) {
        closeTheInternet();
        tvProvider();
        LaunchActivity launcher = Robolectric.buildActivity(LaunchActivity.class, launch).setup().get();
        // the system runs the service the launcher started: one instance while it lives, so a
        // relaunch only hands it the new start
        Intent service = shadowOf(launcher).getNextStartedService();
        if (service != null) {
            if (screenService == null || screenService.get().getApplication() != RuntimeEnvironment.getApplication()) {
                screenService = Robolectric.buildService(ScreenService.class, service).create();
            }
            screenService.startCommand(0, 1);
        }
        Intent main = shadowOf(launcher).getNextStartedActivity();
        if (main == null) {
            throw new AssertionError("the launcher started nothing");
        }
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, main).setup();
        ShadowLooper.idleMainLooper();
        return new App(controller);
    }

    /** The TV system's provider (android.media.tv), registered once as the host has it. */
    public static HostTvProvider tvProvider() {
        return ShadowContentResolver.getProvider(TvContract.Channels.CONTENT_URI) instanceof HostTvProvider tv ? tv
                : Robolectric.setupContentProvider(HostTvProvider.class, TvContract.AUTHORITY);
    }

    /**
     * Outside HTTP hosts the app calls at its start (FreeWheel's sync) are not reached from a test:
     * unless Services points HTTP at the ad servers' stand-in, plain HTTP goes to a closed local port.
     */
    private static void closeTheInternet() {
        if (System.getProperty("http.proxyHost") == null) {
            try (ServerSocket socket = new ServerSocket(0)) {
                System.setProperty("http.proxyPort", String.valueOf(socket.getLocalPort()));
            } catch (IOException e) {
                throw new AssertionError(e);
            }
            System.setProperty("http.proxyHost", "127.0.0.1");
        }
    }

    /** Runs the main looper until the condition holds, for at most 10 s. */
    public static void await(String what, BooleanSupplier condition) {
        for (long end = System.currentTimeMillis() + 10000; !condition.getAsBoolean(); ) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            ShadowLooper.idleMainLooper();
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    public static void await(BooleanSupplier condition) {
        await("the condition", condition);
    }

    /** Leaves the app as the system ends it, so the app's singletons are torn down for the next test. */
    public void stop() {
        controller.pause().stop().destroy();
        ShadowLooper.idleMainLooper();
    }

    public WebAppFragment webApp() {
        return (WebAppFragment) activity.getSupportFragmentManager().findFragmentByTag("webviewFragment");
    }

    /** The first page URL (not a javascript: one) loaded into the WebView, or null. */
    public String webAppUrl() {
        for (String url : page.urls) {
            if (!url.startsWith("javascript:")) {
                return url;
            }
        }
        return null;
    }
}
