/*
 * Checks that VastParser turns a FreeWheel ad response into an AdSchedule and can pick out a live
 * ad's slot. Both tests parse the same XML. The first checks the ads, the slots and the values
 * derived for each slot. The second looks up slots by ad id and gives the match the current
 * playhead as its position.
 */
package com.syvelor.vue.nexplayer.app.playback;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.syvelor.vue.core.model.ads.AdSchedule;
import com.syvelor.vue.core.model.ads.AdSlot;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The FreeWheel schedule the ad listeners and the live ad path rest on. */
@RunWith(RobolectricTestRunner.class)
public class VastParserTest {
    /**
     * Two ads: 701 with a 15.0 s creative and 702 with a 30 s creative. The preroll slot
     * references both ads. The midroll slot at 300.0 references 702 again with replicaId 2, so one
     * ad can appear in more than one slot.
     */
    private static final String XML = "<adResponse><ads><ad adId=\"701\" adUnit=\"_fw_video\"><creatives>"
            + "<creative creativeId=\"801\" duration=\"15.0\"/></creatives></ad>"
            + "<ad adId=\"702\" adUnit=\"_fw_video\"><creatives><creative creativeId=\"802\" duration=\"30\"/></creatives></ad></ads>"
            + "<siteSection><videoPlayer><videoAsset><adSlots>"
            + "<temporalAdSlot customId=\"pre\" timePosition=\"0\" timePositionClass=\"preroll\"><selectedAds>"
            + "<adReference adId=\"701\" creativeId=\"801\" creativeRenditionId=\"901\" replicaId=\"1\"/>"
            + "<adReference adId=\"702\" creativeId=\"802\" creativeRenditionId=\"902\" replicaId=\"1\"/></selectedAds></temporalAdSlot>"
            + "<temporalAdSlot customId=\"mid\" timePosition=\"300.0\" timePositionClass=\"midroll\"><selectedAds>"
            + "<adReference adId=\"702\" creativeId=\"802\" creativeRenditionId=\"902\" replicaId=\"2\"/></selectedAds></temporalAdSlot>"
            + "</adSlots></videoAsset></videoPlayer></siteSection></adResponse>";

    @Test
    public void slotsTakeTheirCreativesDurations() throws Exception {
        AdSchedule schedule = new VastParser().parse(XML);
        // There are two ad elements even though the slots hold three ad references.
        assertEquals(2, schedule.ads.size());
        AdSlot pre = schedule.adSlots.get(0);
        AdSlot mid = schedule.adSlots.get(1);
        // The slot duration is the sum of its referenced creatives, 15.0 + 30 = 45, and the string
        // is expected with no fraction ("45", not "45.0").
        assertEquals("45", pre.effectiveDuration);
        // The creative's "15.0" comes back as the whole number 15.
        assertEquals(15, pre.adRef.get(0).duration);
        // The position "300.0" is normalised to "300" in the same way as the duration.
        assertEquals("300", mid.effectiveTimePosition);
        assertEquals("midroll", mid.timePositionClass);
        // Null input gives a null schedule rather than an exception.
        assertNull(new VastParser().parse(null));
    }

    @Test
    public void theLiveAdIsPlacedAtThePlayhead() throws Exception {
        VastParser parser = new VastParser();
        AdSchedule schedule = parser.parse(XML);
        // Only the preroll slot references ad 701, so one slot is returned, and its effective
        // position becomes the playhead value 1234.
        List<AdSlot> slots = parser.liveAdListWithDuration(schedule, "701", 1234);
        assertEquals(1, slots.size());
        assertEquals("pre", slots.get(0).customId);
        assertEquals("1234", slots.get(0).effectiveTimePosition);
        // An ad id that no slot references gives an empty list, not null.
        assertTrue(parser.liveAdListWithDuration(schedule, "999", 1234).isEmpty());
    }
}
