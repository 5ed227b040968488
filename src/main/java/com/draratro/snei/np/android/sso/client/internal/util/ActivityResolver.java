package com.draratro.snei.np.android.sso.client.internal.util;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import java.lang.reflect.Modifier;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Finds, for each abstract activity of the library, the app's activity in the manifest that
 * implements it.
 */
public class ActivityResolver {

    private final Context context;

    public ActivityResolver(Context context) {
        this.context = context;
    }

    /** Maps each filter to its implementation, or to null when the manifest has none. */
    public Map<Class<? extends Activity>, Class<? extends Activity>> resolve(
            List<Class<? extends Activity>> filters) {
        Map<Class<? extends Activity>, Class<? extends Activity>> resolved = new HashMap<>();
        ActivityInfo[] activities = null;
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(
                    context.getPackageName(), PackageManager.GET_ACTIVITIES);
            activities = info.activities;
        } catch (PackageManager.NameNotFoundException e) {
            // resolves nothing
        }
        for (Class<? extends Activity> filter : filters) {
            resolved.put(filter, find(filter, activities));
        }
        return resolved;
    }

    private Class<? extends Activity> find(Class<? extends Activity> filter, ActivityInfo[] activities) {
        if (activities == null) {
            return null;
        }
        for (ActivityInfo activity : activities) {
            try {
                Class<?> cls = Class.forName(activity.name, false, context.getClassLoader());
                if (filter.isAssignableFrom(cls) && !Modifier.isAbstract(cls.getModifiers())) {
                    return cls.asSubclass(Activity.class);
                }
            } catch (ClassNotFoundException | LinkageError e) {
                // not an activity of this build
            }
        }
        return null;
    }
}
