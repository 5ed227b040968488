// Stand-in for the Nielsen App SDK (com.nielsen.app.sdk): measures nothing and sends nothing.
package com.nielsen.app.sdk;

import android.content.Context;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;

/** Valid when the config names an app id; keeps a log of the calls the app made, for tests. */
public class AppSdk {
    public static final List<String> log = new CopyOnWriteArrayList<>();
    private final JSONObject config;
    private boolean optedOut;
    private boolean closed;

    public AppSdk(Context context, JSONObject config, IAppNotifier notifier) {
        this.config = config;
        log.add("init " + config.optString("appid"));
    }

    /**
     * A fixed value, while the real SDK reports its own meter version.
     */
    public static String getMeterVersion() { return "0.0"; }

    public boolean isValid() { return !closed && config.optString("appid", "").length() > 0; }
    public String getNielsenId() { return null; }
    public String getDeviceId() { return null; }
    public String userOptOutURLString() { return "nielsen://optout/" + config.optString("appid"); }

    public boolean userOptOut(String uri) {
        optedOut = uri != null && uri.endsWith("nielsenappsdk://1");
        log.add("userOptOut " + optedOut);
        return true;
    }

    public boolean getOptOutStatus() { return optedOut; }

    public void play(JSONObject channel) { log.add("play " + channel); }
    public void loadMetadata(JSONObject metadata) { log.add("loadMetadata " + metadata); }
    public void setPlayheadPosition(long position) { log.add("setPlayheadPosition " + position); }
    public void sendID3(String id3) { log.add("sendID3 " + id3); }
    public void updateOTT(JSONObject ott) { log.add("updateOTT " + ott); }
    public void stop() { log.add("stop"); }
    public void end() { log.add("end"); }
    public void appInForeground(Context context) { log.add("appInForeground"); }
    public void appInBackground(Context context) { log.add("appInBackground"); }
    public void close() { closed = true; log.add("close"); }
}
