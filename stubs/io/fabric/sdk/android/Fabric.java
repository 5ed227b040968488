/*
 * Records every kit given to with; kit finds the first of a type.
 */
package io.fabric.sdk.android;

import android.content.Context;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Stand-in for Fabric (crash-reporting SDK, not served): keeps the kits the app starts. */
public final class Fabric {
    public static final List<Kit> kits = new CopyOnWriteArrayList<>();
    private static final Fabric instance = new Fabric();

    private Fabric() {
    }

    public static Fabric with(Context context, Kit... started) {
        for (Kit kit : started) {
            kits.add(kit);
        }
        return instance;
    }

    public static <T extends Kit> T kit(Class<T> type) {
        for (Kit kit : kits) {
            if (type.isInstance(kit)) {
                return type.cast(kit);
            }
        }
        return null;
    }
}
