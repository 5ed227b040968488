/*
 * Gson model of the receiver's audio state: a mute flag and a volume level.
 */
package com.syvelor.vue.recast.model;

public class Audio {
    public boolean mute;
    public int volume;
}
