package com.syvelor.vue;

import com.syvelor.vue.core.CryptoKeys;

import org.json.JSONObject;

/**
 * getDecryptionKey, called from VueApp.onCreate, is reached through CryptoKeys.
 */
public class PlaybackEvents extends CryptoKeys {

    /**
     * Called from the application's onCreate().
     */
    public static void onCreate() {
        // place holder for client initialization
    }

    /**
     * Callback to update the channel list.
     * @param channelList list of channels
     */
    public static void updateChannelList(JSONObject channelList) {
        // place holder
    }

    /**
     * Notification to update the player's login status.
     */
    public static void updateLoginStatus() {
        // place holder
    }

	public static void SeekControlResultOk(String host, String service, long seekVal) {
		// place holder
	}

	public static void PlaybackControlResultOk(String serviceAPI, String cmd) {
		// place holder
	}


}
