/*
 * Pairs an ad's ID and unit with its list of creatives, storing the given list reference as
 * passed.
 */
package com.syvelor.vue.core.model.ads;

import java.util.List;

public class Ad2 {

    public final String adId;
    public final String adUnit;
    public final List<Creative> creatives;
    
    public Ad2(String adId, String adUnit, List<Creative> creatives) {
        this.adId = adId;
        this.adUnit = adUnit;
        this.creatives = creatives;
    }
}
