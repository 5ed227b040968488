/*
 * Holds at most one pending ActivityResponseReceiver for the whole process. A caller registers a
 * receiver, and the first sendSuccess or sendError delivers a result code and bundle to it and
 * then drops it, so each receiver gets at most one result. Every method synchronizes on the single
 * instance, so registration and delivery from different threads do not interleave.
 */
package com.draratro.snei.np.android.sso.client.internal.response;

import android.app.Activity;
import android.os.Bundle;

import com.draratro.snei.np.android.sso.client.internal.util.ActivityResponseReceiver;

public final class ActivityResponseSender {
  private static ActivityResponseSender instance = null;

  private ActivityResponseReceiver receiver = null;

  public static synchronized ActivityResponseSender getInstance() {
    if (instance == null) {
      instance = new ActivityResponseSender();
    }
    return instance;
  }

  public synchronized void setReceiver(ActivityResponseReceiver receiver) {
    // A null receiver is ignored; a new one first cancels any waiting receiver with an empty error
    // bundle.
    if (receiver != null) {
      // Cancel any receiver still waiting before replacing it.
      sendError(new Bundle());
      this.receiver = receiver;
    }
  }

  public synchronized void clearReceiver() {
    if (receiver != null) {
      this.receiver = null;
    }
  }

  public synchronized void sendSuccess(Bundle data) {
    if (receiver != null) {
      receiver.send(Activity.RESULT_OK, data);
      receiver = null;
    }
  }

  public synchronized void sendError(Bundle data) {
    if (receiver != null) {
      receiver.send(Activity.RESULT_CANCELED, data);
      receiver = null;
    }
  }

  public synchronized boolean hasReceiver() {
    return (receiver != null);
  }
}
