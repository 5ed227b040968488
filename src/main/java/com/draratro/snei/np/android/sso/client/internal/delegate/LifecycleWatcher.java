/*
 * Watches package add, remove and replace broadcasts and tells the listener when the selected
 * delegate has expired. On each broadcast, while the listener is active, it rechecks the
 * availability of the descriptors from the first through the selected index. start and stop
 * register and unregister the receiver, and a flag turns repeated calls into no-ops.
 */
package com.draratro.snei.np.android.sso.client.internal.delegate;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import java.util.List;

/**
 * Watches app installs and removals. When the selected way to sign in stops being available, or
 * one listed before it becomes available, the delegate has expired.
 */
public class LifecycleWatcher {

    public interface Listener {
        boolean isActive();

        void onExpired();
    }

    private final Context context;
    private final List<DelegateDescriptor> delegates;
    private final int selected;
    private final Listener listener;
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (listener.isActive() && isExpired()) {
                listener.onExpired();
            }
        }
    };
    private boolean started;

    public LifecycleWatcher(Context context, List<DelegateDescriptor> delegates, int selected,
            Listener listener) {
        // The receiver is registered on the application context, not the caller's context, so it
        // is tied to the app.
        this.context = context.getApplicationContext();
        this.delegates = delegates;
        this.selected = selected;
        this.listener = listener;
    }

    public synchronized void start() {
        if (!started) {
            IntentFilter filter = new IntentFilter();
            filter.addAction(Intent.ACTION_PACKAGE_ADDED);
            filter.addAction(Intent.ACTION_PACKAGE_REMOVED);
            filter.addAction(Intent.ACTION_PACKAGE_REPLACED);
            filter.addDataScheme("package");
            context.registerReceiver(receiver, filter);
            started = true;
        }
    }

    public synchronized void stop() {
        if (started) {
            context.unregisterReceiver(receiver);
            started = false;
        }
    }

    /**
     * Walks indices 0 to selected: an earlier descriptor that is now available, or a selected one
     * that is no longer available, means expiry. With selected 2, availability false, false, true
     * stays unexpired; true at index 0 expires.
     */
    private boolean isExpired() {
        for (int i = 0; i <= selected; i++) {
            if (isAvailable(delegates.get(i)) != (i == selected)) {
                return true;
            }
        }
        return false;
    }

    /**
     * A descriptor whose check throws counts as unavailable, so that exception never escapes
     * onReceive.
     */
    private boolean isAvailable(DelegateDescriptor delegate) {
        try {
            return delegate.isAvailable(context);
        } catch (Exception e) {
            return false;
        }
    }
}
