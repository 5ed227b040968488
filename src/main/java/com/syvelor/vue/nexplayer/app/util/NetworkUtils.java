/*
 * Reports the active network as a code: 0 for no active network, 1 for Wi-Fi and 2 for mobile.
 */
package com.syvelor.vue.nexplayer.app.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.syvelor.vue.core.util.Logger2;

public class NetworkUtils {

    public static int getConnectivityStatus(Context context) {
        // Any other network type keeps 0, the same value as having no network.
        int connType = 0;

        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();

        if (null != activeNetwork) {
            if(activeNetwork.getType() == ConnectivityManager.TYPE_WIFI)
                connType = 1;

            if(activeNetwork.getType() == ConnectivityManager.TYPE_MOBILE)
                connType = 2;
        } else {
            connType = 0;
        }

        Logger2.d("test", "getConnectivityStatus ret : " + connType);
        return connType;
    }
}
