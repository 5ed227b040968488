/*
 * Holds one creative's ID, its duration as a string, and its fwID, all fixed at construction.
 */
package com.syvelor.vue.core.model.ads;

public class Creative {

    public final String creativeId;
    public final String duration;
    public final String fwID;
    
    public Creative(String creativeId, String duration, String fwID) {
        this.creativeId = creativeId;
        this.duration = duration;
        this.fwID = fwID;
    }
}
