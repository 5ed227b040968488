// Stand-in for the comScore analytics SDK (com.comscore): sends nothing.
package com.comscore;

import android.content.Context;

public class Analytics {
    public static volatile boolean started;
    public static volatile boolean uxActive;

    public static String getVersion() { return "0.0"; }
    public static void start(Context context) { started = true; }
    public static void notifyUxActive() { uxActive = true; }
    public static void notifyUxInactive() { uxActive = false; }
}
