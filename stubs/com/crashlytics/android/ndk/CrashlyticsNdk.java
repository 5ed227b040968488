package com.crashlytics.android.ndk;

import io.fabric.sdk.android.Kit;

/** Stand-in for the Crashlytics native-crash kit (crash-reporting SDK, not served). */
public class CrashlyticsNdk extends Kit {
}
