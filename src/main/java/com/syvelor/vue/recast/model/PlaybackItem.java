/*
 * Gson model of the item being played; isLive is boxed so that an absent value stays null.
 */
package com.syvelor.vue.recast.model;

public class PlaybackItem {

    public Airing airing;
    public Boolean isLive;
    public Program program;

}
