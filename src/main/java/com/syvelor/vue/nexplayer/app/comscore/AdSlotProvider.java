package com.syvelor.vue.nexplayer.app.comscore;

/**
 * A source of ad slots; its AdSlotListener is AdSessionListener.AdSlotListener.
 */
public interface AdSlotProvider extends AdSessionListener {
}
