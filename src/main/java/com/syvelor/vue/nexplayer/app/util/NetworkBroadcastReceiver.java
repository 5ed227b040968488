/*
 * Forwards every broadcast it receives to a static list of listeners, passing only the context.
 * The intent is not inspected, so listeners must query the network state themselves.
 */
package com.syvelor.vue.nexplayer.app.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

public class NetworkBroadcastReceiver extends BroadcastReceiver {

    /**
     * Shared by all receiver instances. Duplicates are kept, so a listener added twice is called
     * twice, and each remove takes out one occurrence.
     */
    private static List<NetworkStateListener> listeners = new ArrayList<>();

    @Override
    public void onReceive(Context context, Intent intent) {
        for (NetworkStateListener listener : listeners) {
            listener.onNetworkStateChanged(context);
        }
    }

    public static void addListener(NetworkStateListener listener) {
        listeners.add(listener);
    }

    public static void removeListener(NetworkStateListener listener) {
        listeners.remove(listener);
    }

    public interface NetworkStateListener {
        void onNetworkStateChanged(Context context);
    }

}
