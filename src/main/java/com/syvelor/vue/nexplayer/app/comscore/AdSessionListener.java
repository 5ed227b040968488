/*
 * Declares the callback through which parsed ad slot lists are delivered, together with a flag
 * saying whether they come from a live stream.
 */
package com.syvelor.vue.nexplayer.app.comscore;

import com.syvelor.vue.core.model.ads.AdSlot;

import java.util.List;

public interface AdSessionListener {
    public interface AdSlotListener {
        /**
         * FreeWheelAds calls this with adSlots set to null when a Smart XML schedule could not be
         * parsed into an AdSchedule, and with isLive true only for slots derived from live timed
         * metadata.
         */
        void onAdSlots(List<AdSlot> adSlots, boolean isLive);
    }

}
