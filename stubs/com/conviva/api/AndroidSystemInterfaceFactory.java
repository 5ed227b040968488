// Stand-in for the Conviva SDK (com.conviva): the Android platform layer.
package com.conviva.api;

import android.content.Context;

import com.conviva.api.system.SystemInterface;
import com.conviva.platforms.android.AndroidNetworkUtils;

public class AndroidSystemInterfaceFactory {
    public static SystemInterface buildSecure(Context context) {
        AndroidNetworkUtils.context = context;
        return () -> context != null;
    }
}
