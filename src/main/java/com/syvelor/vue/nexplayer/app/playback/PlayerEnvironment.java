/*
 * Reads seven app and device strings from a Bundle of extras into public fields once, at
 * construction. extras must be non-null, and a missing key leaves its field null.
 */
package com.syvelor.vue.nexplayer.app.playback;

import android.os.Bundle;

public class PlayerEnvironment {
	public String appVersion;
	public String buildVersion;
	public String deviceModel;
	public String deviceSerialNumber;
	public String duid;
	public String appName;
	public String playerName;

	public PlayerEnvironment(Bundle extras) {
		this.appVersion = extras.getString("versionName");
		// Key names differ from field names here and below: versionNum fills buildVersion, and
		// serial fills deviceSerialNumber.
		this.buildVersion = extras.getString("versionNum");
		this.deviceModel = extras.getString("model");
		this.deviceSerialNumber = extras.getString("serial");
		this.duid = extras.getString("duid");
		this.appName = extras.getString("appName");
		this.playerName = extras.getString("playerName");
	}

}
