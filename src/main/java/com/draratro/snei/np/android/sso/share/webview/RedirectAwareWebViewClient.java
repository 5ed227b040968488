package com.draratro.snei.np.android.sso.share.webview;

import android.net.Uri;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Decides, for each URL the sign-in page navigates to, whether it is the redirect that ends the
 * flow, a page that may load in the WebView, or an outbound link.
 */
public abstract class RedirectAwareWebViewClient extends WebViewClient {

    private final Uri requestUri;
    private final Uri redirectUri;

    public RedirectAwareWebViewClient(Uri requestUri, Uri redirectUri) {
        this.requestUri = requestUri;
        this.redirectUri = redirectUri;
    }

    protected abstract boolean onOutboundUri(WebView view, Uri uri);

    protected abstract void onRedirect(WebView view, Uri uri);

    protected abstract void onExternalBrowserUri(WebView view, Uri uri);

    protected abstract void onError(WebView view, Uri uri, int errorCode);

    /** https pages, and pages of the request's own origin, load in the WebView. */
    public boolean validateUrl(String url) {
        Uri uri = Uri.parse(url);
        return "https".equalsIgnoreCase(uri.getScheme()) || sameOrigin(requestUri, uri);
    }

    /** Returns true when the WebView must not load the URL itself. */
    public boolean dispatchShouldOverrideUrlLoading(WebView view, String url) {
        Uri uri = Uri.parse(url);
        if (sameOrigin(redirectUri, uri) && samePath(redirectUri, uri)) {
            onRedirect(view, uri);
            return true;
        }
        if (validateUrl(url)) {
            return false;
        }
        if (!onOutboundUri(view, uri)) {
            if (uri.getScheme() == null) {
                onError(view, uri, 0x8F0000FF);
            } else {
                onExternalBrowserUri(view, uri);
            }
        }
        return true;
    }

    private static boolean sameOrigin(Uri a, Uri b) {
        return a.getScheme() != null && a.getScheme().equalsIgnoreCase(b.getScheme())
                && String.valueOf(a.getAuthority()).equalsIgnoreCase(String.valueOf(b.getAuthority()));
    }

    private static boolean samePath(Uri a, Uri b) {
        String pa = a.getPath() == null ? "" : a.getPath();
        String pb = b.getPath() == null ? "" : b.getPath();
        return pa.equals(pb);
    }
}
