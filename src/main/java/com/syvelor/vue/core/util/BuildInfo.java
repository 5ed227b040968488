/*
 * Holds build metadata in static fields that a single init call fills in; until init runs, the
 * strings stay null and the TV flags stay false. init also sets the two device flags by comparing
 * the flavor without regard to case.
 */
package com.syvelor.vue.core.util;

public class BuildInfo {
    public static boolean DEBUG;
    public static String APPLICATION_ID;
    public static String BUILD_TYPE;
    public static String FLAVOR;
    public static int VERSION_CODE;
    public static String VERSION_NAME;
    public static boolean isAndroidTV = false;
    public static boolean isFireTV = false;
    public static String VARIANT;

    public static void init(boolean debug, String applicationId, String buildType, String flavor, int versionCode, String versionName, String variant) {
        DEBUG = debug;
        APPLICATION_ID = applicationId;
        BUILD_TYPE = buildType;
        FLAVOR = flavor;
        VERSION_CODE = versionCode;
        VERSION_NAME = versionName;
        VARIANT = variant;

        // FLAVOR must not be null here, or equalsIgnoreCase throws; for example, a flavor of "ATV"
        // sets isAndroidTV and leaves isFireTV false.
        isAndroidTV = FLAVOR.equalsIgnoreCase("atv");
        isFireTV = FLAVOR.equalsIgnoreCase("firetv");
    }
}
