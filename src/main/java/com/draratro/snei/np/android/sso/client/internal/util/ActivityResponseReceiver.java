package com.draratro.snei.np.android.sso.client.internal.util;

import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;

/**
 * Receives the result of the sign-in activity on the handler's thread and wakes the task thread
 * that waits on the lock.
 */
public class ActivityResponseReceiver extends ResultReceiver {

    private final Object lock;
    private Integer resultCode;
    private Bundle resultData;

    public ActivityResponseReceiver(Handler handler, Object lock) {
        super(handler);
        this.lock = lock;
    }

    @Override
    protected void onReceiveResult(int resultCode, Bundle resultData) {
        synchronized (lock) {
            this.resultCode = resultCode;
            this.resultData = resultData != null ? resultData : new Bundle();
            lock.notifyAll();
        }
    }

    public Integer getResultCode() {
        synchronized (lock) {
            return resultCode;
        }
    }

    public Bundle getResultData() {
        synchronized (lock) {
            return resultData;
        }
    }
}
