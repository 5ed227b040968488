/*
 * Keeps a cast application id in the same private preferences file and key as ApplicationID,
 * falling back to a per-environment string resource when none is stored. The two-argument getter
 * passes null to the three-argument one.
 */
package com.syvelor.vue.recast.util;

import android.content.Context;

public class SharedPreferences {

    private static final String KEY_SHARED_PREFS = "vue_cast_module";
    public static final String KEY_CAST_APP_ID = "app_id";

    public static String getEnvironmentDefaultCastApplicationID(Context context, String environment) {
        String packageName = context.getPackageName();
        // Looks up a string resource named "cast_app_id_" plus the environment in the app's own
        // package; for example, environment "qa" resolves cast_app_id_qa. getIdentifier yields 0
        // when no such resource exists, and getString then throws.
        return context.getString(context.getResources().getIdentifier("cast_app_id_" + environment, "string", packageName));
    }

    private static android.content.SharedPreferences getSharedPreferences(Context context) {
        return context.getSharedPreferences(KEY_SHARED_PREFS, Context.MODE_PRIVATE);
    }

    public static boolean setCastApplicationID(Context context, String castApplicationId) {
        // commit writes synchronously and returns whether the write succeeded.
        return getSharedPreferences(context).edit().putString(KEY_CAST_APP_ID, castApplicationId).commit();
    }

    // The fallback is always the environment's default id; defValue is not used.
    public static String getCastApplicationID(Context context, String environment, String defValue) {
        String environmentDefault = getEnvironmentDefaultCastApplicationID(context, environment);
        // The resource default is resolved on every call, even when a stored id exists.
        return getSharedPreferences(context).getString(KEY_CAST_APP_ID, environmentDefault);
    }

    public static String getCastApplicationID(Context context, String environment) {
        return getCastApplicationID(context, environment, null);
    }

}
