package com.draratro.snei.np.android.sso.client;

import android.os.Bundle;

/**
 * Told of sign-in changes made outside the app, such as a sign-out in the SSO service app.
 */
public interface ExternalSsoEventListener {
    void onExternalSsoEvent(SsoClient.ExternalEventType type, Bundle data);
}
