/*
 * Holds one image URL per aspect ratio and picks the one whose ratio is nearest to a requested
 * width and height. A static map from field name to width-over-height ratio is built on first use
 * and shared by all instances. The chosen name is read back as a public field through reflection,
 * so each key must match a field name exactly.
 */
package com.draratro.sie.nightraven.data.model;

import com.jsoniter.annotation.JsonIgnore;
import com.jsoniter.annotation.JsonProperty;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

@SuppressWarnings("unused")
public class BackgroundFormats {
    @JsonProperty(from = "4x3_landscape")
    public String landscape4x3;
    @JsonProperty(from = "4x3_portrait")
    public String portrait4x3;
    @JsonProperty(from = "16x9_portrait")
    public String portrait16x9;
    @JsonProperty(from = "16x10_portrait")
    public String portrait16x10;
    @JsonProperty(from = "16x10_landscape")
    public String landscape16x10;
    @JsonProperty(from = "iphonex_portrait")
    public String portraitIphoneX;
    @JsonProperty(from = "iphonex_landscape")
    public String landscapeIphoneX;
    @JsonIgnore
    private static Set<Map.Entry<String, Double>> aspectRatioEntrySet;

    // Keys are the names of the URL fields above, read back via reflection
    @JsonIgnore
    private static Set<Map.Entry<String, Double>> getAspectRatioEntrySet() {
        // Built on first call. Ratios are width divided by height, so landscape values are above 1
        // and portrait values below 1.
        if (aspectRatioEntrySet == null) {
            Map<String, Double> map = new HashMap<>();
            map.put("landscape4x3", 4.0/3.0);
            map.put("portrait4x3", 3.0/4.0);
            map.put("portrait16x9", 9.0/16.0);
            map.put("portrait16x10", 10.0/16.0);
            map.put("landscape16x10", 16.0/10.0);
            map.put("portraitIphoneX", 0.510899182561308);
            map.put("landscapeIphoneX", 1.9573333333333334);
            aspectRatioEntrySet = map.entrySet();
        }
        return aspectRatioEntrySet;
    }

    @JsonIgnore
    public String getClosestMatchUrl(double width, double height) {
        // Example: 1920 by 1080 gives about 1.778, which is 0.178 from 1.6 and 0.180 from 1.957,
        // so landscape16x10 narrowly beats landscapeIphoneX. A zero height gives Infinity or NaN,
        // no difference falls below Double.MAX_VALUE, and null is returned.
        double inputAspectRatio = width / height;
        double closestDiff = Double.MAX_VALUE;
        String closestAspectRatioKey = null;
        for (Map.Entry<String, Double> entry : getAspectRatioEntrySet()) {
            double diff = Math.abs(inputAspectRatio - entry.getValue());
            // Strict less-than keeps the first entry on a tie, and HashMap iteration order decides
            // which entry comes first.
            if (diff < closestDiff) {
                closestAspectRatioKey = entry.getKey();
                closestDiff = diff;
            }
        }
        if (closestAspectRatioKey != null) {
            try {
                // If the chosen field is null in the JSON, null is returned rather than the URL of
                // the next closest ratio; reflection failures are printed and also give null.
                return (String) BackgroundFormats.class.getField(closestAspectRatioKey).get(this);
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
        return null;
    }
}
