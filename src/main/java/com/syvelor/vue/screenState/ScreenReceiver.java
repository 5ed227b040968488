/*
 * Receives broadcasts and logs each one, including its action whenever the intent carries one.
 */
package com.syvelor.vue.screenState;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.syvelor.vue.core.util.Logger2;

public class ScreenReceiver extends BroadcastReceiver {

	private static final String LOG_TAG = "VuePrime_" + ScreenReceiver.class.getSimpleName();

	@Override
	public void onReceive(Context context, Intent intent) {
		Logger2.i(LOG_TAG, "onReceive ");
		// The action is null-checked first, so a broadcast without an action is logged only once
		// and never dereferenced.
		if (intent.getAction() != null) {
			Logger2.i(LOG_TAG, "onReceive Intent.Action=" +
					intent.getAction()
					              .toString());
			intent.getAction()
			      .equals(Intent.ACTION_SCREEN_ON);
		}
	}
}
