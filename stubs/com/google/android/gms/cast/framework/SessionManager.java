/*
 * Starts sessions on a timer: a selected device's route connects after its launchMillis, or fails
 * when it lacks the receiver app; the framework contacts the device instead.
 */
package com.google.android.gms.cast.framework;

import android.os.Handler;
import android.os.Looper;
import android.support.v7.media.MediaRouter;

import com.google.android.gms.cast.Cast;
import com.google.android.gms.cast.CastDevice;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Stand-in for the Cast framework's SessionManager (Google Play services, not served): selecting a
 * device's route launches the options' receiver app on it, and a failed launch unselects the
 * route; listeners hear each step on the main thread.
 */
public class SessionManager extends MediaRouter.Callback {
    /** Start failure: the device has no app with the options' receiver application id. */
    public static final int ERROR_APP_NOT_FOUND = 1;

    private final CastOptions options;
    private final MediaRouter router;
    private final List<SessionManagerListener<Session>> listeners = new ArrayList<>();
    private final Handler mainThread = new Handler(Looper.getMainLooper());
    private CastSession current;

    SessionManager(CastOptions options, MediaRouter router) {
        this.options = options;
        this.router = router;
    }

    public void addSessionManagerListener(SessionManagerListener<Session> listener) {
        listeners.add(listener);
    }

    public void removeSessionManagerListener(SessionManagerListener<Session> listener) {
        listeners.remove(listener);
    }

    public Session getCurrentSession() {
        return current;
    }

    public CastSession getCurrentCastSession() {
        return current;
    }

    /**
     * stopCasting is ignored and the route is always unselected, while the framework leaves the
     * receiver app running when it is false.
     */
    public void endCurrentSession(boolean stopCasting) {
        final CastSession session = current;
        if (session == null) {
            return;
        }
        current = null;
        session.connected = false;
        router.unselect(MediaRouter.UNSELECT_REASON_STOPPED);
        notify(listener -> listener.onSessionEnding(session));
        notify(listener -> listener.onSessionEnded(session, 0));
    }

    @Override
    public void onRouteSelected(MediaRouter router, MediaRouter.RouteInfo route) {
        endCurrentSession(true);
        if (!(route.device instanceof CastDevice)) {
            return;
        }
        final CastDevice device = (CastDevice) route.device;
        final Cast.MessageReceivedCallback app = device.apps.get(options.receiverApplicationId);
        final CastSession session = new CastSession(UUID.randomUUID().toString(), device, app);
        current = session;
        notify(listener -> listener.onSessionStarting(session));
        mainThread.postDelayed(() -> {
            if (current != session) {
                return;
            }
            if (app == null) {
                current = null;
                router.unselect(MediaRouter.UNSELECT_REASON_STOPPED);
                notify(listener -> listener.onSessionStartFailed(session, ERROR_APP_NOT_FOUND));
            } else {
                session.connected = true;
                notify(listener -> listener.onSessionStarted(session, session.getSessionId()));
            }
        }, device.launchMillis);
    }

    private interface Event {
        void tell(SessionManagerListener<Session> listener);
    }

    private void notify(final Event event) {
        mainThread.post(() -> {
            for (SessionManagerListener<Session> listener : new ArrayList<>(listeners)) {
                event.tell(listener);
            }
        });
    }
}
