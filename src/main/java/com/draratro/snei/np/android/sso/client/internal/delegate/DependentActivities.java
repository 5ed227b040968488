/*
 * Resolves a list of Activity classes once, at construction, through ActivityResolver, and logs
 * each result. The outcome is a map from each requested class to the class it resolved to, with
 * null where none was found. Lookups read that map, and isResolved is false as soon as any entry
 * maps to null.
 */
package com.draratro.snei.np.android.sso.client.internal.delegate;

import android.app.Activity;

import com.draratro.snei.np.android.sso.client.internal.util.ActivityResolver;
import com.draratro.snei.np.android.sso.share.log.Log2;

import java.util.List;
import java.util.Map;

public abstract class DependentActivities {

    private static final String TAG = DependentActivities.class.getSimpleName();

    private final Map<Class<? extends Activity>, Class<? extends Activity>> dependencies;

    public DependentActivities(ActivityResolver activityResolver,
            List<Class<? extends Activity>> filters) {

        this.dependencies = activityResolver.resolve(filters);
        logResolution();
    }

    /**
     * @param dependent Dependent activity class.
     * @return Dependency activity class. If dependency activity is not found,
     *         return <code>null</code>.
     */
    public Class<? extends Activity> getDependentActivity(
            Class<? extends Activity> dependent) {
        // Also returns null for a class that was not among the filters.
        return dependencies.get(dependent);
    }

    public boolean isResolved() {
        // Any single unresolved entry fails the whole set; an empty map counts as resolved.
        if (dependencies.containsValue(null)) {
            Log2.debug(TAG, "Dependent activity is not found.");
            return false;
        }
        return true;
    }

    private void logResolution() {
        for (Map.Entry<Class<? extends Activity>, Class<? extends Activity>> entry
                : dependencies.entrySet()) {
            Class<? extends Activity> dependency = entry.getKey();
            Class<? extends Activity> dependent = entry.getValue();

            // A null value marks a requested class the resolver could not match.
            if (dependent == null) {
                Log2.debug(TAG, "[NG] %s --> (not found)", dependency.getSimpleName());
            } else {
                Log2.debug(TAG, "[OK] %s --> %s",
                        dependency.getSimpleName(), dependent.getSimpleName());
            }
        }
    }

}
