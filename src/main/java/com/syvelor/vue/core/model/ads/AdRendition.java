/*
 * Identifies one ad rendition by four IDs fixed at construction; only the duration changes
 * afterward, starting at 0 until setDuration is called.
 */
package com.syvelor.vue.core.model.ads;

public class AdRendition {
    
    public final String adId;
    public final String creativeId;
    public final String creativeRenditionId;
    public final String replicaId;
    public int duration;
    
    public AdRendition(String adId, String creativeId, String creativeRenditionId, String replicaId) {
        this.adId = adId;
        this.creativeId = creativeId;
        this.creativeRenditionId = creativeRenditionId;
        this.replicaId = replicaId;
        this.duration = 0;
    }
    
    public void setDuration(int duration) {
        this.duration = duration;
    }
}
