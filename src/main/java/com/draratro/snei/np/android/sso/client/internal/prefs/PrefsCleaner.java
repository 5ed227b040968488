/*
 * Clears the no-backup shared preferences file named rxc, either always or only when the token
 * saved under TUH differs from a given one. The instance methods forward to static ones, and each
 * static path holds one class-wide lock, so clears from separate delegates never run at the same
 * time. Each returns true only when a commit succeeded.
 */
package com.draratro.snei.np.android.sso.client.internal.prefs;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.draratro.snei.np.android.sso.client.SsoType;
import com.draratro.snei.np.android.sso.share.prefs.NoBackupPreferences;

public class PrefsCleaner {

    private static Object lock = new Object();

    private final Context context;
    private final SsoType clientConfig;

    public PrefsCleaner(Context context, SsoType clientConfig) {
        this.context = context;
        this.clientConfig = clientConfig;
    }

    public boolean clearAll() {
        return clear(context);
    }

    public boolean clearIfTokenChanged(String newToken) {
        return clearIfTokenChanged(context, newToken);
    }

    public static boolean clear(Context context) {
        synchronized (lock) {
            return clearPreferences(context);
        }
    }

    public static boolean clearIfTokenChanged(Context context, String newToken) {
        synchronized (lock) {
            SharedPreferences prefs = getPreferences(context);
            if (prefs == null) {
                return false;
            }

            // An empty new token always clears; otherwise a missing or different stored token
            // clears. Stored "a" and new "b" clears, while stored "a" and new "a" returns false
            // without writing.
            boolean needClear = TextUtils.isEmpty(newToken);
            if (!needClear) {
                String oldToken = prefs.getString("TUH", null);
                needClear = TextUtils.isEmpty(oldToken) || !oldToken.equals(newToken);
            }
            if (needClear) {
                return clearPreferences(context);
            } else {
                return false;
            }
        }
    }

    private static boolean clearPreferences(Context context) {
        SharedPreferences prefs = getPreferences(context);
        if (prefs == null) {
            return false;
        }

        SharedPreferences.Editor editor = prefs.edit();
        editor.clear();
        // commit writes synchronously and reports success, which becomes the return value.
        return editor.commit();
    }

    /**
     * When this returns null, the callers above return false without clearing.
     */
    private static SharedPreferences getPreferences(Context context) {
        return NoBackupPreferences.getNoBackupSharedPreferences(context,
                "rxc", Context.MODE_PRIVATE);
    }

}
