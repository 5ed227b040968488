/*
 * Keeps the device's connection type and pushes it to the JavaScript environment bridge,
 * Crashlytics and the debug screen, together with connectivity, cellular generation and local IPv4
 * address. The constructor registers a ConnectivityReceiver and seeds both its flags and the
 * connectionType field from ConnectivityManager. After that, each connectivity broadcast and each
 * getConfiguration request from the bridge runs sendNetworkConfiguration. That method reads the
 * type back from the receiver flags, reports the previous and new type together, then stores the
 * new one as the previous type for the next report.
 */
package com.syvelor.vue.config;

import android.content.Context;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

import com.crashlytics.android.Crashlytics;
import com.syvelor.vue.core.util.Logger2;
import com.syvelor.vue.nexplayer.app.ui.DebugScreenController;
import com.syvelor.vue.webview.bridge.EnvironmentBridge;
import com.syvelor.vue.webview.bridge.JsBridge;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Enumeration;

import org.json.JSONObject;

/**
 * Tracks the network status and reports its changes to the JavaScript environment bridge.
 */
public class NetworkStatus implements EnvironmentBridge.EnvironmentListener {

    /** Debug tag. */
	private final String LOG_TAG = "VuePrime_" + NetworkStatus.class.getSimpleName();

	/** Last reported connection type. */
	private String connectionType;

	/** Receiver for connectivity changes. */
	private ConnectivityReceiver netReceiver = null;

	/** JavaScript bridge. */
	private JsBridge javascriptBridge = null;

	/** Listener for detecting and handle configuration changes. */
	private final ConnectivityReceiver.ConnectivityListener connectionStatusEventListener = new ConnectivityReceiver.ConnectivityListener() {
		@Override
		public void onNetworkConnectionChanged() {
			sendNetworkConfiguration();
		}
	};

	/** Application context. */
	private Context context;

	/**
	 *  Constructor.
	 */
	public NetworkStatus(Context context) {
		this.context = context;
		netReceiver = new ConnectivityReceiver();
		// This action string is the value of ConnectivityManager.CONNECTIVITY_ACTION, the only
		// action ConnectivityReceiver.onReceive handles.
		context.registerReceiver(netReceiver,new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE"));
		javascriptBridge = JsBridge.getInstance();
		netReceiver.addListener(connectionStatusEventListener);
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
	    NetworkInfo ethernetNetInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_ETHERNET);
	    // Checks in priority order Wired, WiFi, Cellular and sets only the first matching flag, so
	    // getConnectionType returns this same value until a broadcast rewrites the flags.
	    if (ethernetNetInfo != null && ethernetNetInfo.isConnectedOrConnecting()) {
	    	connectionType = "Wired";
	    	netReceiver.setEthernetConnected(true);
	    } else {
			NetworkInfo wifiNetInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
			if (wifiNetInfo != null && wifiNetInfo.isConnectedOrConnecting()) {
				connectionType = "WiFi";
				netReceiver.setWifiConnected(true);
			} else {
				NetworkInfo mobileNetInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
				if (mobileNetInfo != null && mobileNetInfo.isConnectedOrConnecting()) {
					connectionType = "Cellular";
					netReceiver.setMobileConnected(true);
				} else {
					// No flag is set here, so every receiver flag stays false and
					// getConnectionType also gives UNKNOWN.
					connectionType = "UNKNOWN";
				}
			}
		}

		// Registering as an environment listener lets bridge getConfiguration calls reach this
		// instance.
		javascriptBridge.environment.addListener(this);
	}

	/**
	 * It indicates the type of connection that is being used and is available in the environment object
	 * @return "Wired", "WiFi", "Cellular" or "UNKNOWN".
	 */
	public String getConnectionType() {
		// With ethernet and wifi both up the result is Wired: the first true flag wins.
		if (netReceiver != null) {
			if (netReceiver.isEthernetConnected()) return "Wired";
			else if (netReceiver.isWifiConnected()) return "WiFi";
			else if (netReceiver.isMobileConnected()) return "Cellular";
			else return "UNKNOWN";
		} else return "UNKNOWN";
	}

	/**
	 * Get the local IPv4 address of the system.
	 * @return Return the IP address, or null if none is found.
	 */
	public String getLocalIpAddress() {
		try {
			for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements();) {

				NetworkInterface intf = en.nextElement();

				// Interface and address order come from the platform enumeration, so with several
				// non-loopback IPv4 addresses the first one found is returned; p2p-named
				// interfaces are never considered.
				if (intf.getDisplayName().startsWith("p2p")) continue;

				for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements();) {
					InetAddress inetAddress = enumIpAddr.nextElement();

					if (!inetAddress.isLoopbackAddress() && Inet4Address.class.isInstance(inetAddress)) {
						return inetAddress.getHostAddress().toString();
					}
				}
			}
		} catch (Exception ex) {
			// Any exception while enumerating is logged and the method falls through to return
			// null.
			Logger2.e(LOG_TAG, "IP Address: " + ex.toString());
		}
		return null;
	}

	/**
	 * Inform to the app that the network configuration changed
	 */
	private void sendNetworkConfiguration() {
		Logger2.i(LOG_TAG, "Notifying the network status changed event to EnvironmentJavaScriptBridge");
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
		// Uses isConnected, which is stricter than the isConnectedOrConnecting the flags use, so a
		// still-connecting WiFi network can be reported as type WiFi with isConnected false.
		boolean isConnected = activeNetwork != null &&
							  activeNetwork.isConnected();
		String currentConnectionType = getConnectionType();
		Crashlytics.setString("Network Type", currentConnectionType);
		String cellType = getCellularType(currentConnectionType);
		// the bridge of the current main screen, which is new after a restart
		JsBridge.getInstance().environment.onNetworkChanged(isConnected, connectionType, currentConnectionType, cellType);

		// Must follow the onNetworkChanged call, which reads the previous type from connectionType
		// and gets the new one as a separate argument; a change from WiFi to Cellular is reported
		// as WiFi, Cellular.
		connectionType = currentConnectionType;
		// After the update connectionType holds the current type, so the debug screen shows it
		// with its cellular generation and the local IPv4 address, which may be null.
		DebugScreenController.getInstance().setNetwork(connectionType, cellType, getLocalIpAddress());
	}

	/**
	 * Returns the cellular generation for the given connection type.
	 * @param netType Connection type.
	 * @return "2g", "3g", "4g" or "unknown" for a cellular connection, "none" otherwise.
	 */
	public String getCellularType(String netType) {
		// Only the Cellular type consults TelephonyManager; any other type returns none, and a
		// missing TelephonyManager gives unknown.
		if(netType == "Cellular") {
			TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			if(tm == null) return "unknown";
			// Maps the radio technology to a generation, for example NETWORK_TYPE_HSPAP to 3g and
			// NETWORK_TYPE_LTE to 4g; any value not listed falls to unknown.
			switch (tm.getNetworkType()) {
				case TelephonyManager.NETWORK_TYPE_1xRTT:
				case TelephonyManager.NETWORK_TYPE_CDMA:
				case TelephonyManager.NETWORK_TYPE_EDGE:
				case TelephonyManager.NETWORK_TYPE_GPRS:
				case TelephonyManager.NETWORK_TYPE_IDEN:
					return "2g";
				case TelephonyManager.NETWORK_TYPE_EVDO_0:
				case TelephonyManager.NETWORK_TYPE_EVDO_A:
				case TelephonyManager.NETWORK_TYPE_EVDO_B:
				case TelephonyManager.NETWORK_TYPE_EHRPD:
				case TelephonyManager.NETWORK_TYPE_HSDPA:
				case TelephonyManager.NETWORK_TYPE_HSPA:
				case TelephonyManager.NETWORK_TYPE_HSPAP:
				case TelephonyManager.NETWORK_TYPE_HSUPA:
				case TelephonyManager.NETWORK_TYPE_UMTS:
					return "3g";
				case TelephonyManager.NETWORK_TYPE_LTE:
					return "4g";
				case TelephonyManager.NETWORK_TYPE_UNKNOWN:
				default:
					return "unknown";
			}
		}
		return "none";
	}
	
	/**
	 * getConfiguration is the only environment callback this class acts on; this one and the other
	 * callbacks are empty.
	 */
	@Override
	public void exitApplication() {
	}

	@Override
	public void getConfiguration() {
		// Answers a configuration request with the same report a connectivity broadcast produces,
		// so the previous and new type are equal if nothing changed since the last report.
		sendNetworkConfiguration();
	}

	@Override
	public void upgradeApp() {
	}

	@Override
	public void openURL(String url) {
	}

	@Override
	public void sendFeedback(String feedback, String details) {
	}

	@Override
	public void setOrientation(String mode) {
	}

	@Override
	public void reqPayload(String payloadURL) {
	}

	@Override
	public void setProfile(String pin, boolean isLogout) {
	}

	@Override
	public void setToken(String token) {
	}

	@Override
	public void setLocalStorage(String data) {
	}

	@Override
	public void setRemoteConfig(String remoteData) {
	}

	@Override
	public void networkError() {
	}

	@Override
	public void onForceImmersive(Boolean secondary, Boolean enableForce) {
	}

	@Override
	public void gnChannelList(JSONObject json) {
	}

	@Override
	public void channelList(String[] keys) {
	}

	@Override
	public void setFeatures(String features) {
	}
}
