// Stand-in for the Conviva SDK (com.conviva): the player state manager.
package com.conviva.api.player;

import com.conviva.api.Client;
import com.conviva.api.ContentMetadata;
import com.conviva.api.ConvivaException;

public class PlayerStateManager {
    public enum PlayerState { STOPPED, PLAYING, BUFFERING, PAUSED, UNKNOWN }

    public int sessionId = -2;
    public PlayerState state = PlayerState.UNKNOWN;

    /**
     * These two setters ignore their argument, whereas the SDK's manager reports the player
     * version and type to Conviva.
     */
    public void setPlayerVersion(String version) throws ConvivaException { }
    public void setPlayerType(String type) throws ConvivaException { }

    public void updateContentMetadata(ContentMetadata metadata) throws ConvivaException {
        Client.log.add("updateContentMetadata " + sessionId);
    }

    public void setPlayerState(PlayerState state) throws ConvivaException {
        this.state = state;
        Client.log.add("setPlayerState " + state);
    }

    public void sendError(String message, Client.ErrorSeverity severity) throws ConvivaException {
        Client.log.add("sendError " + message);
    }

    public void reset() throws ConvivaException {
        state = PlayerState.UNKNOWN;
    }
}
