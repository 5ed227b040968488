// Stand-in for the NexPlayer engine's platform layer factory (com.nexstreaming.nexplayerengine).
package com.nexstreaming.nexplayerengine;

import android.content.Context;

public class NexALFactory {
    public boolean init(Context context, String model, int renderMode, int logLevel, int colorFormat) {
        return context != null;
    }

    public void release() {}
}
