/*
 * Describes one ad slot, with its timing values held as strings and the renditions it references;
 * ID, position class and rendition list are final, while the three timing fields stay writable.
 */
package com.syvelor.vue.core.model.ads;

import java.util.List;

public class AdSlot {

    public final String customId;
    public String effectiveDuration;
    public String effectiveTimePosition;
    public String timePosition;
    public final String timePositionClass;
    public final List<AdRendition> adRef;
    
    public AdSlot(String customID, String effectiveDuration, String effectiveTimePosition, String timePosition, String timePositionClass, List<AdRendition> adRef) {
        this.customId = customID;
        this.effectiveDuration = effectiveDuration;
        this.effectiveTimePosition = effectiveTimePosition;
        this.timePosition = timePosition;
        this.timePositionClass = timePositionClass;
        this.adRef = adRef;
    }
}
