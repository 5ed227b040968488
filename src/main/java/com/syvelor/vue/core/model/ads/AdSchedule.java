/*
 * Bundles a schedule's ads with the slots they are placed into.
 */
package com.syvelor.vue.core.model.ads;

import java.util.List;

public class AdSchedule {

    
    public final List<Ad2> ads;
    public final List<AdSlot> adSlots;
    
    public AdSchedule(List ads, List adSlots) {
        this.ads = ads;
        this.adSlots = adSlots;
    }
}
