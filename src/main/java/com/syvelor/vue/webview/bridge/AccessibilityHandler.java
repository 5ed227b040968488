/*
 * Carries accessibility messages between the web page, Android text-to-speech and accessibility
 * events raised on the web view. init builds one static display delegate and one static
 * TtsManager, which every handler instance shares, and destroy tears both down; messages must not
 * arrive before init. A "speak" message is parsed into a SpeechRequest and queued, and next() then
 * speaks it, shows its display text through the delegate, or both, depending on which
 * accessibility feedback services are enabled. Each finished utterance, reading timer or error
 * goes through onDone, which removes the head and outputs the following request, and
 * feedback-state changes are pushed to the page as "onStateChange" messages.
 */
package com.syvelor.vue.webview.bridge;

import android.accessibilityservice.AccessibilityServiceInfo;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityManager;
import android.webkit.WebView;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONException;
import org.json.JSONObject;

import com.syvelor.vue.core.util.Logger2;
import com.syvelor.vue.core.util.SafeJson;

public class AccessibilityHandler extends BaseBridge<Object> implements MessageHandler {

    private static final String        TAG = TextDisplayDelegate.class.getName();
    private static       TextDisplayDelegate sDelegate;
    private static       TtsManager    sTTS;


    AccessibilityHandler(final JsBridge jsBridge) {
        super(jsBridge);
    }

    @Override
    protected void destroy() {
        super.destroy();

        // The TtsManager is destroyed before the delegate because its destroy reads the delegate's
        // context to unregister the accessibility listener, and that context is gone once the
        // delegate drops its web view.
        if (null != sTTS) {
            sTTS.setOnStateChangeListener(null);
            sTTS.destroy();
            sTTS = null;
        }
        if (null != sDelegate) {
            sDelegate.destroy();
            sDelegate = null;
        }
    }

    /**
     * Creates each shared object only if it is absent, so a later call keeps the first web view,
     * and the listener attached is the one from the instance that created the TtsManager.
     */
    public void init(WebView webView) {
        if (null == sDelegate) sDelegate = new TextDisplayDelegate(webView);
        if (null == sTTS) {
            sTTS = new TtsManager(sDelegate);
            sTTS.setOnStateChangeListener(onStateChangeListener);
        }
    }

    /**
     * Null before init and after destroy.
     */
    public static View.AccessibilityDelegate getDelegate() {
        return sDelegate;
    }

    /**
     * Answers synchronous requests: "state" returns the shared feedback bits as booleans,
     * "settings" starts a fixed settings activity and returns null, and any other message returns
     * null.
     */
    @Override
    public JSONObject _onReceiveRequest(JSONObject request) {
        Logger2.info(TAG, "onReceiveRequest "+request.toString());
        String messageType = SafeJson.safeGetString(SafeJson.safeGetJson(request, "payload"), "message");

        if (messageType.equalsIgnoreCase("state")) {
            try {
                // Reports the cached mState, which only didAccessibilityStateChange updates,
                // rather than querying the accessibility manager again.
                return new ResponseBuilder()
                    .setPath("accessibility")
                    .setMessage("state")
                    .addPayload("state", stateToJson(sTTS.mState))
                    .build();
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (messageType.equalsIgnoreCase("settings")) {
            Intent intent = new Intent();
            intent.setClassName("com.android.tv.settings", "com.draratro.dtv.settings.system.AccessibilityActivity");
            // The context comes from the delegate's web view and is null once the delegate is
            // destroyed, in which case no activity is started.
            Context context = sTTS.mDelegate.getContext();
            if (null != context) {
                context.startActivity(intent);
            }
        }

        return null;
    }

    /**
     * "speak" parses the payload into a request and queues it, "stop" halts speech and empties the
     * queue, and other messages are ignored; exceptions are printed and not rethrown.
     */
    @Override
    public void onReceiveMessage(JSONObject json) {
        JSONObject payload = SafeJson.safeGetJson(json, "payload");
        String messageType = SafeJson.safeGetString(payload, "message");
        Logger2.info(TAG, "onReceiveMessage: "+messageType);

        try {
            if (messageType.equalsIgnoreCase("speak")) {
                sTTS.speak(SpeechRequest.fromJSON(payload));
            } else if (messageType.equalsIgnoreCase("stop")) {
                sTTS.stop();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reached through onStateChangeListener whenever TtsManager records a different feedback bit
     * set, and sent to the page without any request from it.
     */
    public void onStateChange(int newState) {
        JSONObject data = stateToJson(newState);
        Logger2.info(TAG, "onStateChange "+data.toString());
        sendMessage(
            new MessageBuilder()
                .setPath("accessibility")
                .setMessage("onStateChange")
                .addPayload("state", data)
                .build()
        );
    }

    /**
     * Splits the bit set into three flags; for example 0x109 (SPEAK|TEXT_MAGNIFY|TALKBACK) gives
     * all three true, while 0x108 gives spoken false.
     */
    private static JSONObject stateToJson(int state) {
        JSONObject data = new JSONObject();
        SafeJson.safePut(data, "spoken", (state & TtsManager.SPEAK) > 0);
        SafeJson.safePut(data, "visual", (state & TtsManager.TEXT_MAGNIFY) > 0);
        SafeJson.safePut(data, "talkback", (state & TtsManager.TALKBACK) > 0);
        return data;
    }

    /**
     * Adapts TtsManager's callback to this handler and passes on only the new state.
     */
    private final TtsManager.StateChangeListener onStateChangeListener = new TtsManager.StateChangeListener() {
        @Override
        public void onStateChange(TtsManager tts, int oldState, int newState) {
            AccessibilityHandler.this.onStateChange(newState);
        }
    };

    // Pushes display text of a request into accessibility events sent from the web view.
    public static class TextDisplayDelegate extends View.AccessibilityDelegate {
        /**
         * Cleared by destroy, after which getContext returns null.
         */
        private WebView        mWebView;
        /**
         * The last request given to display; it stays set, so every later event initialized
         * through this delegate carries its display text.
         */
        private SpeechRequest  mRequest;

        public TextDisplayDelegate(WebView webview) {
            mWebView = webview;
        }

        public void destroy() {
            mWebView = null;
        }

        public Context getContext() {
            return null != mWebView? mWebView.getContext() : null;
        }

        /**
         * Clears the speak flag on the shared request object itself before raising the event that
         * onInitializeAccessibilityEvent fills.
         */
        public void display(SpeechRequest request) {
            try {
                mRequest = request;
                mRequest.speak = false;
                mWebView.sendAccessibilityEvent(AccessibilityEvent.TYPE_NOTIFICATION_STATE_CHANGED);
            } catch(Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * Returning true marks the event as already populated, so the default text population from
         * the host is skipped and only the text set during initialization remains.
         */
        @Override
        public boolean dispatchPopulateAccessibilityEvent(View host, AccessibilityEvent event) {
            return true;
        }

        /**
         * Replaces the event text with the display text and makes the host an assertive live
         * region, all before super runs.
         */
        @Override
        public void onInitializeAccessibilityEvent(View host, AccessibilityEvent event) {
            if (null != mRequest) {
                Logger2.info(TAG, "onInitializeAccessibilityEvent(host, event): "+host.toString()+", "+event.toString());
                host.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_ASSERTIVE);
                event.getText().clear();
                event.getText().add(mRequest.displayText);
                if (mRequest.speak) {
                    event.setContentDescription(mRequest.spokenText);
                    host.setContentDescription(mRequest.spokenText);
                }
            }
            super.onInitializeAccessibilityEvent(host, event);
        }
    }

    /**
     * One queued output parsed from a speak payload.
     */
    private static class SpeechRequest {
        private String  id;
        /**
         * Kept when a later non-queued request clears the queue, and held on screen for a reading
         * delay when it is only displayed.
         */
        private boolean important;
        /**
         * When false, add drops every queued request that is not important before appending this
         * one.
         */
        private boolean queue;
        /**
         * Defaults to true; display sets it to false.
         */
        private boolean speak = true;
        private String  spokenText;
        private String  displayText;

        @Override
        public String toString() {
            JSONObject json = new JSONObject();

            try {
                json.put("id", id);
                json.put("important", important);
                json.put("queue", queue);
                json.put("spokenText", spokenText);
                json.put("displayText", displayText);
                json.put("speak", speak);
                return json.toString(2);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return id;
        }

        /**
         * Missing keys give empty strings and false flags; if reading a key throws, the exception
         * is caught and the fields after it keep their defaults, so id stays null.
         */
        public static SpeechRequest fromJSON(JSONObject json) {
            SpeechRequest request = new SpeechRequest();
            try {
                request.spokenText = json.has("text") ? json.getString("text") : "";
                request.displayText = json.has("displayText") ? json.getString("displayText") : "";
                request.important = json.has("important") ? json.getBoolean("important") : false;
                request.queue = json.has("queue") ? json.getBoolean("queue") : false;
                // The spoken text doubles as the id, the engine's utterance id and the mRequests
                // key, so a second request with the same text is dropped while the first is still
                // queued.
                request.id = request.spokenText;
            } catch (Exception e) {
                e.printStackTrace();
            }

            return request;
        }
    }

    /**
     * Owns the request queue and the TextToSpeech engine. It is the engine's progress listener,
     * whose done and error callbacks advance the queue, and an accessibility-state listener whose
     * changes are re-read after a delay.
     */
    private static class TtsManager extends UtteranceProgressListener
        implements TextToSpeech.OnInitListener, AccessibilityManager.AccessibilityStateChangeListener {

        /**
         * Feedback bits combined in mState: a spoken service, a visual service, and a talkback
         * service.
         */
        private static final int SPEAK = 0x01;
        private static final int TEXT_MAGNIFY = 0x08;
        private static final int TALKBACK = 0x100;

        public interface StateChangeListener {
            void onStateChange(TtsManager speaker, int oldState, int newState);
        }
        private TextToSpeech            mTextToSpeech;
        private TextDisplayDelegate     mDelegate;
        /**
         * Pending requests in order; the head is the one next() outputs and onDone removes.
         */
        private List<SpeechRequest>     mQueue;
        /**
         * Maps ids to requests, for dropping duplicates and for finding a request by utterance id;
         * add, remove and stop keep it in step with mQueue.
         */
        private Map<String, SpeechRequest> mRequests;
        /**
         * Bound to the looper of the thread that constructs the manager, so the delayed callbacks
         * run there.
         */
        private Handler                 mHandler = new Handler();
        /**
         * The last bit set reported; didAccessibilityStateChange compares against it so the
         * listener fires only on a change.
         */
        private int                     mState;
        private StateChangeListener     mOnStateChangeListener;

        // fired with a delay after an accessibility state change, so the state is read
        // once the accessibility service has settled
        private Runnable onAccessibilityChanged = new Runnable() {
            @Override
            public void run() {
                didAccessibilityStateChange(feedbackType());
                // A delayed completion cancelled by the state change is replaced by a fresh
                // pass over the head request.
                if (null != onDelayedDone.get()) {
                    onDelayedDone.set(null);
                    next();
                }
            }
        };

        /**
         * Finishes an important, display-only request after its reading delay. The id is cleared
         * before onDone so onAccessibilityChanged can tell whether a delay was pending.
         */
        private DelayedCallback<String> onDelayedDone = new DelayedCallback<String>() {
            @Override
            public void run() {
                String id = get();
                set(null);
                TtsManager.this.onDone(id);
            }
        };

        /**
         * set returns the callback itself, so it can be filled and posted in one expression.
         */
        private static abstract class DelayedCallback<T> implements Runnable {
            private T mData;
            public T get() { return mData; }
            public DelayedCallback<T> set(T data) {
                mData = data;
                return this;
            }
        }

        /**
         * The engine initializes asynchronously, and the progress listener is attached only in
         * onInit after success.
         */
        public TtsManager(TextDisplayDelegate delegate) {
            mDelegate = delegate;
            mTextToSpeech = new TextToSpeech(mDelegate.getContext(), this);
            mQueue = new CopyOnWriteArrayList<>();
            mRequests = new ConcurrentHashMap<>();
            ((AccessibilityManager)mDelegate.getContext().getSystemService(Context.ACCESSIBILITY_SERVICE))
                .addAccessibilityStateChangeListener(this);
            // The starting state is recorded without notifying, since no listener is set yet.
            mState = feedbackType();
        }

        /**
         * Runs once, guarded by the engine reference. Pending delayed callbacks are removed before
         * shutdown so they do not run against the cleared fields.
         */
        public void destroy() {
            if (null != mTextToSpeech) {
                ((AccessibilityManager) mDelegate.getContext().getSystemService(Context.ACCESSIBILITY_SERVICE))
                    .removeAccessibilityStateChangeListener(this);
                mHandler.removeCallbacks(onAccessibilityChanged);
                mHandler.removeCallbacks(onDelayedDone);
                mTextToSpeech.setOnUtteranceProgressListener(null);
                mTextToSpeech.shutdown();
                mDelegate = null;
                mTextToSpeech = null;
                mOnStateChangeListener = null;
            }
        }

        public void setOnStateChangeListener(StateChangeListener listener) {
            mOnStateChangeListener = listener;
        }

        /**
         * Example: talkback alone gives one spoken service, so SPEAK is cleared and the result is
         * 0x100; talkback plus another spoken service and a visual one gives 0x109.
         */
        public int feedbackType () {
            AccessibilityManager am = (AccessibilityManager)mDelegate.getContext().getSystemService(Context.ACCESSIBILITY_SERVICE);

            // With accessibility off, returns 0 without listing services.
            if (!am.isEnabled()) {
                return 0;
            }

            List<AccessibilityServiceInfo> spoken = am.getEnabledAccessibilityServiceList(AccessibilityServiceInfo.FEEDBACK_SPOKEN);
            List<AccessibilityServiceInfo> visual = am.getEnabledAccessibilityServiceList(AccessibilityServiceInfo.FEEDBACK_VISUAL);
            int feedbackType = 0x00;

            Logger2.info(TAG, "spoken: "+spoken.size());
            Logger2.info(TAG, "visual: "+visual.size());

            if (spoken.size() > 0) {
                feedbackType |= SPEAK;
            }
            if (isTalkBackEnabled()) {
                feedbackType |= TALKBACK;
                // talkback is the only spoken service
                if (spoken.size() == 1) {
                    feedbackType &= ~SPEAK;
                }
            }
            if (visual.size() > 0) {
                feedbackType |= TEXT_MAGNIFY;
            }
            return feedbackType;
        }

        /**
         * Detects talkback by "talkback" appearing in a spoken-feedback service's settings
         * activity name; a service with no settings activity never matches.
         */
        public boolean isTalkBackEnabled() {
            AccessibilityManager am = (AccessibilityManager)mDelegate.getContext().getSystemService(Context.ACCESSIBILITY_SERVICE);
            if (!am.isEnabled()) {
                return false;
            }
            List<AccessibilityServiceInfo> services = am.getEnabledAccessibilityServiceList(AccessibilityServiceInfo.FEEDBACK_SPOKEN);
            for (AccessibilityServiceInfo service : services) {
                String name = service.getSettingsActivityName();
                if ((null != name) && name.contains("talkback")) {
                    return true;
                }
            }
            return false;
        }

        /**
         * Starts output only when this request is the sole entry after add; otherwise onDone
         * reaches it later. For example, if a non-important head is being spoken and a non-queued
         * request arrives, the head is removed, the size is 1, and next() flushes the engine with
         * the new text.
         */
        public void speak( SpeechRequest request) {

            Logger2.info(TAG, request.toString());
            add(request);
            if (mQueue.size() == 1) {
                next();
            }
        }

        public void stop() {
            if (null != mTextToSpeech) mTextToSpeech.stop();
            mQueue.clear();
            mRequests.clear();
        }

        /**
         * QUEUE_FLUSH replaces whatever the engine is saying, because mQueue does the queueing.
         * The id is passed as the utterance id so onDone can find the request; the Bundle overload
         * is used from Lollipop on, the HashMap one before.
         */
        private void tts( SpeechRequest request) {
            Logger2.info(TAG, "tts: "+request.spokenText);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                Bundle bundle = new Bundle();
                bundle.putString(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, request.id);
                mTextToSpeech.speak(request.spokenText, TextToSpeech.QUEUE_FLUSH, bundle, request.id);
            } else {
                HashMap<String, String> params = new HashMap<>();
                params.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, request.id);
                mTextToSpeech.speak(request.spokenText, TextToSpeech.QUEUE_FLUSH, params);
            }
        }

        private void magnifyText( SpeechRequest request) {
            Logger2.info(TAG, "magnifyText: "+request.displayText);
            mDelegate.display(request);
        }

        /**
         * Ignores a duplicate id. Example: with queue [A important, B, C], a new D with queue
         * false leaves [A, D], and with queue true leaves [A, B, C, D].
         */
        private synchronized void add( SpeechRequest request) {
            Logger2.info(TAG, "add: "+request.id+", "+(mRequests.containsKey(request.id)?"true":"false"));
            if (mRequests.containsKey(request.id)) return;

            if (!request.queue) {
                // remove all but important requests.
                for (int i = mQueue.size() - 1; i >= 0; --i) {
                    if (!mQueue.get(i).important) {
                        Logger2.info(TAG, "add/remove: "+mQueue.get(i).id);
                        mRequests.remove(mQueue.get(i).id);
                        mQueue.remove(i);
                    }
                }
            }
            mQueue.add(request);
            mRequests.put(request.id, request);
        }

        /**
         * An unknown id removes nothing from the queue, because the lookup yields null.
         */
        private synchronized void remove(String requestId) {
            Logger2.info(TAG, "remove: "+requestId);
            mQueue.remove(mRequests.get(requestId));
            mRequests.remove(requestId);
        }

        /**
         * Outputs the head without removing it; onDone removes it when speech ends, when the
         * reading delay expires, or at once for output that needs no wait. Feedback is queried
         * fresh on each call.
         */
        private synchronized void next() {
            if (mQueue.size() > 0) {
                int feedbackType = feedbackType();
                SpeechRequest request = mQueue.get(0);
                // Talkback alone counts as a speaking path, so tts runs even when feedbackType
                // cleared SPEAK.
                boolean doSpeak = (feedbackType & SPEAK) > 0 || (feedbackType & TALKBACK) > 0;
                boolean doDisplay = (feedbackType & TEXT_MAGNIFY) > 0 && null != request.displayText;

                if (doSpeak) {
                    tts(request);
                }
                if (doDisplay) {
                    magnifyText(request);

                    if (!doSpeak) {
                        if (request.important) {
                            //  nothing is spoken, so keep an important text on screen
                            //  long enough to be read, at 2.5 words per second
                            int delay = (int)(1000 * request.displayText.split("\\s+").length / 2.5f);
                            Logger2.info(TAG, "delay next magnify text: "+delay);
                            // Example: "Press OK to continue" splits into 4 words, so 4000 / 2.5 =
                            // 1600 ms pass before onDone.
                            mHandler.postDelayed(onDelayedDone.set(request.id), delay);
                        } else {
                            // onDone calls next again, so a run of non-important display-only
                            // requests drains in one call chain on the same lock.
                            onDone(request.id);
                        }
                    }
                }
                if (!doSpeak && !doDisplay) {
                    // Nothing can output the request, so it finishes at once.
                    onDone(request.id);
                }
                // Reported after output, so a change seen while choosing the output still reaches
                // the page.
                didAccessibilityStateChange(feedbackType);
            }
        }

        /**
         * The listener receives the old state and then the new one before mState is overwritten.
         */
        private void didAccessibilityStateChange(int state) {
            if (mState != state) {
                if (null != mOnStateChangeListener) mOnStateChangeListener.onStateChange(this, mState, state);
                mState = state;
            }
        }

        @Override
        public void onAccessibilityStateChanged(boolean enabled) {
            Logger2.info(TAG, "onAccessibilityStateChanged: "+enabled);
            mHandler.removeCallbacks(onDelayedDone);
            mHandler.removeCallbacks(onAccessibilityChanged);
            mHandler.postDelayed(onAccessibilityChanged, 1000);
        }

        @Override
        public void onInit(int status) {
            Logger2.info(TAG, "onInit: "+status);
            if (status == TextToSpeech.SUCCESS) {
                if (null != mTextToSpeech) mTextToSpeech.setOnUtteranceProgressListener(this);
            }
        }

        @Override
        public void onDone(String utteranceId) {
            Logger2.info(TAG, "onDone: "+utteranceId);
            remove(utteranceId);
            next();
        }

        /**
         * Both error variants finish the request as if it were complete, so a failed utterance
         * still lets the queue advance.
         */
        @Override
        public void onError(String utteranceId) {
            Logger2.info(TAG, "onError: "+utteranceId);
            onDone(utteranceId);
        }

        @Override
        public void onError(String utteranceId, int errorCode) {
            Logger2.info(TAG, "onError: "+utteranceId+", errorCode: "+errorCode);
            onDone(utteranceId);
        }

        @Override
        public void onStart(String utteranceId) {
            Logger2.info(TAG, "onStart: "+utteranceId);
        }

        @Override
        public void onStop(String utteranceId, boolean interrupted) {
            Logger2.info(TAG, "onStop: "+utteranceId+", interrupted: "+interrupted);
        }
    }
}
