/*
 * A WebViewClient that, when given Base64 certificates, refetches two GET endpoints through
 * HttpsURLConnection using a TLS context that trusts only those certificates, then hands the
 * response back to the WebView. The constructor stores the certificates and the flag in static
 * fields, then builds the SSLContext through prepareSslPinning, initKeyStore and
 * addTrustedCertificates. Page events, errors and pinning failures go to a weakly held
 * PageListener. When that listener is gone, events are dropped and SSL errors are cancelled unless
 * checks are disabled.
 */
package com.syvelor.vue.webview;

import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.util.Base64;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.syvelor.vue.core.util.Logger2;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.URL;
import java.security.KeyStore;
import java.security.cert.CertPathValidatorException;
import java.security.cert.CertificateFactory;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.TrustManagerFactory;

public class SslPinningWebViewClient extends WebViewClient {

    public static final String TAG = SslPinningWebViewClient.class.getSimpleName();

    private SSLContext sslContext;
    /**
     * Static, so each new instance overwrites the value seen by every instance; true makes
     * onReceivedSslError proceed past any SSL error.
     */
    private static boolean disableSslChecks = false;
    private static String[] sslPinningCerts;
    /**
     * Held weakly so this client does not keep the listener alive; every callback checks it for
     * null first.
     */
    private WeakReference<PageListener> mListener;

    public SslPinningWebViewClient(
            PageListener listener,
            String[] certificates,
            boolean sslChecks
    ) {
        sslPinningCerts = certificates;
        disableSslChecks = sslChecks;
        mListener = new WeakReference<>(listener);
        // Without certificates no SSLContext is built, and shouldInterceptRequest leaves every
        // request to the default handling.
        if (null != certificates) {
            this.prepareSslPinning();
        }
    }

    @Override
    public WebResourceResponse shouldInterceptRequest(WebView webView, WebResourceRequest request) {
        if (null == sslPinningCerts) {
            return super.shouldInterceptRequest(webView, request);
        }

        Uri requestUri = request.getUrl();
        String method = request.getMethod().toUpperCase();
        String path = requestUri.getPath();

        // Only GET requests to these two paths are refetched here; all other requests go through
        // the WebView's own loader.
        if (method.equals("GET") &&
                (path.equals("/sentv_user_auth/ws/oauth2/token") ||
                        path.equals("/sentv_user_ext/ws/v2/profile/ids"))
        ) {
            try {
                URL url = new URL(requestUri.toString());
                HttpsURLConnection conn = (HttpsURLConnection) url.openConnection();
                // Trust comes only from the keystore built from sslPinningCerts, so a server chain
                // not anchored in those certificates fails the handshake.
                conn.setSSLSocketFactory(sslContext.getSocketFactory());
                Map<String, String> headers = request.getRequestHeaders();
                // Copies the WebView's request headers onto the new connection.
                for (Map.Entry<String, String> entry : headers.entrySet()) {
                    String key = entry.getKey();
                    String value = entry.getValue();
                    conn.setRequestProperty(key, value);
                }

                conn.setRequestMethod(method);
                int responseCode = conn.getResponseCode();
                InputStream inputStream;
                // For 4xx and 5xx responses the body is in the error stream, which is passed on so
                // the page still receives the error body.
                if (responseCode >= 400 && responseCode < 600) {
                    inputStream = conn.getErrorStream();
                } else {
                    inputStream = conn.getInputStream();
                }
                String mimeType = conn.getContentType();
                final String encoding = conn.getContentEncoding();

                // strip the charset from the mime type
                if (null != mimeType && mimeType.contains( ";" )) {
                    mimeType = mimeType.split( ";" )[ 0 ].trim();
                }

                final String responseMessage = conn.getResponseMessage();
                Map<String, List<String>> headerFields = conn.getHeaderFields();
                final int statusCode = conn.getResponseCode();

                // keep only the first value of each header
                Map<String, String> newHeaderFields = new HashMap<>(headerFields.size());
                for (Map.Entry<String, List<String>> entry : headerFields.entrySet()) {
                    List<String> value = entry.getValue();
                    newHeaderFields.put(entry.getKey(), value.get(0));
                }

                return new WebResourceResponse(mimeType, encoding, statusCode, responseMessage, newHeaderFields, inputStream);
            } catch (SSLHandshakeException e) {
                PageListener listener = mListener.get();
                // A handshake failure whose cause chain includes CertPathValidatorException means
                // the server chain did not match the pinned certificates; the listener gets the
                // request's host.
                if (isCause(CertPathValidatorException.class, e) && null != listener) {
                    listener.pinningPreventedLoading(requestUri.getHost());
                }
            } catch (Exception e) {
                e.printStackTrace();
                // Any other failure is reported as ERROR_UNKNOWN with the exception text and the
                // request URL.
                PageListener listener = mListener.get();
                if (null != listener) {
                    listener.onReceiveError(webView, WebViewClient.ERROR_UNKNOWN, String.valueOf(e), requestUri.toString());
                }
            }
            // After any failure an empty response is returned, so the WebView does not fetch the
            // request on its own.
            return new WebResourceResponse(null, null, null);
        }
        return super.shouldInterceptRequest(webView, request);
    }

    private void prepareSslPinning() {
        // Builds the keystore first; a failure there throws a RuntimeException, which the catch
        // below prints, leaving sslContext unset.
        KeyStore keyStore = initKeyStore();
        String tmfAlgorithm = TrustManagerFactory.getDefaultAlgorithm();
        try {
            TrustManagerFactory tmf = TrustManagerFactory.getInstance( tmfAlgorithm );
            // The trust managers come only from this keystore, not from the system store.
            tmf.init( keyStore );
            sslContext = SSLContext.getInstance( "TLS" );
            sslContext.init( null, tmf.getTrustManagers(), null );
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    private static KeyStore initKeyStore() {
        try {
            KeyStore keyStore = KeyStore.getInstance( "PKCS12" );

            // Loading from a null stream creates an empty keystore, to which the pinned
            // certificates are then added.
            keyStore.load( null, "".toCharArray() );
            CertificateFactory cf = CertificateFactory.getInstance( "X.509" );
            addTrustedCertificates( keyStore, cf );
            return keyStore;
        } catch (Throwable e) {
            e.printStackTrace();
            // Any failure is rethrown unchecked with the cause attached.
            throw new RuntimeException( "", e );
        }
    }

    private static void addTrustedCertificates(KeyStore keyStore, CertificateFactory certificateFactory) {
        try {
            int certNumber = 0;
            // Entries are named cert0, cert1 and so on in array order. Each string is
            // Base64-decoded without line wraps and parsed as an X.509 certificate, and one bad
            // string aborts the whole load.
            for (String cert : sslPinningCerts) {
                keyStore.setCertificateEntry( "cert" + certNumber++,
                        certificateFactory.generateCertificate(
                                new ByteArrayInputStream( Base64.decode( cert, Base64.NO_WRAP ) ) ) );
            }
        } catch (Throwable e) {
            e.printStackTrace();
            throw new RuntimeException( "", e );
        }
    }

    private static boolean isCause(Class<? extends Throwable> expected, Throwable exc) {
        // Walks the cause chain recursively and stops at null, since isInstance(null) is false;
        // e.g. an SSLHandshakeException caused by a CertificateException caused by a
        // CertPathValidatorException returns true.
        return expected.isInstance( exc ) || (null != exc && isCause( expected, exc.getCause() ));
    }

    // events

    @Override
    public void onPageStarted(WebView webView, String url, Bitmap bitmap) {
        Logger2.info(TAG, "WebViewFragment.WebViewClient.onPageStarted:" + url);
        super.onPageStarted(webView, url, bitmap);
        PageListener listener = mListener.get();
        if (null != listener) {
            listener.onPageStarted(webView, url);
        }
    }

    @Override
    public void onPageFinished(WebView webView, String url) {
        Logger2.info(TAG, "WebViewFragment.WebViewClient.onPageFinished:" + url);
        super.onPageFinished(webView, url);

        // A blank page clears the back history and is not reported to the listener.
        if (url.equals("about:blank")) {
            webView.clearHistory(); 
        } else {
            PageListener listener = mListener.get();
            if (null != listener) {
              listener.onPageFinished(webView, url);
            }
        }
    }

    @Override
    public void onReceivedSslError(WebView webView, SslErrorHandler handler, SslError error) {
        // With checks disabled every SSL error is accepted; otherwise the listener decides, and
        // with no listener the load is cancelled.
        if(disableSslChecks) {
            handler.proceed();
        } else {
            PageListener listener = mListener.get();
            if (null != listener) {
                listener.onReceivedSslError(webView, handler, error);
            } else {
                handler.cancel();
            }
        }
    }
    
    @Override
    public void onReceivedError(WebView webView, int errorCode, String description, String failingUrl) {
        PageListener listener = mListener.get();
        if (null != listener) {
            listener.onReceiveError(webView, errorCode, description, failingUrl);
        }
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView webView, String url) {
        Logger2.info(TAG, "shouldOverrideUrlLoading load url: " + url);
        // Every navigation is loaded in this same WebView; returning true tells the WebView that
        // the URL has been handled.
        webView.loadUrl(url);
        return true;
    }

    public interface PageListener {
        void onPageStarted(WebView view, String url);

        void onPageFinished(WebView view, String url);

        void onReceivedSslError(WebView webView, SslErrorHandler handler, SslError error);

        void onReceiveError(WebView webView, int errorCode, String description, String failingUrl);

        void pinningPreventedLoading(String host);
    }
}
