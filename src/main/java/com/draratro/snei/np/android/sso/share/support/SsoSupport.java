package com.draratro.snei.np.android.sso.share.support;

import android.content.Context;
import android.content.pm.PackageManager;
import android.provider.Settings;

import java.util.Collection;
import java.util.Collections;

/**
 * Device facts the SSO flows need: a device id, and the permission that reads the device id of
 * the account provider app when that app is installed.
 */
public final class SsoSupport {

    private static final String DUID_READ_PERMISSION =
            "com.draratro.snei.np.android.account.provider.permission.DUID_READ_PROVIDER";

    private final Context context;

    private SsoSupport(Context context) {
        this.context = context;
    }

    public static SsoSupport newInstance(Context context) {
        return new SsoSupport(context.getApplicationContext());
    }

    /** The device id in hex, used when the client gives none. */
    public String generateDuidString() {
        String androidId = Settings.Secure.getString(context.getContentResolver(),
                Settings.Secure.ANDROID_ID);
        StringBuilder hex = new StringBuilder();
        for (byte b : String.valueOf(androidId).getBytes()) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }

    /** The permission is required only where the provider app defines it. */
    public static Collection<String> getRequiredPermissions(Context context) {
        try {
            context.getPackageManager().getPermissionInfo(DUID_READ_PERMISSION, 0);
            return Collections.singleton(DUID_READ_PERMISSION);
        } catch (PackageManager.NameNotFoundException e) {
            return Collections.emptySet();
        }
    }
}
