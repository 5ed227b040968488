/*
 * Background service whose only job is to keep a ScreenReceiver registered for screen-on and
 * screen-off broadcasts while it runs. The receiver is registered in onCreate and unregistered in
 * onDestroy, both through the application context. The service cannot be bound, and it asks the
 * system to restart it after it is killed.
 */
package com.syvelor.vue.screenState;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;

import com.syvelor.vue.core.util.Logger2;

public class ScreenService extends Service {
	private static final String LOG_TAG = "VuePrime_" + ScreenService.class.getSimpleName();
	private IntentFilter filter = null;
	private BroadcastReceiver mReceiver  = null;

	@Override
	public void onCreate() {
		super.onCreate();

		Logger2.i(LOG_TAG, "onCreate");

		filter = new IntentFilter();
		filter.addAction(Intent.ACTION_SCREEN_ON);
		filter.addAction(Intent.ACTION_SCREEN_OFF);

		mReceiver = new ScreenReceiver();
		// Registering on the application context means onDestroy must unregister through that same
		// context.
		getApplicationContext().registerReceiver(mReceiver, filter);
	}

	@Override
	public void onStart(Intent intent, int startid){
		Logger2.i(LOG_TAG, "onStart");
	}

	@Override
	public void onDestroy() {
		Logger2.i(LOG_TAG, "onDestroy");

		if (mReceiver != null) {
			getApplicationContext().unregisterReceiver(mReceiver);
			// Clearing the field makes a repeated onDestroy skip the unregister call, which would
			// otherwise throw for a receiver that is no longer registered.
			mReceiver = null;
		}
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		Logger2.i(LOG_TAG, "onBind");
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Logger2.i(LOG_TAG, "onStartCommand intent=" + intent);
		// START_STICKY lets the system recreate the service, and in that case the intent logged
		// above may be null.
		return Service.START_STICKY;
	}
}
