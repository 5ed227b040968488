/*
 * Holds three connectivity flags (ethernet, wifi, mobile), refreshes them on each connectivity
 * broadcast, and then calls every registered listener with no arguments so it can read the new
 * state through the getters. The setters let a caller seed the flags before the first broadcast
 * arrives. The flags are independent, so more than one can be true at once; any priority among
 * them is left to the caller.
 */
package com.syvelor.vue.config;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.syvelor.vue.core.util.Logger2;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * Manage network events.
 */
public class ConnectivityReceiver extends BroadcastReceiver {
    private static final String TAG = "VuePrime_" + ConnectivityReceiver.class.getSimpleName();

    /** Device connected through cable. */
    private boolean isEthernetConnected = false;
    /** Device connected through wifi. */
    private boolean isWifiConnected = false;
    /** Device connected through mobile data. */
    private boolean isMobileConnected = false;

    /** Collection with all the listeners registered. */
    private final ArrayList<ConnectivityListener> eventListeners = new ArrayList<>();

    /**
     * Listen to an event.
     */
    public interface ConnectivityListener {
        void onNetworkConnectionChanged();
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        // Other actions are ignored, leaving the flags and listeners untouched.
        if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo ethernetInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_ETHERNET);
            NetworkInfo wifiInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            NetworkInfo mobileInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
            // A network that is still connecting counts as connected; a type the device lacks
            // gives null info and so false.
            isEthernetConnected = ethernetInfo != null && ethernetInfo.isConnectedOrConnecting();
            isWifiConnected = wifiInfo != null && wifiInfo.isConnectedOrConnecting();
            isMobileConnected = mobileInfo != null && mobileInfo.isConnectedOrConnecting();
            Logger2.i(TAG, "isEthernetConnected:" + isEthernetConnected + " isWifiConnected:" + isWifiConnected + " isMobileConnected:" + isMobileConnected);
            // Listeners run synchronously in registration order, only after all three flags are
            // updated, so each one reads the same state.
            Iterator<ConnectivityListener> iterator = eventListeners.iterator();
            while (iterator.hasNext()) {
                ConnectivityListener listener = iterator.next();
                listener.onNetworkConnectionChanged();
            }
        }
    }

    /**
     * Overwritten by the next connectivity broadcast.
     */
    public void setEthernetConnected(boolean isConnected) {
        this.isEthernetConnected = isConnected;
    }

    public void setWifiConnected(boolean isConnected) {
        this.isWifiConnected = isConnected;
    }

    public void setMobileConnected(boolean isConnected) {
        this.isMobileConnected = isConnected;
    }

    public boolean isEthernetConnected() {
        return isEthernetConnected;
    }

    public boolean isWifiConnected() {
        return isWifiConnected;
    }

    public boolean isMobileConnected() {
        return isMobileConnected;
    }

    /**
     * There is no duplicate check and no removal: a listener added twice is called twice per
     * broadcast.
     */
    public void addListener(ConnectivityListener listener) {
        eventListeners.add(listener);
    }
}
