/*
 * Sends "select content" click events to Firebase Analytics through one shared helper. Callers
 * fill a ContentSelectEvent with its chained setters and pass it to onClick. onClick logs the
 * event, copies its five fields into a Bundle under Firebase's standard parameter keys and hands
 * the bundle to logEvent. logEvent sends it only while the helper is enabled. destroy() drops the
 * shared helper, so the next instance(context) call builds a new one.
 */
package com.syvelor.vue.analytics;

import android.content.Context;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.syvelor.vue.core.util.Logger2;

public class FirebaseAnalyticsHelper {


    public static final String TAG = FirebaseAnalyticsHelper.class.getName();
    private FirebaseAnalytics mAnalytics;

    /**
     * Created lazily by instance(context) and cleared by destroy().
     */
    private static FirebaseAnalyticsHelper instance = null;

    /**
     * Per-instance switch read by logEvent; a helper rebuilt after destroy() starts enabled again.
     */
    private boolean isEnabled = true;

    private FirebaseAnalyticsHelper(Context context) {
        mAnalytics = FirebaseAnalytics.getInstance(context);
    }

    /**
     * While a helper exists, the context passed in is ignored; only the first call's context is
     * used to obtain the Firebase instance.
     */
    public static FirebaseAnalyticsHelper instance(Context context) {
        if (instance == null) {
            instance = new FirebaseAnalyticsHelper(context);
        }
        return instance;
    }

    /**
     * Clearing the static reference makes the next instance(context) call construct a new helper
     * with a fresh Firebase reference.
     */
    public static void destroy() {
        if (instance != null) {
            instance.mAnalytics = null;
            instance = null;
        }
    }

    /**
     * The event is logged even when disabled; only the Firebase send is gated. Fields left unset
     * are put into the bundle as null.
     */
    public void onClick(ContentSelectEvent event) {
        Logger2.info(TAG, event.toString());
        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.ITEM_ID, event.contentId);
        bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, event.contentName);
        bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, event.contentType);
        bundle.putString(FirebaseAnalytics.Param.LOCATION, event.location);
        bundle.putString(FirebaseAnalytics.Param.SOURCE, event.source);
        logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
    }

    public void setEnabled(boolean isEnabled) {
        this.isEnabled = isEnabled;
    }

    /**
     * Logs the event name, then forwards the name and bundle to Firebase; when disabled, both
     * steps are skipped.
     */
    private void logEvent(String event, Bundle params) {
        if (isEnabled) {
            Logger2.info(TAG, event);
            mAnalytics.logEvent(event, params);
        }
    }


    /**
     * Mutable holder whose setters return this, e.g. new
     * ContentSelectEvent().contentId("a").contentName("b"); fields not set stay null.
     */
    public static class ContentSelectEvent {
        public String contentId;
        public String contentName;
        public String contentType;
        public String location;
        public String source;


        public ContentSelectEvent contentType(String contentType) {
            this.contentType = contentType;
            return this;
        }

        public ContentSelectEvent contentId(String contentId) {
            this.contentId = contentId;
            return this;
        }

        public ContentSelectEvent location(String location) {
            this.location = location;
            return this;
        }

        public ContentSelectEvent contentName(String contentName) {
            this.contentName = contentName;
            return this;
        }

        public ContentSelectEvent source(String source) {
            this.source = source;
            return this;
        }

        @Override
        public String toString() {
            // Supplies the log line written by onClick.
            return String.format("onClick: contentId(%s), contentName(%s), contentType(%s), location(%s), source(%s)", contentId, contentName, contentType, location, source);
        }
    }

}
