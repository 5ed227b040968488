/*
 * Abstracts loading a URL string behind one implementer-supplied method.
 */
package com.syvelor.vue.webview.bridge;

public interface WebViewNavigator {
    void loadUrl(String url);
}
