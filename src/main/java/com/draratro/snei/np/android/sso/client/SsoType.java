package com.draratro.snei.np.android.sso.client;

/**
 * The ways a sign-in can run: through the account manager, the web browser, a WebView inside the
 * app, or the SSO service app.
 */
public enum SsoType {
    ACCOUNT_MANAGER,
    WEB_BROWSER,
    INAPP_WEBVIEW,
    SSO_SERVICE
}
