/*
 * Gson model of the program metadata attached to a playback item. Field names match the receiver's
 * JSON keys, and most values, including season and episode numbers, are kept as strings.
 */
package com.syvelor.vue.recast.model;

public class Program {
    public String expiring;
    public String synopsis;
    public String tms_id;
    public String id;
    public String display_title;
    public String playable;
    public String series_id;
    public String sentv_type;
    public String dvr_expiring;
    public URL[] urls;
    public Genre[] genres;
    public String broadcast_date;
    public String season_num;
    public String episode_num;
    public String display_episode_title;
    public String title_sub;
}
