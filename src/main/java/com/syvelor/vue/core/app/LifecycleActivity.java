/*
 * Activity that passes each of its six lifecycle callbacks on to registered listeners, always
 * after the superclass step and in registration order. Registration and dispatch lock the same
 * list. Each dispatch loops over a snapshot, so a listener added or removed during a dispatch
 * takes effect from the next event.
 */
package com.syvelor.vue.core.app;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import java.util.ArrayList;
import java.util.List;

public class LifecycleActivity extends FragmentActivity {
    public interface LifecycleListener {
        void onCreate(Bundle savedInstanceState);
        void onStart();
        void onResume();
        void onPause();
        void onStop();
        void onDestroy();
    }

    /**
     * Guarded by its own monitor in every access.
     */
    private final List<LifecycleListener> listeners = new ArrayList<LifecycleListener>();

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        synchronized (listeners) {
            for (final LifecycleListener listener : new ArrayList<LifecycleListener>(listeners)) {
                // The lock is reentrant. A listener may add or remove listeners during a callback,
                // as the loop runs over a copy of the list.
                listener.onCreate(savedInstanceState);
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        synchronized (listeners) {
            for (final LifecycleListener listener : new ArrayList<LifecycleListener>(listeners)) {
                listener.onStart();
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        synchronized (listeners) {
            for (final LifecycleListener listener : new ArrayList<LifecycleListener>(listeners)) {
                listener.onResume();
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        synchronized (listeners) {
            for (final LifecycleListener listener : new ArrayList<LifecycleListener>(listeners)) {
                listener.onPause();
            }
        }
    }

    @Override
    protected void onStop() {
        super.onStop();

        synchronized (listeners) {
            for (final LifecycleListener listener : new ArrayList<LifecycleListener>(listeners)) {
                listener.onStop();
            }
        }
    }

    @Override
    protected void onDestroy() {
        // Listeners get onDestroy after the superclass has run. The list is not cleared here, so
        // listeners stay registered until they are removed.
        super.onDestroy();

        synchronized (listeners) {
            for (final LifecycleListener listener : new ArrayList<LifecycleListener>(listeners)) {
                listener.onDestroy();
            }
        }
    }

    /**
     * Registering the same listener twice is allowed, and it is then called twice per event.
     */
    public void addLifecycleEventListener(LifecycleListener listener) {
        synchronized (listeners) {
            listeners.add(listener);
        }
    }

    /**
     * Removes only the first matching entry, found by equals; removing a listener that was never
     * added does nothing.
     */
    public void removeLifecycleEventListener(LifecycleListener listener) {
        synchronized (listeners) {
            listeners.remove(listener);
        }
    }
}
