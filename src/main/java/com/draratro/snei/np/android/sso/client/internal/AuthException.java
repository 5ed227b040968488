/*
 * An exception that carries a copy of a bundle's entries as extras for the caller to read.
 */
package com.draratro.snei.np.android.sso.client.internal;

import android.os.Bundle;

public class AuthException extends Exception {
    private final Bundle extras = new Bundle();

    public AuthException(Bundle bundle) {
        extras.putAll(bundle);
    }

    public Bundle getExtras() {
        return extras;
    }
}
