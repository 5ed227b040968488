// Stand-in for the Conviva SDK (com.conviva): the client; nothing is sent to a gateway.
package com.conviva.api;

import com.conviva.api.player.PlayerStateManager;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/** Keeps open sessions and a log of the calls the app made, for tests. */
public class Client {
    public enum ErrorSeverity { FATAL, WARNING }

    public static final List<String> log = new CopyOnWriteArrayList<>();
    public static final Map<Integer, ContentMetadata> sessions = new ConcurrentHashMap<>();
    private static int nextId;
    private final ClientSettings settings;
    private boolean released;

    public Client(ClientSettings settings, SystemFactory factory) {
        // The factory is ignored, so nothing reaches the network, whereas the SDK's client does
        // its platform work through the factory.
        this.settings = settings;
    }

    public PlayerStateManager getPlayerStateManager() throws ConvivaException {
        check();
        return new PlayerStateManager();
    }

    public int createSession(ContentMetadata metadata) throws ConvivaException {
        check();
        int id = ++nextId;
        sessions.put(id, metadata);
        log.add("createSession " + id + " " + metadata.assetName);
        return id;
    }

    public int createAdSession(int contentSessionId, ContentMetadata metadata) throws ConvivaException {
        session(contentSessionId);
        int id = ++nextId;
        sessions.put(id, metadata);
        log.add("createAdSession " + id + " " + metadata.assetName);
        return id;
    }

    public void attachPlayer(int sessionId, PlayerStateManager manager) throws ConvivaException {
        session(sessionId);
        manager.sessionId = sessionId;
        log.add("attachPlayer " + sessionId);
    }

    public void detachPlayer(int sessionId) throws ConvivaException {
        session(sessionId);
        log.add("detachPlayer " + sessionId);
    }

    public void cleanupSession(int sessionId) throws ConvivaException {
        session(sessionId);
        sessions.remove(sessionId);
        log.add("cleanupSession " + sessionId);
    }

    public void reportError(int sessionId, String message, ErrorSeverity severity) throws ConvivaException {
        session(sessionId);
        log.add("reportError " + sessionId + " " + message);
    }

    public void sendCustomEvent(int sessionId, String name, Map<String, String> attributes) throws ConvivaException {
        session(sessionId);
        log.add("sendCustomEvent " + sessionId + " " + name);
    }

    public void releasePlayerStateManager(PlayerStateManager manager) throws ConvivaException {
        check();
    }

    public void release() throws ConvivaException {
        check();
        released = true;
    }

    private void session(int id) throws ConvivaException {
        check();
        if (!sessions.containsKey(id)) {
            throw new ConvivaException("no session " + id);
        }
    }

    private void check() throws ConvivaException {
        if (released || settings.customerKey == null) {
            throw new ConvivaException(released ? "client released" : "no customer key");
        }
    }
}
