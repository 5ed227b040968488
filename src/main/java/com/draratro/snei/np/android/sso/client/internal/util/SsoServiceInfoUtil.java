/*
 * Resolves the SSO service package named in the client configuration into an install status and
 * version numbers. Every signing certificate is first checked against the configured SHA-1
 * fingerprints. A missing configuration or an uninstalled package gives null; an unsigned package,
 * or any signer that doesn't match, throws SsoMalformedException.
 */
package com.draratro.snei.np.android.sso.client.internal.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;

import com.draratro.snei.np.android.sso.client.InstallStatus;
import com.draratro.snei.np.android.sso.client.SsoMalformedException;
import com.draratro.snei.np.android.sso.client.SsoSpec;
import com.draratro.snei.np.android.sso.client.SsoType;
import com.draratro.snei.np.android.sso.client.internal.session.SessionHolder;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Set;

/**
 * Looks up the SSO service app that the client configuration names.
 */
public final class SsoServiceInfoUtil {

    private SsoServiceInfoUtil() {
    }

    public static final class SsoServiceInfo {
        public InstallStatus status;
        /** The app's version code stands for the capability it offers. */
        public int capabilityVersion;
        public int requiredVersion;
    }

    /**
     * Null when no service app is configured or installed. A signer outside the configured
     * fingerprints means a counterfeit app.
     */
    @SuppressWarnings("deprecation")
    public static SsoServiceInfo getServiceInfo(Context context) throws SsoMalformedException {
        // With the default ClientConfig this is null, so the method returns null at once.
        String packageName = SessionHolder.getClient().getPackageName();
        if (packageName == null) {
            return null;
        }
        PackageInfo info;
        try {
            info = context.getPackageManager().getPackageInfo(packageName,
                    PackageManager.GET_SIGNATURES);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
        // With an empty fingerprint set, such as the default one, every signed package fails the
        // check below.
        Set<String> accepted = SessionHolder.getClient().getSignatureFingerprintSet();
        if (info.signatures == null || info.signatures.length == 0) {
            throw new SsoMalformedException(packageName + " is not signed");
        }
        // Every signer must match, not just one: a package signed by two certificates needs both
        // fingerprints in the set.
        for (Signature signature : info.signatures) {
            if (!accepted.contains(sha1(signature.toByteArray()))) {
                throw new SsoMalformedException(packageName + " has an unknown signer");
            }
        }
        SsoServiceInfo serviceInfo = new SsoServiceInfo();
        // A disabled app, or one without application info, counts as installed but unavailable.
        serviceInfo.status = info.applicationInfo != null && info.applicationInfo.enabled
                ? InstallStatus.INSTALLED_AVAILABLE : InstallStatus.INSTALLED_UNAVAILABLE;
        // The installed version code is used as the capability version and is compared with
        // requiredVersion.
        serviceInfo.capabilityVersion = info.versionCode;
        // SsoSpec returns the same constant for every type, so the required version is 1.
        serviceInfo.requiredVersion = new SsoSpec(SsoType.SSO_SERVICE).getCapabilityVersion();
        return serviceInfo;
    }

    /**
     * Uppercase hex, two digits per byte, with no separators; configured fingerprints must use
     * this exact form to match.
     */
    private static String sha1(byte[] data) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-1").digest(data)) {
                hex.append(String.format("%02X", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
