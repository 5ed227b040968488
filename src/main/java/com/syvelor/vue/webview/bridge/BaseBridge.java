/*
 * Base for the bridge classes. It holds the JsBridge used for sending, a set of listeners of the
 * subclass's type, and a queue for requests held back while isDeferredRequests is set.
 * onReceiveRequest either queues a request or hands it to the subclass's _onReceiveRequest.
 * destroy drops the listeners and the JsBridge reference.
 */
package com.syvelor.vue.webview.bridge;

import com.syvelor.vue.core.util.Logger2;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONObject;

public abstract class BaseBridge<Listener> implements MessageHandler {

    boolean isDeferredRequests = false;
    final List<JSONObject>         deferredRequests = new ArrayList<>();
    JsBridge mJavascriptBridge;
    final Set<Listener> mListeners;
    private String TAG;

    public abstract JSONObject _onReceiveRequest(JSONObject jobj);
    protected void sendMessage(JSONObject jsonObject) {
        if(mJavascriptBridge == null) {
            log("Ignoring request to send message (interface destroyed)");
        } else {
            mJavascriptBridge.send(jsonObject);
        }
    }


    /**
     * TAG is built on first use from the runtime class, so each subclass logs under its own name.
     * message is a String.format pattern.
     */
    protected void log(String message, Object... params) {
        if (TAG == null) {
            TAG = "VuePrime_" + this.getClass().getSimpleName();
        }
        Logger2.i(TAG, String.format(message, params));
    }

    protected JsBridge getJsBridge() {
        return mJavascriptBridge;
    }

    protected void destroy() {
        mListeners.clear();
        mJavascriptBridge = null;
    }

    BaseBridge(JsBridge jsBridge) {
        mJavascriptBridge = jsBridge;
        mListeners        = new HashSet<>();
    }

    /*---- Listener management ---------------------------------------------------------------*/

    public void addListener(Listener listener) {
        if (!mListeners.contains(listener)) {
            mListeners.add(listener);
        }
    }

    public void removeListener(Listener listener) {
        mListeners.remove(listener);
    }

    /**
     * Returns a snapshot, so listeners may add or remove themselves while they are being notified.
     */
    protected List<Listener> listenersCopy() {
        return new ArrayList<>(mListeners);
    }

    // region MessageHandler interface

    @Override
    public JSONObject onReceiveRequest(JSONObject jobj) {
        // The flag is read under the queue's lock. A queued request returns null and is not passed
        // on here, and _onReceiveRequest runs outside the lock.
        synchronized (deferredRequests) {
            if(isDeferredRequests) {
                deferredRequests.add(jobj);
                return null;
            }
        }

        return _onReceiveRequest(jobj);
    }

    // endregion
}
