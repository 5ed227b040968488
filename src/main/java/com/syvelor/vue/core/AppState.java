/*
 * Global mutable statics for the app context and a start time, unset until assigned.
 */
package com.syvelor.vue.core;

import android.content.Context;

public class AppState {
    public static Context appContext = null;
    public static long startTimeMS = 0;
}
