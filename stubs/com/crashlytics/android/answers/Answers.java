package com.crashlytics.android.answers;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import io.fabric.sdk.android.Fabric;
import io.fabric.sdk.android.Kit;

/** Stand-in for Answers (event-analytics kit, not served): keeps the events the app logs. */
public class Answers extends Kit {
    public final List<Object> events = new CopyOnWriteArrayList<>();

    /** The kit that Fabric.with started, or null before that. */
    public static Answers getInstance() {
        return Fabric.kit(Answers.class);
    }

    public void logCustom(CustomEvent event) {
        events.add(event);
    }

    public void logLogin(LoginEvent event) {
        events.add(event);
    }
}
