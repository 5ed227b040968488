package com.draratro.snei.np.android.sso.client;

import java.util.Collections;
import java.util.Set;

/**
 * Configuration of the SSO client: which SSO service app it may bind to (package, accepted signing
 * certificate SHA-1 fingerprints) and how. The default names no service app.
 */
public class ClientConfig {

    public String getPackageName() {
        return null;
    }

    public Set<String> getSignatureFingerprintSet() {
        return Collections.emptySet();
    }

    public String getServiceActionName() {
        return "com.draratro.snei.np.android.sso.service.action.BIND";
    }

    public String getServiceClassName() {
        return "com.draratro.snei.np.android.sso.service.SsoService";
    }
}
