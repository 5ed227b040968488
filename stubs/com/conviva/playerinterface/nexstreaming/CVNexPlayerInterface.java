// Stand-in for the Conviva SDK (com.conviva): its NexPlayer adapter, which reads nothing from the engine here.
package com.conviva.playerinterface.nexstreaming;

import com.conviva.api.player.PlayerStateManager;
import com.nexstreaming.nexplayerengine.NexPlayer;

public class CVNexPlayerInterface {
    public CVNexPlayerInterface(PlayerStateManager manager, NexPlayer player) {
    }

    public void cleanup() {
    }
}
