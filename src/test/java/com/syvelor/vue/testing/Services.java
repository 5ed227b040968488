package com.syvelor.vue.testing;

import android.content.Context;
import android.util.Base64;
import android.webkit.CookieManager;

import com.draratro.sie.Backend;
import com.syvelor.vue.atv.R;
import com.syvelor.vue.auth.AuthEnvironment;
import com.syvelor.vue.auth.EnvironmentRegistry;
import com.syvelor.vue.stub.signin.SignInServer;

import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import standin.AdStandIn;
import standin.ApiStandIn;
import standin.CastReceiverStandIn;
import standin.StoreStandIn;

/**
 * The app's servers stood in on this machine: the API (its host names reached through the JVM's
 * proxy setting) and sign-in, which the "production" environment is pointed at through its fields,
 * with a user who signed in on this device before; and the ad servers (FreeWheel's, the DAI
 * stream server), reached through the JVM's HTTP proxy setting; the store's create-account page,
 * which the "production:commerce" environment is pointed at; and a TV on the network that runs
 * the app's cast receiver. Start inside a test or @Before.
 */
public final class Services {
    public final ApiStandIn api;
    public final SignInServer signIn;
    public AdStandIn ads;
    public final StoreStandIn store = new StoreStandIn();
    /** A TV on the network running the app's cast receiver app. */
    public final CastReceiverStandIn tv = new CastReceiverStandIn();

    private Services(ApiStandIn api, SignInServer signIn) throws Exception {
        this.api = api;
        this.signIn = signIn;
    }

    public static Services start() throws Exception {
        Services services = new Services(Backend.start(), new SignInServer("tv-client", "tv-secret"));
        EnvironmentRegistry environments = new EnvironmentRegistry(RuntimeEnvironment.getApplication());
        AuthEnvironment env = environments.getEnvironment("production");
        env.baseUri = services.signIn.base();
        env.npEnvironment = services.signIn.base();
        env.redirectUri = services.signIn.redirectUri();
        env.credentials = Base64.encodeToString("tv-client:tv-secret".getBytes(), Base64.NO_WRAP);
        AuthEnvironment commerce = environments.getEnvironment("production:commerce");
        commerce.commerceUri = "http://" + services.store.authority() + "/";
        commerce.redirectUri = services.signIn.redirectUri();
        commerce.credentials = Base64.encodeToString("commerce-client:commerce-secret".getBytes(), Base64.NO_WRAP);
        // the browser keeps the sign-in session's cookie
        HttpURLConnection page = (HttpURLConnection) new URL(services.signIn.base() + "/2.0/oauth/authorize?response_type=code&client_id=tv-client&redirect_uri="
                + URLEncoder.encode(services.signIn.redirectUri(), "UTF-8")).openConnection();
        page.setInstanceFollowRedirects(false);
        CookieManager.getInstance().setCookie(services.signIn.base(), page.getHeaderField("Set-Cookie"));
        services.ads = new AdStandIn(new File("stubs/standin/ad-standin.json"));
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(services.ads.proxyPort()));
        Context app = RuntimeEnvironment.getApplication();
        services.tv.start(app, app.getString(R.string.cast_app_id_release), app.getString(R.string.cast_namespace_protocol));
        return services;
    }

    public void stop() throws Exception {
        signIn.stop();
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        ads.stop();
        store.stop();
        tv.stop();
        Backend.stop(api);
    }
}
