package com.syvelor.vue.nexplayer.app.playback;

import android.util.Xml;

import com.syvelor.vue.core.model.ads.Ad2;
import com.syvelor.vue.core.model.ads.AdRendition;
import com.syvelor.vue.core.model.ads.AdSchedule;
import com.syvelor.vue.core.model.ads.AdSlot;
import com.syvelor.vue.core.model.ads.Creative;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Reads a FreeWheel SmartXML ad response: the ads with their creatives
 * (ad adId adUnit / creative creativeId duration), and the temporal ad slots
 * (temporalAdSlot customId timePosition timePositionClass / adReference adId creativeId
 * creativeRenditionId replicaId). Times are whole seconds.
 */
public class VastParser {

    /**
     * Null or empty xml gives null. A slot's effective duration is the sum of its referenced
     * creatives' durations; its effective time position is its time position.
     */
    public AdSchedule parse(String xml) throws XmlPullParserException, IOException {
        if (xml == null || xml.isEmpty()) {
            return null;
        }
        XmlPullParser parser = Xml.newPullParser();
        parser.setInput(new StringReader(xml));

        List<Ad2> ads = new ArrayList<>();
        List<AdSlot> slots = new ArrayList<>();
        Map<String, Creative> creatives = new HashMap<>();
        String adId = null;
        List<Creative> adCreatives = null;
        String[] slot = null;
        List<AdRendition> renditions = null;
        for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
            String name = parser.getName();
            if (event == XmlPullParser.START_TAG) {
                if ("ad".equals(name)) {
                    adId = parser.getAttributeValue(null, "adId");
                    adCreatives = new ArrayList<>();
                    ads.add(new Ad2(adId, parser.getAttributeValue(null, "adUnit"), adCreatives));
                } else if ("creative".equals(name) && adCreatives != null) {
                    Creative creative = new Creative(parser.getAttributeValue(null, "creativeId"),
                            seconds(parser.getAttributeValue(null, "duration")), adId);
                    adCreatives.add(creative);
                    creatives.put(adId + "/" + creative.creativeId, creative);
                } else if ("temporalAdSlot".equals(name)) {
                    slot = new String[] {parser.getAttributeValue(null, "customId"),
                            seconds(parser.getAttributeValue(null, "timePosition")),
                            parser.getAttributeValue(null, "timePositionClass")};
                    renditions = new ArrayList<>();
                } else if ("adReference".equals(name) && renditions != null) {
                    renditions.add(new AdRendition(parser.getAttributeValue(null, "adId"),
                            parser.getAttributeValue(null, "creativeId"),
                            parser.getAttributeValue(null, "creativeRenditionId"),
                            parser.getAttributeValue(null, "replicaId")));
                }
            } else if (event == XmlPullParser.END_TAG) {
                if ("ad".equals(name)) {
                    adCreatives = null;
                } else if ("temporalAdSlot".equals(name) && slot != null) {
                    int duration = 0;
                    for (AdRendition rendition : renditions) {
                        Creative creative = creatives.get(rendition.adId + "/" + rendition.creativeId);
                        if (creative != null) {
                            rendition.setDuration(Integer.parseInt(creative.duration));
                            duration += rendition.duration;
                        }
                    }
                    slots.add(new AdSlot(slot[0], String.valueOf(duration), slot[1], slot[1], slot[2], renditions));
                    slot = null;
                    renditions = null;
                }
            }
        }
        return new AdSchedule(ads, slots);
    }

    /**
     * The slots that hold the ad fwAdId (the ID3 TIT2 of a live stream), with their effective time
     * position moved to nowSec, where that ad is playing. Empty when none holds it.
     */
    public List<AdSlot> liveAdListWithDuration(AdSchedule schedule, String fwAdId, long nowSec) {
        List<AdSlot> live = new ArrayList<>();
        if (schedule == null || schedule.adSlots == null || fwAdId == null) {
            return live;
        }
        for (AdSlot slot : schedule.adSlots) {
            for (AdRendition rendition : slot.adRef) {
                if (fwAdId.equals(rendition.adId)) {
                    slot.effectiveTimePosition = String.valueOf(nowSec);
                    live.add(slot);
                    break;
                }
            }
        }
        return live;
    }

    /**
     * "30.5" gives "30"; a missing or unreadable value gives "0".
     */
    private static String seconds(String value) {
        try {
            return String.valueOf((int) Double.parseDouble(value));
        } catch (NumberFormatException | NullPointerException e) {
            return "0";
        }
    }
}
