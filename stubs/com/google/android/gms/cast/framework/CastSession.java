package com.google.android.gms.cast.framework;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.cast.Cast;
import com.google.android.gms.cast.CastDevice;
import com.google.android.gms.cast.framework.media.RemoteMediaClient;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the Cast framework's CastSession (Google Play services, not served): carries
 * custom-namespace messages between the sender's callbacks and the receiver app on the device,
 * each delivered later on the main thread.
 */
public class CastSession extends Session {
    private final CastDevice device;
    private final Cast.MessageReceivedCallback receiverApp;
    private final Map<String, Cast.MessageReceivedCallback> callbacks = new HashMap<>();
    private final Handler mainThread = new Handler(Looper.getMainLooper());
    private final RemoteMediaClient remoteMediaClient = new RemoteMediaClient();

    CastSession(String sessionId, CastDevice device, Cast.MessageReceivedCallback receiverApp) {
        super(sessionId);
        this.device = device;
        this.receiverApp = receiverApp;
    }

    public void setMessageReceivedCallbacks(String namespace, Cast.MessageReceivedCallback callback) throws IOException {
        if (!connected) {
            throw new IOException("not connected");
        }
        callbacks.put(namespace, callback);
    }

    public void removeMessageReceivedCallbacks(String namespace) throws IOException {
        callbacks.remove(namespace);
    }

    public void sendMessage(final String namespace, final String message) {
        if (!connected) {
            return;
        }
        mainThread.post(() -> receiverApp.onMessageReceived(device, namespace, message));
    }

    /** The receiver app's message to the sender on this namespace. */
    public void receive(final String namespace, final String message) {
        mainThread.post(() -> {
            Cast.MessageReceivedCallback callback = callbacks.get(namespace);
            if (connected && callback != null) {
                callback.onMessageReceived(device, namespace, message);
            }
        });
    }

    public RemoteMediaClient getRemoteMediaClient() {
        return remoteMediaClient;
    }
}
