package com.draratro.sie.nightraven.data.util;

public class TimeUtils {

    /**
     * "HH:MM:SS" to seconds, e.g. "00:12:30" gives 750. Text that isn't three numbers gives 0.
     */
    public static int hhmmssToSeconds(String hhmmss) {
        String[] parts = hhmmss.split(":");
        if (parts.length != 3) return 0;
        try {
            return Integer.parseInt(parts[0].trim()) * 3600 + Integer.parseInt(parts[1].trim()) * 60 + Integer.parseInt(parts[2].trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
