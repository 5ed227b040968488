/*
 * Records named timestamps in a shared static map and computes the wall-clock time between two of
 * them. mark stores a new entry under its name and replaces any earlier one. markOnce keeps the
 * first entry for a name. measure subtracts the clock times of two named marks. markPause only
 * sets a flag that getWasPaused reports.
 */
package com.syvelor.vue.core.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Helper class to measure performance
 */
public class PerformanceTimer {
    public static final String TAG = PerformanceTimer.class.getName();

    /**
     * Keyed by mark name, so marking the same name twice keeps only the latest time.
     */
    static final Map<String, Mark> mMarks = new HashMap<>();

    static final List<Measure> mPauseMeasures = new ArrayList<>();

    private static boolean wasPaused = false;

    public static class Mark {
        private Mark() {}

        /**
         * Both fields are set when the Mark is constructed. The nanoTime value appears only in the
         * log, while measure uses clockTime in milliseconds.
         */
        public long startTime = System.nanoTime();
        public long clockTime = System.currentTimeMillis();
    }

    public static class Measure extends Mark {
        private Measure(long start, long end) {
            super();
            this.startTimeMillis = start;
            this.endTimeMillis = end;
        }

        public long startTimeMillis;
        public long endTimeMillis;

        /**
         * Uses only the two millisecond fields; the construction-time stamps inherited from Mark
         * play no part.
         */
        public double getDurationMillis() {
            return this.endTimeMillis - this.startTimeMillis;
        }
    }

    public static void mark(String markName){
        Mark pm = new Mark();
        Logger2.i(TAG, markName + ": " + pm.startTime);
        mMarks.put(markName, pm);
    }

    public static void markPause() {
        wasPaused = true;
    }

    public static void markResume() {
    }

    //mark once
    public static void markOnce(String anchor){
        Mark mark = mMarks.get(anchor);
        if (mark != null) {
            return;
        }
        mark(anchor);
    }

    /**
     * Returns null if either mark is missing or the end comes before the start. For example, clock
     * times of 1000 and 1250 give a Measure of 250 ms; 1000 and 900 give null.
     */
    public static Measure measure(String measureName, String startAnchor, String endAnchor) {
        Mark startMark = mMarks.get(startAnchor);
        if (startMark != null) {
            Mark endMark = mMarks.get(endAnchor);
            if (endMark != null) {
                long totalTime = endMark.clockTime - startMark.clockTime;
                long pausedTime = 0;

                double curDuration = totalTime - pausedTime;
                if (curDuration >= 0) {
                    Measure perfMeasure = new Measure(startMark.clockTime, endMark.clockTime - pausedTime);
                    Logger2.i(TAG, measureName + ": " + perfMeasure.getDurationMillis());
                    return perfMeasure;
                }
            }
        }
        return null;
    }

    /**
     * Returns 0 for a name that was never marked.
     */
    public static long getMarkClockTime(String markerName){
        Mark marker = PerformanceTimer.mMarks.get(markerName);
        if (marker == null) {
            return 0;
        }
        return marker.clockTime;
    }

    public static boolean getWasPaused() {
        return wasPaused;
    }

}
