/*
 * Gson model of an airing as the receiver reports it. Field names match the JSON keys, and every
 * flag and date is kept as a string. VueCastSession reads airing_id to track the current airing.
 */
package com.syvelor.vue.recast.model;

public class Airing {
    public String airing_id;
    public String airing_date;
    public String airing_enddate;
    public String entitled;
    public String type;
    public String restrict_out_of_home;
    public String channel_name;
    public String channel_logo;
    public String restrict_mobile;
    public String block_fast_forward;
    public String dvr_expiration_date;
    public String channel_id;
    public String expiration_date;
    public URL[] urls;
    public String vod_replacement_available;
    public String complete_playlist_available;

    public String age_rating;
}
