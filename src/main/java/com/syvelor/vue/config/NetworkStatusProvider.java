package com.syvelor.vue.config;

import android.content.Context;

import com.syvelor.vue.webview.bridge.JsBridge;

/**
 * Provide a NetworkStatus instance.
 */
public class NetworkStatusProvider {
	/**
	 * NetworkStatus instance.
	 */
    private static NetworkStatus sConnectionManager;

    /**
     * Create or retrieve the current NetworkStatus instance.
     * @param context Interaction with environment.
     * @return Return a NetworkStatus class.
     */
    public static NetworkStatus getConnectionManager(Context context) {
    	// Only the first caller's context is kept. Later calls return the same instance, whatever
    	// context they pass.
    	if (sConnectionManager == null) {
    		sConnectionManager = new NetworkStatus(context);
    	}
    	// A restarted main screen has a new bridge; the instance answers its getConfiguration too.
    	JsBridge.getInstance().environment.addListener(sConnectionManager);
    	return sConnectionManager;
    }
}
