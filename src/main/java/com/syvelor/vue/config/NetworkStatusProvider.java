package com.syvelor.vue.config;

import android.content.Context;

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
    	return sConnectionManager;
    }
}
