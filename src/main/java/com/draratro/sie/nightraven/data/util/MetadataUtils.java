/*
 * Turns profile data and channel DAI metadata into short codes and identifiers: a gender digit, an
 * age band, coverage, a csid and a profile per video type, and a segment list from an McidEvent.
 * The csid and profile lookups share one pattern: take the value for the given video type when the
 * metadata has it, else a built-in fallback, and return null when the dai block is absent.
 */
package com.draratro.sie.nightraven.data.util;

import com.draratro.sie.nightraven.data.model.Airing.Badge;
import com.draratro.sie.nightraven.data.model.ChannelMetadataList.ChannelMetadata;
import com.draratro.sie.nightraven.data.model.ChannelMetadataList.ChannelMetadata.DAI;
import com.draratro.sie.nightraven.data.model.McidEvent;

import java.text.ParseException;
import java.util.Date;

import org.json.JSONArray;

public class MetadataUtils {

    /**
     * M gives "0" and F gives "1", ignoring case; null or anything else, e.g. "X", gives "2".
     */
    public static String genderCode(String genderCode) {
        if (genderCode == null) genderCode = "";
        return "" + (genderCode.equalsIgnoreCase("M") ? 0 :
                        (genderCode.equalsIgnoreCase("F") ? 1 : 2));
    }

    /**
     * Parses an ISO-8601 UTC birthdate and maps the age to a band code; null or unparsable input
     * gives "E", the same code as ages over 54.
     */
    public static String ageCode(String birthdateCode) {
        if (birthdateCode != null) {
            try {
                Date birthdate = SunsetDates.iso8601.parse(birthdateCode);
                // Age in whole years, counting 365-day years
                long diffMillis = SunsetDates.now() - birthdate.getTime();
                long diffSeconds = diffMillis / 1000;
                long diffMinutes = diffSeconds / 60;
                long diffHours = diffMinutes / 60;
                long diffDays = diffHours / 24;
                long diffYears = diffDays / 365;
                // Bands are inclusive upper bounds: 30 years is past 24 and at most 34, giving
                // "AC". A birthdate in the future gives an age of zero or less and so "A".
                if (diffYears <= 17) return "A";
                if (diffYears <= 24) return "AB";
                if (diffYears <= 34) return "AC";
                if (diffYears <= 49) return "FD";
                if (diffYears <= 54) return "FE";
                return "E";
            } catch (ParseException ex) {
                return "E";
            }
        } else {
            return "E";
        }
    }

    /**
     * Returns the DAI coverage, or "none" when the metadata, its dai block or the coverage itself
     * is missing.
     */
    public static String coverage(ChannelMetadata metadata) {
        if (metadata != null) {
            if (metadata.dai != null) {
                if (metadata.dai.coverage != null) {
                    return metadata.dai.coverage;
                }
            }
        }
        return "none";
    }

    /**
     * Returns null only when the metadata or its dai block is missing; otherwise the result is
     * lower-cased.
     */
    public static String csid(String prefix, Badge videoType, ChannelMetadata metadata) {
        if (metadata != null) {
            if (metadata.dai != null) {
                String fallback = prefix + "_";
                DAI.CSID csid = metadata.dai.csid;
                // VOD and every type without its own case (NEW, COMING_UP, UNAVAILABLE) use
                // csid.vod. When the chosen csid value is missing the fallback is the prefix, an
                // underscore and the type name, e.g. prefix "app" with DVR gives "app_dvr" after
                // lower-casing.
                String out = csid != null && csid.vod != null ? csid.vod : fallback + videoType.name();
                switch (videoType) {
                    case LIVE:
                        out = csid != null && csid.live != null ? csid.live : fallback + videoType.name();
                        break;
                    case DVR:
                        out = csid != null && csid.dvr != null ? csid.dvr : fallback + videoType.name();
                        break;
                    case CATCHUP:
                        // Catch-up reads csid.c3 and falls back to prefix_c3 rather than to the
                        // enum name.
                        out = csid != null && csid.c3 != null ? csid.c3 : fallback + "c3";
                        break;
                }
                return out.toLowerCase();
            }
        }
        return null;
    }

    /**
     * Unlike csid, returns null when the dai block has no profile, and keeps the case of its
     * result. VOD and every type without its own case use profile.vod; LIVE, DVR and CATCHUP share
     * one fallback string and VOD has another.
     */
    public static String profile(Badge videoType, ChannelMetadata metadata) {
        if (metadata != null) {
            if (metadata.dai != null) {
                if (metadata.dai.profile != null) {
                    DAI.Profile profile = metadata.dai.profile;
                    String out = profile.vod != null ? profile.vod : "NETWORK_ID:example_hls_vod_android_production";
                    switch (videoType) {
                        case LIVE:
                            out = profile.live != null ? profile.live : "NETWORK_ID:example_hls_android_production";
                            break;
                        case DVR:
                            out = profile.dvr != null ? profile.dvr : "NETWORK_ID:example_hls_android_production";
                            break;
                        case CATCHUP:
                            out = profile.c3 != null ? profile.c3 : "NETWORK_ID:example_hls_android_production";
                            break;
                        case VOD:
                            break;
                    }
                    return out;
                }
            }
        }
        return null;
    }

    /**
     * Collects the values of segments named freewheel, in any case, into a JSONArray, so
     * "seg=a;seg=b" yields "a" and "b". Null data, segment lists, entries, names or values are
     * skipped, so the result may be empty but is never null.
     */
    public static JSONArray mcidSegments(McidEvent data) {
        JSONArray segments = new JSONArray();
        if (data != null && data.segments != null) {
            for (McidEvent.Segment segment : data.segments) {
                if (segment != null) {
                    if (segment.name != null) {
                        if (segment.name.equalsIgnoreCase("freewheel")) {
                            // replaceAll removes every seg= occurrence, not only a leading one,
                            // before splitting on semicolons; an empty value adds one empty
                            // string.
                            String[] split = segment.value != null ? segment.value.replaceAll("seg=", "").split(";") : new String[0];
                            for (String seg : split) {
                                segments.put(seg);
                            }
                        }
                    }
                }
            }
        }
        return segments;
    }
}
