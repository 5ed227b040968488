package com.draratro.snei.np.android.sso.client.internal.util;

import android.text.TextUtils;

/**
 * Holds the process's PD:R token, which every authorization request sends along. It starts empty.
 */
public final class TokenHelper {

    private static final TokenHelper INSTANCE = new TokenHelper();

    private String token = "";

    private TokenHelper() {
    }

    public static TokenHelper getInstance() {
        return INSTANCE;
    }

    public synchronized String getToken() {
        return token;
    }

    /** Adopts a non-empty token; returns false for an empty one. */
    public synchronized boolean verify(String newToken) {
        if (TextUtils.isEmpty(newToken)) {
            return false;
        }
        token = newToken;
        return true;
    }
}
