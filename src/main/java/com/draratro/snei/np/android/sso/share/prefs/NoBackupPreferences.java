/*
 * Opens the named SharedPreferences through the given context and mode, returning exactly what
 * Context.getSharedPreferences returns and adding nothing to that call.
 */
package com.draratro.snei.np.android.sso.share.prefs;

import android.content.Context;
import android.content.SharedPreferences;

public final class NoBackupPreferences {

    private NoBackupPreferences() {
    }

    public static SharedPreferences getNoBackupSharedPreferences(Context context, String name,
            int mode) {
        return context.getSharedPreferences(name, mode);
    }
}
