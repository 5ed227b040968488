/*
 * Hosts a WebView for a sign-in flow and reports a single result, either a redirect URI or an
 * error code, to the receiver held by the shared ActivityResponseSender. onCreate reads the
 * request and redirect URIs from saved state or intent extras. The subclass then calls
 * setupWebView and then startWebView, and startWebView does nothing if that order is broken or
 * parsing failed. RedirectWebViewClient turns redirects, outbound URIs and load errors into
 * activity hooks or a finishing result. The callbackSent flag limits the result to one delivery,
 * and finish and onDestroy send a fallback error only when nothing was sent.
 */
package com.draratro.snei.np.android.sso.client;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.draratro.snei.np.android.sso.client.internal.response.ActivityResponseSender;
import com.draratro.snei.np.android.sso.share.log.Log2;
import com.draratro.snei.np.android.sso.share.cookie.CookieStore;
import com.draratro.snei.np.android.sso.share.webview.RedirectAwareWebViewClient;

/**
 * This activity holds a WebView.
 */
public abstract class WebViewActivity extends Activity {
  /**
   * Keys are the class's canonical name plus a suffix, so these entries don't clash with other
   * keys in the saved-instance bundle.
   */
  private static final String WEB_STATE_KEY = WebViewActivity.class
      .getCanonicalName().concat(".xkm");
  private static final String REQUEST_URI_KEY = WebViewActivity.class
      .getCanonicalName().concat(".y8K");
  private static final String REDIRECT_URI_KEY = WebViewActivity.class
      .getCanonicalName().concat(".iN3");

  private Uri requestUri = null;
  private Uri redirectUri = null;
  private WebView webView = null;
  private Bundle savedWebState = null;
  private RedirectWebViewClient webClient = null;
  /**
   * Set once a result has gone out; later deliveries are skipped and startWebView refuses to run.
   */
  private boolean callbackSent = false;
  /**
   * Created only in startWebView, so finish syncs it only if loading was attempted.
   */
  private CookieStore sessionStore = null;

  /** Setup WebView. */
  protected void setupWebView(int webviewId,
                              UrlLoadingWebViewClient viewClient,
                              ChromeClient chromeClient, Bundle savedState) {
    // A nonzero code here means the id did not resolve to a WebView.
    if (attachWebView(webviewId, viewClient, chromeClient, savedState) != 0) {
      throw new IllegalArgumentException("Setup failed.");
    }
  }

  /** Start WebView. */
  protected void startWebView() {
    // Returns silently if a result was already sent, if parsing in onCreate failed, or if
    // setupWebView was not called first.
    if (!checkPreconditions()) {
      return;
    }
    sessionStore = new CookieStore(getApplicationContext());

    // Restored page state takes priority over a fresh load, and it is cleared so that a later call
    // loads the request URI instead.
    if (savedWebState != null) {
      webView.restoreState(savedWebState);
      savedWebState = null;
    } else {
      String requestUri = this.requestUri.toString();
      boolean override = false;
      // A request URI the redirect client rejects goes to onOutboundUri; with the default hook
      // returning true, the activity ends with an error instead of loading it.
      if (!webClient.validateUrl(requestUri)) {
        override = onOutboundUri(webView, this.requestUri);
      }
      if (override) {
        Log2
            .debug(
                "WebView",
                "Already handled outbound URI was not loading in WebView. uri=%s",
                requestUri);
        finishWithErrorCode(-1895825153);
      } else {
        webView.loadUrl(requestUri);
      }
    }
  }

  @Override
  public void finish() {
    // Fallback error for finishes that carry no result; if finishWithErrorCode or
    // finishWithRedirect already delivered, deliverError does nothing.
    deliverError(-2146500607);
    if (null != sessionStore) {
      sessionStore.sync();
    }
    super.finish();
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    int errorCode;
    errorCode = applyScreenProtection(savedInstanceState);
    if (errorCode != 0) {
      finishWithErrorCode(errorCode);
      return;
    }
    // Reached only when screen protection returned 0, which it does on every path shown.
    errorCode = parseRequest(savedInstanceState);
    if (errorCode != 0) {
      finishWithErrorCode(errorCode);
      return;
    }
  }

  @Override
  protected void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);

    // Saved so parseRequest can rebuild the URIs after recreation, when the intent extras are no
    // longer read.
    if (null != requestUri) {
      outState.putString(REQUEST_URI_KEY, requestUri.toString());
    }
    if (null != redirectUri) {
      outState.putString(REDIRECT_URI_KEY, redirectUri.toString());
    }
    if (null != webView) {
      // WebView state is nested under its own key and handed back to restoreState in startWebView.
      Bundle savedWebState = new Bundle();
      webView.saveState(savedWebState);
      outState.putBundle(WEB_STATE_KEY, savedWebState);
    }
  }

  @Override
  protected void onDestroy() {
    // Only a real finish sends the fallback error; a configuration change that recreates the
    // activity leaves the pending receiver waiting.
    if (isFinishing()) {
      deliverError(-2146500607);
    }

    super.onDestroy();
  }

  // ----------------------------------------------------------------
  // Parse and validate request
  // ----------------------------------------------------------------

  private int applyScreenProtection(Bundle savedInstanceState) {
    // Reset here because onCreate runs again on recreation.
    callbackSent = false;

    // FLAG_SECURE is applied only on API 23 and above, and subclasses can switch it off through
    // isMainScreenProtectionEnabled.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      if (isMainScreenProtectionEnabled()) {
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
      }
    }

    return 0;
  }

  private int parseRequest(Bundle savedInstanceState) {
    String requestUriString = null;
    String redirectUriString = null;
    Bundle savedWebState = null;
    // After recreation, saved state is used instead of the intent, so applyClientRequestOverrides
    // does not run a second time.
    if (null != savedInstanceState) {
      savedWebState = savedInstanceState.getBundle(WEB_STATE_KEY);
      requestUriString = savedInstanceState.getString(REQUEST_URI_KEY);
      redirectUriString = savedInstanceState.getString(REDIRECT_URI_KEY);
    } else {
      Intent intent = getIntent();
      Bundle extras = intent.getExtras();
      if (null == extras) {
        Log2.debug("WebView", "Extras bundle is null.");
        return -1895825153;
      }
      // Runs before the read on the next line, so a subclass can replace the request URI under
      // "GnH".
      applyClientRequestOverrides(extras);
      requestUriString = extras.getString("GnH");
      redirectUriString = extras.getString("jYf");
      savedWebState = null;
    }

    // Missing and empty strings both fail; for example, extras holding only "GnH" pass this check
    // and then fail at the redirect check.
    if (TextUtils.isEmpty(requestUriString)) {
      Log2.debug("WebView", "requestUriString is null.");
      return -1895825153;
    }
    requestUri = Uri.parse(requestUriString);
    if (null == requestUri) {
      Log2.debug("WebView", "Failed to parse. requestUriString=%s",
          requestUriString);
      return -1895825153;
    }
    if (TextUtils.isEmpty(redirectUriString)) {
      Log2.debug("WebView", "redirectUriString is null.");
      return -1895825153;
    }
    redirectUri = Uri.parse(redirectUriString);
    if (null == redirectUri) {
      Log2.debug("WebView", "Failed to parse. redirectUriString=%s",
          redirectUriString);
      return -1895825153;
    }

    // The fields are assigned only after both URIs pass, so a failed parse leaves webClient null.
    this.savedWebState = savedWebState;
    webClient = new RedirectWebViewClient(requestUri, redirectUri);
    return 0;
  }

  private int attachWebView(int id, UrlLoadingWebViewClient viewClient,
                            ChromeClient chromeClient, Bundle savedState) {
    View view = findViewById(id);
    // Also false when findViewById returns null for an unknown id.
    if (!(view instanceof WebView)) {
      Log2.debug("WebView", "WebView is not found.");
      return -1895825153;
    }
    this.webView = (WebView) view;

    if (null == viewClient) {
      viewClient = new UrlLoadingWebViewClient();
    }
    // attach links the client to this activity, so every URL load is checked by the redirect
    // client before the app's own handling.
    viewClient.attach(this);
    webView.setWebViewClient(viewClient);

    if (null == chromeClient) {
      chromeClient = new ChromeClient();
    }
    webView.setWebChromeClient(chromeClient);

    WebSettings settings = webView.getSettings();
    // File and content URLs are blocked, while JavaScript stays on for the sign-in pages.
    settings.setAllowFileAccess(false);
    settings.setAllowContentAccess(false);

    settings.setJavaScriptEnabled(true);
    settings.setUseWideViewPort(true);
    settings.setLoadWithOverviewMode(true);

    return 0;
  }

  private boolean checkPreconditions() {
    if (callbackSent) {
      Log2.debug("WebView", "mCallbackSent is true.");
      return false;
    }
    if (null == requestUri) {
      Log2.debug("WebView", "mRequestUri is null.");
      return false;
    }
    if (null == redirectUri) {
      Log2.debug("WebView", "mRedirectUri is null.");
      return false;
    }
    if (null == webView) {
      Log2.debug("WebView", "mWebView is null.");
      return false;
    }

    return true;
  }

  // ----------------------------------------------------------------
  // Process callback
  // ----------------------------------------------------------------

  private void finishWithErrorCode(int errorCode) {
    // The result is delivered before finish runs, so finish's fallback error is skipped.
    deliverError(errorCode);
    finish();
  }

  /**
   * Reached from RedirectWebViewClient.onRedirect with the full redirect URI.
   */
  private void finishWithRedirect(String redirectUriString) {
    deliverResponse(buildRedirectResponse(redirectUriString));
    finish();
  }

  private void deliverError(int errorCode) {
    if (!callbackSent) {
      callbackSent = true;
      dispatchResult(buildErrorResponse(errorCode));
    }
  }

  private void deliverResponse(Bundle response) {
    if (!callbackSent) {
      callbackSent = true;
      // A null bundle is turned into the generic error, so the receiver always gets a bundle.
      if (null == response) {
        response = buildErrorResponse(-1895825153);
      }
      dispatchResult(response);
    }
  }

  private void dispatchResult(Bundle response) {
    ActivityResponseSender sender = ActivityResponseSender.getInstance();
    // With no receiver registered, the result is dropped and only logged, yet callers have already
    // set callbackSent, so no retry happens.
    if (sender.hasReceiver()) {
      // Success or error is decided by "pD3": a redirect bundle has no such key and defaults to 0,
      // which means success, while an error bundle holds a nonzero code; an error code of 0 would
      // therefore be sent as success.
      int errorCode = response.getInt("pD3", 0);

      if (errorCode == 0) {
        sender.sendSuccess(response);
      } else {
        sender.sendError(response);
      }
      callbackSent = true;

    } else {
      Log2.debug("WebView", "LibraryGlobal is null)");
    }
  }

  private Bundle buildRedirectResponse(String redirectUri) {
    Bundle response = new Bundle();
    response.putString("MPc", redirectUri);
    Log2.trace("WebView", "newAuthorizationResponse, redirectUri=%s",
        redirectUri);
    return response;
  }

  private Bundle buildErrorResponse(int errorCode) {
    Bundle response = new Bundle();
    response.putInt("pD3", errorCode);
    Log2.trace("WebView", "newErrorResponse, reasonCode=0x%08x)",
        errorCode);
    return response;
  }

  // ----------------------------------------------------------------
  // Url override
  // ----------------------------------------------------------------

  /** Called for a URI that is not loaded in the WebView; returns true if handled. */
  protected boolean onOutboundUri(WebView view, Uri uri) {
    // By default every outbound URI counts as handled and is not loaded; at startup this finishes
    // the activity with an error.
    return true;
  }

  /** Opens the given URI in an external browser. */
  protected void onUriForWebBrowser(WebView view, Uri uri) {
    openInBrowser(uri);
  }

  /**
   * Lets subclasses change the client request before it is used.
   */
  protected void onOverrideClientRequest(Bundle clientRequest) {
    // No method body.
  }

  /**
   * If no app can open the URI, the failure is logged and the activity keeps running.
   */
  private void openInBrowser(Uri uri) {
    try {
      Intent webBrowserIntent = new Intent(Intent.ACTION_VIEW);
      webBrowserIntent.setData(uri);
      startActivity(webBrowserIntent);
    } catch (ActivityNotFoundException e) {
      Log2.debug("WebView", "%s: %s", e.getClass().getSimpleName(),
          e.getMessage());
    }
  }

  /**
   * Passes a copy of the request to onOverrideClientRequest and takes back
   * only the request URI.
   */
  private void applyClientRequestOverrides(Bundle in) {
    // The copy holds only the two URIs, so the subclass never sees or changes the caller's other
    // extras.
    Bundle clientRequest = new Bundle();
    clientRequest.putString("GnH", in.getString("GnH"));
    clientRequest.putString("jYf", in.getString("jYf"));
    onOverrideClientRequest(clientRequest);
    // The value is written back into the extras bundle that parseRequest reads next; a null or
    // empty override makes the request fail.
    in.putString("GnH", clientRequest.getString("GnH"));
  }

  /**
   * Screen protection. Override this method and return false if needed to
   * disable screen protection.
   */
  protected boolean isMainScreenProtectionEnabled() {
    return true;
  }

  /** RedirectWebViewClient. */
  private class RedirectWebViewClient extends RedirectAwareWebViewClient {
    /**
     * Passes the base client's decisions on to the activity's hooks and finishing methods.
     */
    public RedirectWebViewClient(Uri requestUri, Uri redirectUri) {
      super(requestUri, redirectUri);
    }

    @Override
    protected boolean onOutboundUri(WebView view, Uri uri) {
      return WebViewActivity.this.onOutboundUri(view, uri);
    }

    @Override
    protected void onRedirect(WebView view, Uri uri) {
      // A matching redirect ends the flow with a success response carrying the whole URI string.
      finishWithRedirect(uri.toString());
    }

    @Override
    protected void onExternalBrowserUri(WebView view, Uri uri) {
      onUriForWebBrowser(view, uri);
    }

    @Override
    protected void onError(WebView view, Uri uri, int errorCode) {
      // The base client's error code is used directly as the response code.
      finishWithErrorCode(errorCode);
    }
  }

  // ----------------------------------------------------------------
  // Inner classes
  // ----------------------------------------------------------------

  /** ChromeClient. */
  public static class ChromeClient extends WebChromeClient {
    // No method body.
  }

  /**
   * WebViewClient that lets the activity handle URL loading first.
   */
  public static class UrlLoadingWebViewClient extends WebViewClient {
    /**
     * Stays null until setupWebView attaches it; a client that is never attached skips redirect
     * handling completely.
     */
    private WebViewActivity activity = null;

    public UrlLoadingWebViewClient() {
      // No method body.
    }

    /**
     * Private, so only the enclosing activity can attach it.
     */
    final private void attach(WebViewActivity activity) {
      this.activity = activity;
    }

    @Override
    public final boolean shouldOverrideUrlLoading(WebView view, String uri) {
      Log2.trace("WebView", "url=%s", uri);
      if (null != activity) {
        // Empty URLs skip the redirect client and go straight to the app hook.
        if (!TextUtils.isEmpty(uri)
            && activity.webClient.dispatchShouldOverrideUrlLoading(view, uri)) {
          return true;
        }
      }
      return onAppShouldOverrideUrlLoading(view, uri);
    }

    /** Called when the activity did not handle the URL. */
    protected boolean onAppShouldOverrideUrlLoading(WebView view, String uri) {
      return super.shouldOverrideUrlLoading(view, uri);
    }
  }
}
