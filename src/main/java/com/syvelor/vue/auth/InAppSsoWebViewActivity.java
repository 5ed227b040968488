package com.syvelor.vue.auth;

import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.syvelor.vue.atv.R;
import com.syvelor.vue.core.util.Logger2;
import com.syvelor.vue.webview.bridge.AuthBridge.CancelListener;
import com.syvelor.vue.webview.bridge.JsBridge;
import com.draratro.snei.np.android.sso.client.WebViewActivity;

/**
 * SSO web view screen that runs either interactively or as a hidden silent sign-in check.
 */
public class InAppSsoWebViewActivity extends WebViewActivity implements CancelListener {
    private WebView mWebView = null;

    private static int SILENT_AUTH_TIMEOUT_MS = 20000;  // 20 seconds
    private boolean isInteractive = true;

    @Override
    protected void onCreate (Bundle savedInstanceState) {
        Bundle b = getIntent().getExtras();
        if (b != null) {
            String ssoUri = b.getString("GnH");
            //silent request when we need to check if user is still sign-in or not
            this.isInteractive = ssoUri == null || (!ssoUri.contains("&prompt=none") && !ssoUri.contains("?prompt=none"));
        }
        if (!this.isInteractive) {
            // If this is NON-interactive SSO request, hide webview so user don't see it
            this.setTheme(android.R.style.Theme_Translucent_NoTitleBar);
        }

        Logger2.info("auth", "InAppSsoWebViewActivity.onCreate: "+ this.isInteractive);

        super.onCreate(savedInstanceState);

        this.setContentView(R.layout.browser);

        this.mWebView = (WebView) findViewById(R.id.webView);
        this.mWebView.setBackgroundColor(Color.BLACK);

        if (!this.isInteractive) {
            // hidden web view means silent sign in
            // finish this activity if it is still alive after SILENT_AUTH_TIMEOUT_MS
            this.mWebView.setVisibility(View.GONE);
            // Safety net for silent requests: the activity closes after SILENT_AUTH_TIMEOUT_MS
            // unless it is already destroyed.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (!InAppSsoWebViewActivity.this.isDestroyed()) {
                        InAppSsoWebViewActivity.this.finish();
                    }
                }
            }, SILENT_AUTH_TIMEOUT_MS);
        }
        else {
            // If this is interactive, then enables user to close this activity
            JsBridge.getInstance().auth.setCancelListener(this);
        }

        setupWebView(R.id.webView, null, null, savedInstanceState);

        startWebView();
    }
            
    @Override
    protected void onDestroy () {
        super.onDestroy();

        if (this.isInteractive) {
            JsBridge.getInstance().auth.setCancelListener(null);
        }

        // The view is removed from its parent before destroy, since WebView.destroy expects a view
        // outside the hierarchy. about:blank unloads the page first.
        if (mWebView != null) {
            Logger2.info("InAppSsoWebViewActivity.onDestroy", "clean up webview...");
            ViewGroup parent = (ViewGroup) mWebView.getParent();
            if (parent != null) {
                parent.removeView(mWebView);
            }

            mWebView.stopLoading();
            mWebView.onPause(); 
            // Clear the webview client
            mWebView.setWebViewClient(null);
            // Remove all intermediate page referenced by this WebView
            mWebView.clearHistory();
            mWebView.clearCache(true);

            mWebView.loadUrl("about:blank");
            mWebView.destroy();
        }

    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // Back walks the web view history before leaving the activity.
        if (KeyEvent.KEYCODE_BACK == keyCode && this.mWebView != null) {
            // if back button and the webview can go back, go back in its history
            if (this.mWebView.canGoBack()) {
                this.mWebView.goBack();
                return true;
            }
        }

        return super.onKeyUp(keyCode, event);
    }

    @Override 
    protected void onOverrideClientRequest(Bundle b) {
        super.onOverrideClientRequest(b);

        // if Podracer disabled, just keep old behavior
        if (! SsoSessionManager.INSTANCE.isPodracerSignInEnabled()) {
            return;
        }

        if (!isInteractive) {
            // silent sso req if we're not forcing login, hence just hide the web view 
            if (this.mWebView != null) {
                this.mWebView.setVisibility(View.GONE);
            }
        }
    }

    @Override
    protected boolean onOutboundUri(WebView view, Uri url) {
        String scheme = url.getScheme();
        // http and https links open outside this flow via ACTION_VIEW. Returning false leaves
        // other schemes to the base class.
        if(scheme.equalsIgnoreCase("http") || scheme.equalsIgnoreCase("https")) {
            Intent intent = new Intent(android.content.Intent.ACTION_VIEW, url);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            view.getContext().startActivity(intent);
            return true;
        }
        return false;
    }

    @Override
    public void onCancel() {
        // Treat a cancel from the auth bridge like a back press
        onBackPressed();
    }
}
