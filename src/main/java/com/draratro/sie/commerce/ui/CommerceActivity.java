/*
 * Hosts the account-creation web page in a WebView and reports how it ends to the shared
 * CommerceSession. onCreate reads the environment key, zip code and optional localhost from the
 * launch intent. It builds the page URL and loads it under a 20-second timeout, which a finished
 * page cancels. Page script can call onPageReady and exit through the object named android.
 * Navigation to the environment's redirect URI is intercepted, and its code or error is passed on.
 * Load, SSL and HTTP errors on the main URL, the timeout and onDestroy's CANCELLED all report
 * failures, and CommerceSession acts only on the first result.
 */
package com.draratro.sie.commerce.ui;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.syvelor.vue.atv.R;
import com.syvelor.vue.auth.AuthManager;
import com.syvelor.vue.auth.AuthEnvironment;
import com.syvelor.vue.core.util.Logger2;
import com.syvelor.vue.webview.bridge.CommerceBridge.CreateAccountHandler.CreateAccountCallback.CreateAccountErrorCode;
import com.draratro.sie.commerce.CommerceSession;

import java.io.IOException;
import java.net.URL;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

public class CommerceActivity extends Activity {
    public static final String TAG = CommerceActivity.class.getName();

    /**
     * The error callbacks compare against this URL case-insensitively, so failures of
     * sub-resources do not end the screen.
     */
    private String mUrl;
    private WebView mWebView;
    private View mLoadingView;

    private AuthEnvironment mEnvironment;

    /**
     * Runs 20 seconds after loading starts unless onPageFinished removes it first; it then reports
     * TIMEOUT and closes the screen.
     */
    private Runnable mTimeout = new Runnable() {
        @Override
        public void run() {
            onError(CreateAccountErrorCode.TIMEOUT);
            finish();
        }
    };

    /**
     * Page script calls this off the UI thread, so hiding the view is posted back to the UI
     * thread.
     */
    @JavascriptInterface
    public void onPageReady() {
        mLoadingView.post(new Runnable() {
            @Override
            public void run() {
                mLoadingView.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Lets the page close the screen; onDestroy then reports CANCELLED, which is ignored if a
     * result was already delivered.
     */
    @JavascriptInterface
    public void exit() {
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_commerce);
        Intent launchIntent = getIntent();
        // Each early exit reports its own error before finishing, so the CANCELLED sent later from
        // onDestroy finds the callback already consumed.
        if (launchIntent == null) {
            onError(CreateAccountErrorCode.BAD_ARGUMENT.message("intent"));
            finish();
            return;
        }
        AuthManager authManager = AuthManager.getInstance();
        if (authManager == null) {
            onError(CreateAccountErrorCode.BAD_STATE.message("AuthManager"));
            finish();
            return;
        }
        String environmentName = launchIntent.getStringExtra("environment");
        mEnvironment = authManager.getDelegate().getEnvironment(environmentName);
        String zipCode = launchIntent.getStringExtra("zipCode");

        Logger2.info(TAG, "environment: " + mEnvironment);

        mLoadingView = findViewById(R.id.loading);
        mWebView = (WebView) findViewById(R.id.webView);
        WebSettings webSettings = mWebView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setUseWideViewPort(true);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setSupportZoom(false);
        webSettings.setAllowContentAccess(false);
        webSettings.setAllowFileAccess(false);
        mWebView.setVerticalScrollBarEnabled(false);
        mWebView.setHorizontalScrollBarEnabled(false);
        // Exposes this activity's JavascriptInterface methods to page script as window.android.
        mWebView.addJavascriptInterface(this, "android");
        mWebView.setWebViewClient(new CommerceWebViewClient());
        mWebView.setBackgroundColor(Color.BLACK);
        // Third-party cookies and mixed-content mode can only be set from API 21, so older devices
        // keep the WebView defaults.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            CookieManager.getInstance().setAcceptThirdPartyCookies(mWebView, true);
            webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        }

        // Starts from the environment's create-account URL and appends zip_code, e.g. zip code
        // 12345 adds zip_code=12345 to the query.
        Uri.Builder urlBuilder = mEnvironment.getCreateAccountUrl().buildUpon()
                .appendQueryParameter("zip_code", zipCode);
        String localhost = launchIntent.getStringExtra("localhost");
        Logger2.info(TAG, "localhost: " + localhost);
        if (localhost != null) {
            urlBuilder.scheme("http").encodedAuthority(localhost).path("/");
        }
        try {
            String url = urlBuilder.build().toString();
            Logger2.info(TAG, "url: " + url);
            // A URL that starts with "?" has no scheme, host or path, so it goes to the
            // BAD_ARGUMENT handler below.
            if (url.startsWith("?")) throw new UnsupportedOperationException();

            // The timeout is posted before loadUrl so onPageFinished has it to remove even when
            // the load finishes at once.
            mWebView.postDelayed(mTimeout, 20000L);
            mUrl = url;
            mWebView.loadUrl(url);
        } catch (UnsupportedOperationException e) {
            onError(CreateAccountErrorCode.BAD_ARGUMENT.message("url"));
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // mWebView is null when onCreate exited before finding the views, and then only the
        // CANCELLED report runs.
        if (mWebView != null) {
            Logger2.info(TAG, "clean up webview...");
            // Removing the timeout first keeps it from reporting TIMEOUT after the screen is gone.
            mWebView.removeCallbacks(mTimeout);
            mTimeout = null;
            // The WebView is detached, stopped and stripped of its client and script object before
            // destroy, so later page events no longer call into this activity.
            ViewGroup parent = (ViewGroup) mWebView.getParent();
            if (parent != null) {
                parent.removeView(mWebView);
            }
            mWebView.stopLoading();
            mWebView.onPause();
            mWebView.setWebViewClient(null);
            mWebView.clearHistory();
            mWebView.clearCache(true);
            mWebView.removeJavascriptInterface("android");
            mWebView.loadUrl("about:blank");
            mWebView.destroy();
        }
        // Sent on every destroy; CommerceSession ignores it when a success or error has already
        // consumed the callback.
        onError(CreateAccountErrorCode.CANCELLED);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back first walks the WebView history; with no history left it falls through to the
        // default, which finishes the activity.
        if (KeyEvent.KEYCODE_BACK == keyCode) {
            if (mWebView != null && mWebView.canGoBack()) {
                mWebView.goBack();
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Forwards to the shared session only if it still exists; after CommerceSession.destroy the
     * result is dropped.
     */
    private void onSuccess(String response) {
        CommerceSession commerce = CommerceSession.instance();
        if (commerce != null) {
            commerce.onSuccess(response);
        }
    }

    private void onError(CreateAccountErrorCode error) {
        CommerceSession commerce = CommerceSession.instance();
        if (commerce != null) {
            commerce.onError(error);
        }
    }

    /**
     * Turns WebView events into session results; only failures of mUrl itself end the screen.
     */
    public class CommerceWebViewClient extends WebViewClient {
        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            Log.i(TAG, "onPageFinished: " + url);
            // Any finished page, not only mUrl, cancels the timeout.
            view.removeCallbacks(mTimeout);
        }
        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            // The request URL is read only on API 21 and later; below that the error goes straight
            // to the default handling.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                Log.i(TAG, "onReceivedError: " + request.getUrl().toString());
                if (request.getUrl().toString().equalsIgnoreCase(mUrl)) {
                    onError(CreateAccountErrorCode.RESOURCE);
                    finish();
                }
            }
            super.onReceivedError(view, request, error);
        }
        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            Log.i(TAG, "onReceivedSslError: " + error.getUrl());
            // After the mUrl check, super applies the WebView default for SSL errors, which
            // cancels the load.
            if (error.getUrl().equalsIgnoreCase(mUrl)) {
                onError(CreateAccountErrorCode.SSL);
                finish();
            }
            super.onReceivedSslError(view, handler, error);
        }
        @Override
        public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                Log.i(TAG, "onReceivedHttpError: " + request.getUrl());
                if (request.getUrl().toString().equalsIgnoreCase(mUrl)) {
                    // The HTTP status becomes the error code as text, e.g. a 503 response gives
                    // code "503".
                    onError(CreateAccountErrorCode.HTTP.code(errorResponse.getStatusCode() + ""));
                    finish();
                }
            }
            super.onReceivedHttpError(view, request, errorResponse);
        }
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            Logger2.info(TAG, "shouldOverrideUrlLoading: " + url);
            // Any URL beginning with the environment's redirect URI is consumed here instead of
            // loaded, and the screen finishes whatever the URL carries.
            if (url.startsWith(mEnvironment.redirectUri)) {
                Logger2.info(TAG, "override redirect!");
                try {
                    // Split the redirect's query string into key/value pairs
                    String queryString = new URL(url).getQuery();
                    String[] queryParts = queryString != null ? queryString.split("&") : new String[0];
                    Map<String, String> query = new HashMap<String, String>();
                    for (String part : queryParts) {
                        // Each part is split on "=", and a part without one maps its key to null.
                        // Only the second segment is URL-decoded, e.g. "code=ab%3D1&state" gives
                        // code "ab=1" and state null.
                        String[] pair = part.split("=");
                        query.put(pair[0], pair.length > 1 ? URLDecoder.decode(pair[1], "UTF-8") : null);
                    }
                    // A code takes precedence over an error; with neither present the redirect is
                    // reported as BAD_RESPONSE.
                    String code = query.get("code");
                    if (code != null) {
                        onSuccess(code);
                    } else if (query.get("error") != null) {
                        // error_code and error_description are null when they are absent from the
                        // query.
                        onError(CreateAccountErrorCode.NP.code(query.get("error_code")).message(query.get("error_description")));
                    } else {
                        onError(CreateAccountErrorCode.BAD_RESPONSE.message("no redirect parameters"));
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    onError(CreateAccountErrorCode.BAD_RESPONSE.message("redirect url"));
                }
                finish();
                return true;
            }
            return super.shouldOverrideUrlLoading(view, url);
        }

        /**
         * The default for this overload delegates to the String overload above, so redirect
         * interception still runs when WebView calls this one.
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            Logger2.info(TAG, "shouldOverrideUrlLoading: " + request.getUrl().toString());
            return super.shouldOverrideUrlLoading(view, request);
        }
    }
}
