package com.syvelor.vue.testing;

import com.syvelor.vue.webview.bridge.JsBridge;

import android.webkit.WebView;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The web page's side of the bridge in tests: it sends the page's JSON to the app's "android"
 * interface and reads the javascript:receive(...) URLs the app loads back.
 */
public final class WebPage {
    private static final String RECEIVE = "javascript:receive(";
    /** Every URL the app loaded into the page, in order. */
    public final List<String> urls;
    private final JsBridge android;

    private WebPage(JsBridge android, List<String> urls) {
        this.android = android;
        this.urls = urls;
    }

    /** The page, attached to the bridge as the web-app fragment attaches its WebView, with receive() defined. */
    public static WebPage attach() {
        WebPage page = new WebPage(JsBridge.getInstance(), new CopyOnWriteArrayList<>());
        page.android.setWebViewUrlLoader(page.urls::add);
        page.android.onLoaded("function");
        return page;
    }

    /** The page in the app's own WebView: its "android" interface and the URLs loaded into it; receive() is defined. */
    public static WebPage in(WebView webView) {
        RecordingWebView shadow = Shadow.extract(webView);
        WebPage page = new WebPage((JsBridge) shadow.getJavascriptInterface("android"), shadow.loaded);
        page.android.onLoaded("function");
        ShadowLooper.idleMainLooper();
        return page;
    }

    public void send(String json) {
        android.receive(json);
        ShadowLooper.idleMainLooper();
    }

    public void message(String path, String message, String payloadFields) {
        send(envelope("MESSAGE", path, null, message, payloadFields));
    }

    public void request(String path, int id, String message, String payloadFields) {
        send(envelope("REQUEST", path, id, message, payloadFields));
    }

    /** payloadFields: extra JSON members of the payload, e.g. "\"value\":1", or null. */
    private static String envelope(String type, String path, Integer id, String message, String payloadFields) {
        return "{\"type\":\"" + type + "\",\"path\":\"" + path + "\"" + (id == null ? "" : ",\"id\":" + id)
                + ",\"payload\":{\"message\":\"" + message + "\"" + (payloadFields == null ? "" : "," + payloadFields) + "}}";
    }

    /** The messages and responses the app sent to the page, in order. */
    public List<JSONObject> received() {
        ShadowLooper.idleMainLooper();
        List<JSONObject> out = new ArrayList<>();
        for (String url : urls) {
            if (url.startsWith(RECEIVE)) {
                try {
                    out.add(new JSONObject(url.substring(RECEIVE.length(), url.length() - 1)));
                } catch (JSONException e) {
                    throw new AssertionError("not JSON: " + url, e);
                }
            }
        }
        return out;
    }

    /** The last thing sent to the page on path whose payload message is message, or null. */
    public JSONObject last(String path, String message) {
        JSONObject found = null;
        for (JSONObject json : received()) {
            JSONObject payload = json.optJSONObject("payload");
            if (path.equals(json.optString("path")) && payload != null && message.equals(payload.optString("message"))) {
                found = json;
            }
        }
        return found;
    }

    /** The response to the request with this id, or null. */
    public JSONObject response(int id) {
        for (JSONObject json : received()) {
            if ("RESPONSE".equals(json.optString("type")) && json.optInt("id", -1) == id) {
                return json;
            }
        }
        return null;
    }
}
