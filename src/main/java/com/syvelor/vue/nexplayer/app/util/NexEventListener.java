package com.syvelor.vue.nexplayer.app.util;

import com.nexstreaming.nexplayerengine.NexEventReceiver;

/**
 * The engine's listener with every callback empty, so callers override only what they need.
 */
public class NexEventListener extends NexEventReceiver {
}
