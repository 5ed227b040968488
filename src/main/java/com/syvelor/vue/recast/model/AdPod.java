/*
 * Gson model of one ad break: start and end times plus watched and active flags.
 */
package com.syvelor.vue.recast.model;

public class AdPod {
    public float end;
    public float start;

    public boolean isWatched;
    public boolean isActive;
}
