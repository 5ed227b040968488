/*
 * Gson model of the playback position: a numeric current time plus string timestamps for start,
 * end and current time.
 */
package com.syvelor.vue.recast.model;

public class Progress {
    public float currentTime;
    public String currentTimePDT;

    public String startTime;
    public String endTime;
}
