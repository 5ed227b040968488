package com.syvelor.vue.ui;

import android.app.AlertDialog;
import android.graphics.Color;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;

import com.syvelor.vue.atv.R;
import com.syvelor.vue.core.util.Logger2;
import com.syvelor.vue.core.util.PerformanceTimer;
import com.syvelor.vue.webview.DeviceLocation;
import com.syvelor.vue.webview.PreviewPlayer;
import com.syvelor.vue.webview.SslPinningWebViewClient;
import com.syvelor.vue.webview.bridge.AccessibilityHandler;
import com.syvelor.vue.webview.bridge.EnvironmentBridge;
import com.syvelor.vue.webview.bridge.JsBridge;

/**
 * Hosts the web app: a WebView with the JS bridge attached as "android", under a loading overlay.
 * It loads the web-app URL once, built from the stored setting and the deep-link arguments.
 */
public class WebAppFragment extends DefaultUiFragment implements
    EnvironmentBridge.BusyListener,
    com.syvelor.vue.core.app.LoadingView,
    SslPinningWebViewClient.PageListener {

  private static final String TAG = "VuePrime_" + WebAppFragment.class.getSimpleName();

  /** Percent loaded of the current page; negative before any load. */
  public int loadingProgress = -1;
  private WebView mWebView;
  private LoadingView mLoadingView;
  private boolean mUrlLoaded;
  private DeviceLocation mLocation;
  private PreviewPlayer mPreviewPlayer;

  public WebAppFragment() {
    setArguments(new Bundle());
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    final View root = inflater.inflate(R.layout.web_app_fragment, container, false);
    mLoadingView = (LoadingView) root.findViewById(R.id.loadingView);
    final WebView webView = (WebView) root.findViewById(R.id.webView);
    mWebView = webView;

    final WebSettings settings = webView.getSettings();
    settings.setJavaScriptEnabled(true);
    settings.setDomStorageEnabled(true);
    // a natively started video plays behind the page
    webView.setBackgroundColor(Color.TRANSPARENT);
    webView.setWebViewClient(new SslPinningWebViewClient(this, null, false));
    webView.setWebChromeClient(new WebChromeClient() {
      @Override
      public void onProgressChanged(WebView view, int newProgress) {
        loadingProgress = newProgress;
      }
    });

    final JsBridge bridge = JsBridge.getInstance();
    webView.addJavascriptInterface(bridge, "android");
    // the bridge sends from the page's thread too; the WebView takes URLs on its own thread only
    bridge.setWebViewUrlLoader(url -> webView.post(() -> webView.loadUrl(url)));
    bridge.accessibility.init(webView);
    webView.setAccessibilityDelegate(AccessibilityHandler.getDelegate());
    bridge.environment.addOnBusyListener(this);
    mLocation = new DeviceLocation(getActivity());
    bridge.location.setLocationRequestHandler(mLocation);
    mPreviewPlayer = new PreviewPlayer((FrameLayout) root);
    bridge.previewPlayer.addListener(mPreviewPlayer);
    return root;
  }

  @Override
  public void onResume() {
    super.onResume();
    // BaseActivity watches the layout for the soft keyboard and stops in its onPause
    if (getActivity() instanceof ViewTreeObserver.OnGlobalLayoutListener) {
      getView().getViewTreeObserver().addOnGlobalLayoutListener((ViewTreeObserver.OnGlobalLayoutListener) getActivity());
    }
  }

  @Override
  public void onDestroyView() {
    JsBridge.getInstance().environment.removeOnBusyListener(this);
    JsBridge.getInstance().previewPlayer.removeListener(mPreviewPlayer);
    JsBridge.getInstance().setWebViewUrlLoader(null);
    mLocation.stop();
    mWebView.destroy();
    mWebView = null;
    super.onDestroyView();
  }

  public String getUserAgent() {
    return mWebView != null ? mWebView.getSettings().getUserAgentString() : WebSettings.getDefaultUserAgent(getActivity());
  }

  /** The next load() loads the web app again, with the arguments then current. */
  public void resetFirstUrlLoadFlag() {
    mUrlLoaded = false;
  }

  public boolean didWebAppLoadUrl() {
    return mUrlLoaded;
  }

  /**
   * Loads the web app once. nativePlaybackStarted: a deep-linked video already plays natively
   * behind the page, so no loading overlay is shown over it.
   */
  public void load(boolean nativePlaybackStarted) {
    if (mUrlLoaded || mWebView == null) {
      return;
    }
    final Uri uri;
    try {
      uri = PlaybackResolver.instance().getWebAppUri(getArguments());
    } catch (Exception e) {
      Logger2.error(TAG, "No web app URL: " + e);
      return;
    }
    mUrlLoaded = true;
    if (!nativePlaybackStarted) {
      showLoading(true);
    }
    Logger2.info(TAG, "load " + uri);
    mWebView.loadUrl(uri.toString());
  }

  public String getUrl() {
    return mWebView != null ? mWebView.getUrl() : null;
  }

  public WebView getWebView() {
    return mWebView;
  }

  public void onVisibleBehindCanceled() {
    if (mWebView != null) {
      mWebView.onPause();
    }
  }

  /** A message with one button; leaving it in any way exits the app. */
  public void showFullScreenOneButtonDialog(String message) {
    final BaseActivity activity = (BaseActivity) getActivity();
    new AlertDialog.Builder(activity, android.R.style.Theme_DeviceDefault_NoActionBar_Fullscreen)
        .setMessage(message)
        .setPositiveButton(android.R.string.ok, null)
        .setOnCancelListener(new ExitOnCancelListener(activity))
        .setOnDismissListener(new ExitOnDismissListener(activity))
        .show();
  }

  @Override
  public void showLoading(boolean show) {
    if (show) {
      mLoadingView.show(true);
    } else {
      mLoadingView.hide(null, true);
    }
  }

  @Override
  public void onBusy(boolean isBusy, boolean isSpinnerDuplicatedWithoutDim) {
    showLoading(isBusy);
  }

  @Override
  public void onPageStarted(WebView view, String url) {
    loadingProgress = 0;
    PerformanceTimer.mark("webAppLoadStart");
  }

  @Override
  public void onPageFinished(WebView view, String url) {
    PerformanceTimer.mark("webAppLoadEnd");
    showLoading(false);
    if (getActivity() instanceof BaseActivity) {
      ((BaseActivity) getActivity()).cancelWebAppLoadTimeout();
    }
  }

  @Override
  public void onReceivedSslError(WebView webView, SslErrorHandler handler, SslError error) {
    Logger2.error(TAG, "SSL error: " + error);
    handler.cancel();
  }

  @Override
  public void onReceiveError(WebView webView, int errorCode, String description, String failingUrl) {
    Logger2.error(TAG, "Load error " + errorCode + " " + description + ": " + failingUrl);
  }

  @Override
  public void pinningPreventedLoading(String host) {
    Logger2.error(TAG, "Certificate pinning prevented loading from " + host);
  }
}
