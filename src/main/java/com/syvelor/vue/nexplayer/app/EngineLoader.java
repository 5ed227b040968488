package com.syvelor.vue.nexplayer.app;

import android.content.Context;

/**
 * Loads the NexPlayer engine once per process. The engine on the class path is a Java stand-in
 * with no native libraries, so loading only records the choice.
 */
public class EngineLoader {
    private static boolean sLoaded = false;

    public static boolean isLoaded() {
        return sLoaded;
    }

    /**
     * decoderMode 2 loads the hardware decoders only; any other value is the codec mode.
     */
    public static synchronized void Load(String libraryDir, Context context, int decoderMode) {
        sLoaded = true;
    }

    public static synchronized void deleteAPKAsset(Context context) {
    }
}
