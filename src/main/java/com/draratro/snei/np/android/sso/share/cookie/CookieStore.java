package com.draratro.snei.np.android.sso.share.cookie;

import android.content.Context;
import android.net.Uri;
import android.webkit.CookieManager;

/**
 * The WebView's cookies, which hold the sign-in session (npsso).
 */
public class CookieStore {

    private final CookieManager cookieManager;

    public CookieStore(Context context) {
        this.cookieManager = CookieManager.getInstance();
    }

    /** The Cookie header the WebView would send to uri, or null. */
    public String getCookie(Uri uri) {
        return cookieManager.getCookie(uri.toString());
    }

    /** Writes the cookies to storage. */
    public void sync() {
        cookieManager.flush();
    }
}
