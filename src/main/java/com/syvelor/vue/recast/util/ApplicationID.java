/*
 * Stores and reads the cast receiver application id in the private "vue_cast_module" preferences
 * under "app_id", the same file and key that util.SharedPreferences uses, so an id set through
 * either class is seen by both. When nothing is stored, get returns the environment's default id
 * from the string resources.
 */
package com.syvelor.vue.recast.util;

import android.content.Context;

public class ApplicationID {

    private static final String KEY_SHARED_PREFS = "vue_cast_module";
    private static final String KEY_CAST_APP_ID = "app_id";

    private static String getEnvironmentDefaultCastApplicationID(Context context, String environment) {
        String packageName = context.getPackageName();
        return context.getString(context.getResources().getIdentifier("cast_app_id_" + environment, "string", packageName));
    }

    private static android.content.SharedPreferences getSharedPreferences(Context context) {
        return context.getSharedPreferences(KEY_SHARED_PREFS, Context.MODE_PRIVATE);
    }

    public static boolean set(Context context, String castApplicationId) {
        return getSharedPreferences(context).edit().putString(KEY_CAST_APP_ID, castApplicationId).commit();
    }

    public static String get(Context context, String environment) {
        // The default is resolved before the stored value is read, so the environment's resource
        // must exist even when an id has been saved.
        String defValue = getEnvironmentDefaultCastApplicationID(context, environment);
        return getSharedPreferences(context).getString(KEY_CAST_APP_ID, defValue);
    }

}
