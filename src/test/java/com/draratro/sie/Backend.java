package com.draratro.sie;

import com.draratro.sie.http.Http;
import com.draratro.sie.http.request.RequestBuilder;
import com.draratro.sie.net.response.ApiResult;
import com.draratro.sie.nightraven.data.environment.NpEnvironment;

import com.syvelor.vue.testing.App;

import org.robolectric.RuntimeEnvironment;

import java.io.File;

import standin.ApiStandIn;

/**
 * Starts the API stand-in and points the JVM at it: HTTPS through its proxy port, trusting its
 * certificate. Start it inside a test (not in @BeforeClass), once Robolectric has set up its TLS provider.
 */
public final class Backend {
    private Backend() {
    }

    public static ApiStandIn start() throws Exception {
        ApiStandIn api = new ApiStandIn(new File("stubs/standin/api-standin.json"), new NpEnvironment(), new File("target"));
        System.setProperty("javax.net.ssl.trustStore", api.keyStore.getPath());
        System.setProperty("javax.net.ssl.trustStorePassword", ApiStandIn.PASSWORD);
        System.setProperty("https.proxyHost", "127.0.0.1");
        System.setProperty("https.proxyPort", "" + api.proxyPort());
        Http.init(RuntimeEnvironment.getApplication(), 1048576, 1);
        return api;
    }

    public static void stop(ApiStandIn api) throws Exception {
        System.clearProperty("https.proxyHost");
        System.clearProperty("https.proxyPort");
        api.stop();
    }


    /** What a request answered: its result, and whether it came to onSuccess. */
    public static final class Outcome<T, E> {
        public boolean ok;
        public ApiResult<T, E> result;
        volatile boolean done;
    }

    public static <T, E> Outcome<T, E> run(RequestBuilder<T, E> request) throws InterruptedException {
        Outcome<T, E> outcome = new Outcome<>();
        request.onSuccess(r -> { outcome.ok = true; outcome.result = r; outcome.done = true; })
                .onError(r -> { outcome.result = r; outcome.done = true; })
                .execute();
        App.await(() -> outcome.done);
        return outcome;
    }
}
