/*
 * Connects the app's web layer, reached through JsBridge, to the Cast framework's session manager.
 * init registers bridge and lifecycle listeners and adds a hidden MediaRouteButton whose
 * visibility is relayed to the web app and whose dialog is opened on request. Session callbacks go
 * through setSessionState, which records the event in public static fields and forwards it to the
 * web app. On session start or resume, initSession builds a VueCastSession, authorizes with the
 * receiver and reports the airing already playing there. A 20-second timer armed on starting or
 * resuming ends a session that never finishes starting.
 */
package com.syvelor.vue.recast;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.NotificationCompat;
import android.support.v7.app.MediaRouteButton;
import android.support.v7.media.MediaRouter;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

import com.crashlytics.android.Crashlytics;
import com.google.android.gms.cast.framework.CastButtonFactory;
import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.CastSession;
import com.google.android.gms.cast.framework.Session;
import com.google.android.gms.cast.framework.SessionManager;
import com.google.android.gms.cast.framework.SessionManagerListener;
import com.syvelor.vue.auth.AuthManager;
import com.syvelor.vue.auth.DuidGenerator;
import com.syvelor.vue.res.AppResources;
import com.syvelor.vue.core.app.LifecycleActivity;
import com.syvelor.vue.core.util.BuildInfo;
import com.syvelor.vue.core.util.Logger2;
import com.syvelor.vue.recast.model.PlaybackStatus;
import com.syvelor.vue.recast.sender.request.FavoriteRequestMessage;
import com.syvelor.vue.recast.sender.request.SetStatusPeriodPropertyRequestMessage;
import com.syvelor.vue.recast.ui.castdialog.CustomMediaRouteDialogFactory;
import com.syvelor.vue.webview.bridge.CaptionBridge;
import com.syvelor.vue.webview.bridge.JsBridge;
import com.syvelor.vue.webview.bridge.RecastHandler;

/**
 * This class contains the Chromecast-related functionality.  It initializes the system's cast
 * service and manages it once running.
 */
public class CastModule implements CaptionBridge.CaptionListener, RecastHandler.RecastListener {

    private static final String TAG = CastModule.class.getSimpleName();

    /**
     * Airing ID last reported by the receiver, or null when nothing is playing; destroySession
     * clears it.
     */
    public static String currentAiring;
    /**
     * Start-over flag that goes with currentAiring; destroySession resets it to false.
     */
    public static Boolean currentAiringIsStartOverMode;
    /**
     * Filled in init from DuidGenerator.getChromecastDUID for the activity.
     */
    public static String duid;
    /**
     * Set by the web app through onSetProfileID.
     */
    public static Integer profileID;

    /**
     * Last caption flag from the web app, stored even when it is not forwarded to the receiver.
     */
    public static Boolean isClosedCaptionOn;
    /**
     * Cached button visibility; the layout listener compares against it so the web app hears only
     * about changes.
     */
    public static boolean isCastButtonVisible;
    /**
     * Name of the last session callback, such as "onSessionStarting"; onCastIconPressed reads it
     * to ignore presses while a start is underway, and onInit replays it.
     */
    public static String lastSessionEvent;
    public static Integer lastErrorCode;
    /**
     * Codes raised by this class itself, reported as the error of an "onSessionStartFailed" event:
     * auth failure from initSession, timeout from the start timer.
     */
    public static final int ERROR_SESSION_AUTH_FAILED = 1000001;
    public static final int ERROR_SESSION_TIMEOUT = 1000002;

    /**
     * Static, so it survives new CastModule instances; only the very first onResume skips the
     * delayed receiver check.
     */
    private static boolean isFirstLaunch = true;

    /**
     * True only from an onSessionStarting or onSessionResuming callback until the next call to
     * setSessionState; the start timeout reads it when it fires.
     */
    private static boolean isSessionStarting = false;
    /**
     * Set by onInit and cleared by destroy; onSessionResumed starts initSession only while it is
     * true.
     */
    private static boolean isInitialized = false;

    /**
     * Selected route name stored on started or resumed events, null for every other event.
     */
    private static String currentRouterName;
    /**
     * Current receiver session wrapper, replaced by createSession and nulled by destroySession.
     */
    public static VueCastSession session;

    private SessionManager sessionManager;
    private SessionManagerListener<Session> sessionManagerListener;
    private MediaRouteButton mediaRouteButton;
    private LifecycleActivity.LifecycleListener activityLifeCycleListener;
    private LifecycleActivity activity;
    private ViewTreeObserver.OnGlobalLayoutListener viewTreeObserver;
    private JsBridge javascriptBridge;
    /**
     * Registered with the bridge's video player in init and removed in destroy.
     */
    private VideoPlayerListener videoPlayerListener = new VideoPlayerListener();
    /**
     * The handler and its pending runnable are kept so the next arming can cancel the previous
     * timer.
     */
    private Handler sessionStartTimeoutHandler;
    private Runnable sessionStartTimeout;

    private static final boolean USE_MINI_CONTROLLER = false;

    /**
     * Initialize the session listener and attach the chromecast button.
     */
    public CastModule init(LifecycleActivity activity) {
        this.activity = activity;

        // Message manager is set up before any listener below can trigger a receiver message.
        ReceiverMsgManager.init(AuthManager.getInstance(), activity);

        javascriptBridge = JsBridge.getInstance();
        // These registrations are undone one for one in destroy.
        javascriptBridge.recast.addListener(this);
        javascriptBridge.caption.addListener(this);
        JsBridge.getInstance().videoPlayer.addChromecastListener(videoPlayerListener);

        duid = DuidGenerator.getChromecastDUID(activity);

        ViewGroup mediaRouteButtonWrapper = activity.findViewById(android.R.id.content);
        // Zero-by-zero layout params keep the button invisible on screen while it still supplies
        // the route dialog and a visibility the media router library updates.
        mediaRouteButton = new MediaRouteButton(activity);
        mediaRouteButton.setLayoutParams(new ViewGroup.LayoutParams(0, 0));
        mediaRouteButtonWrapper.addView(mediaRouteButton);

        // Binds the button to the Cast framework's route selector so its dialog lists cast
        // devices.
        CastButtonFactory.setUpMediaRouteButton(activity.getApplicationContext(), mediaRouteButton);

        mediaRouteButton.setDialogFactory(new CustomMediaRouteDialogFactory());

        viewTreeObserver = new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Runs on every layout pass, so the comparison below keeps the web app from being
                // told about unchanged visibility.
                boolean isButtonVisible = mediaRouteButton.getVisibility() == View.VISIBLE;
                if (isCastButtonVisible != isButtonVisible) {
                    // Update visibility if cast icon button visibility is changed
                    isCastButtonVisible = isButtonVisible;

                    // Connected to web app, fire event that a change has occurred.
                    javascriptBridge.recast.onButtonVisibilityChange(isCastButtonVisible);
                }
            }
        };
        mediaRouteButton.getViewTreeObserver().addOnGlobalLayoutListener(viewTreeObserver);
        // Seeds the cache and sends the starting value, since the layout listener only reports
        // changes.
        isCastButtonVisible = mediaRouteButton.getVisibility() == View.VISIBLE;
        javascriptBridge.recast.onButtonVisibilityChange(isCastButtonVisible); // Connected to web app

        sessionManager = CastContext.getSharedInstance(activity).getSessionManager();

        activityLifeCycleListener = new LifecycleActivity.LifecycleListener() {
            @Override
            public void onCreate(Bundle savedInstanceState) {

            }

            @Override
            public void onStart() {
            }

            @Override
            public void onResume() {
                // Removing before adding keeps repeated resumes from registering the same listener
                // twice.
                sessionManager.removeSessionManagerListener(sessionManagerListener);
                sessionManager.addSessionManagerListener(sessionManagerListener);

                // Heartbeats need to be sent when the app is in the foreground.
                ReceiverMsgManager.setHeartBeatsEnabled(true);

                if (session != null) {
                    // Marks an existing receiver session as having come back to the foreground.
                    VueCastSession.playbackState = "_resumed";
                }

                // On later resumes the receiver is polled after 5000 ms: an "Idle" state tells the
                // web player to stop, anything else fetches and forwards the airing now playing.
                if (!isFirstLaunch) {
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // This local shadows the static session field and refers to the
                            // framework's current session.
                            Session session = sessionManager.getCurrentSession();
                            boolean isSessionConnected = session != null && session.isConnected();

                            // Stores the cast state as a crash report key so it shows up in later
                            // crash reports.
                            Crashlytics.setString("Cast state (tmp)", "Cast state: " + CastContext.getSharedInstance(activity).getCastState()
                                            + ", session connected: " + isSessionConnected);

                            if (isSessionConnected) {
                                try {
                                    ReceiverMsgManager.getPlaybackStatus(new ReceiverMsgManager.AsyncTaskPlaybackStatusResult() {
                                        @Override
                                        public void onDone(PlaybackStatus playbackStatus) {
                                            if (playbackStatus.playbackState.equals("Idle")) {
                                                JsBridge.getInstance().videoPlayer.onStop();
                                            } else {
                                                ReceiverMsgManager.getPlaybackItem(new ReceiverMsgManager.AsyncTaskStringBoolResult() {
                                                    @Override
                                                    public void onDone(String airingID, Boolean isStartOverMode) {
                                                        CastModule.currentAiring = airingID;
                                                        CastModule.currentAiringIsStartOverMode = isStartOverMode;
                                                        if (airingID != null) {
                                                            JsBridge.getInstance().recast.onAiringUpdate(airingID, isStartOverMode);
                                                        }
                                                    }
                                                });
                                            }
                                        }
                                    });
                                } catch (Throwable e) {
                                    Logger2.e(TAG, "Failed sending airing to web app: " + e.getMessage());
                                }
                            }
                        }
                    }, 5000L);
                }

                // Cleared after the first resume, so every later resume runs the delayed check.
                isFirstLaunch = false;
            }

            @Override
            public void onPause() {
                // Stop sending heartbeats since the app has entered the background.
                ReceiverMsgManager.setHeartBeatsEnabled(false);
            }

            @Override
            public void onStop() {

            }

            @Override
            public void onDestroy() {
                // The listener removes itself when the activity is destroyed.
                activity.removeLifecycleEventListener(this);
            }
        };
        activity.addLifecycleEventListener(activityLifeCycleListener);

        // Assigned after the lifecycle listener is registered; that listener reads this field only
        // inside onResume, which cannot run during this synchronous init.
        sessionManagerListener = new SessionManagerListenerImpl();

        // DEBUG: Show swap destination icon
        if (!BuildInfo.BUILD_TYPE.equalsIgnoreCase("release")) {
            NotificationManager notificationManager =
                    (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);

            // Notification channels exist only from Android O, and notifications on those versions
            // must name one.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                String channelId = "vue_debug_channel";
                NotificationChannel channel = new NotificationChannel(channelId,
                        "Debug Notification",
                        NotificationManager.IMPORTANCE_LOW);
                notificationManager.createNotificationChannel(channel);
            }

            NotificationCompat.Builder notification = new NotificationCompat.Builder(activity, "vue_debug_channel");
            notification.setContentTitle("PlayStation\u2122Vue");
            notification.setContentText("Tap here to switch Chromecast receiver");

            Bitmap btn = BitmapFactory.decodeResource(activity.getResources(),
                    AppResources.drawable.ic_vue);
            notification.setLargeIcon(btn);
            notification.setSmallIcon(AppResources.drawable.ic_swap_horiz_white_24dp);

            Intent intent = new Intent(activity, CastReceiverListActivity.class);
            intent.putExtra("environment", BuildInfo.BUILD_TYPE);
            PendingIntent pendingIntent =
                    PendingIntent.getActivity(activity, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            notification.setContentIntent(pendingIntent);
            // A fixed ID means each init replaces the earlier notification instead of adding
            // another.
            int notificationId = 2;
            notificationManager.notify(notificationId, notification.build());
        }

        return this;
    }

    public void destroy() {
        // Reverses init's registrations; the static fields keep their values for the next
        // instance.
        isInitialized = false;

        javascriptBridge = JsBridge.getInstance();
        javascriptBridge.recast.removeListener(this);
        javascriptBridge.caption.removeListener(this);
        JsBridge.getInstance().videoPlayer.removeChromecastListener(videoPlayerListener);

        mediaRouteButton.getViewTreeObserver().removeOnGlobalLayoutListener(viewTreeObserver);

        activity.removeLifecycleEventListener(activityLifeCycleListener);

        sessionManager.removeSessionManagerListener(sessionManagerListener);
        sessionManagerListener = null;
    }


    /**
     * Manage the session state and respond accordingly.
     */
    void setSessionState(Session session, boolean isSessionStarting, String lastSessionEvent, String currentRouterName, Integer errorCode, boolean notifyWebApp) {
        // These statics are what onInit replays and what onCastIconPressed and the start timeout
        // check.
        CastModule.lastSessionEvent = lastSessionEvent;
        CastModule.lastErrorCode = errorCode;
        CastModule.isSessionStarting = isSessionStarting;
        CastModule.currentRouterName = currentRouterName;

        // Started and resumed events pass false here because initSession sends the event itself
        // once authorization finishes.
        if (notifyWebApp) {
            javascriptBridge.recast.onSessionEvent(lastSessionEvent, currentRouterName, errorCode);
        }

        Logger2.i(TAG, "Session event: " + lastSessionEvent + " [session ID=" + (session == null ? "N/A" : session.getSessionId()) + "]");
    }

    /**
     * class SessionManagerListenerImpl
     *      Implements SessionManagerListener interface to handle session and its state.
     */
    private class SessionManagerListenerImpl implements SessionManagerListener<Session> {

        /**
         * Each framework callback maps to one event name; end and failure callbacks drop the local
         * session before reporting, so the web app never sees a stale airing.
         */
        @Override
        public void onSessionEnded(Session session, int error) {
            destroySession();
            setSessionState(session, false, "onSessionEnded", null, error, true);
        }

        @Override
        public void onSessionResumed(Session session, boolean wasSuspended) {
            // Started and resumed events record the selected route's name for the web app.
            setSessionState(session, false, "onSessionResumed",
                    MediaRouter.getInstance(activity).getSelectedRoute().getName(), null, false);

            // Before the web app calls onInit, session setup is left to onInit, which checks for a
            // connected session itself.
            if (isInitialized) {
                initSession();
            }
        }

        @Override
        public void onSessionResumeFailed(Session session, int error) {
            destroySession();
            setSessionState(session, false, "onSessionResumeFailed", null, error, true);
        }

        @Override
        public void onSessionStarted(Session session, String sessionId) {
            setSessionState(session, false, "onSessionStarted", MediaRouter.getInstance(activity).getSelectedRoute().getName(), null, false);
            initSession();
        }

        @Override
        public void onSessionStartFailed(Session session, int error) {
            destroySession();
            setSessionState(session, false, "onSessionStartFailed", null, error, true);
        }

        @Override
        public void onSessionStarting(Session session) {
            // Starting and resuming mark the session as starting and arm the timeout that ends it
            // if no later callback clears the flag.
            setSessionState(session, true, "onSessionStarting", null, null, true);
            killSessionsThatFailToStart();
        }

        @Override
        public void onSessionEnding(Session session) {
            setSessionState(session, false, "onSessionEnding", null, null, true);
        }

        @Override
        public void onSessionResuming(Session session, String sessionId) {
            setSessionState(session, true, "onSessionResuming", null, null, true);
            killSessionsThatFailToStart();
        }

        @Override
        public void onSessionSuspended(Session session, int reason) {
            // The suspension reason is passed on as the event's error code.
            setSessionState(session, false, "onSessionSuspended", null, reason, true);
        }
    }


    /**
     * Always replaces the local session first, then asks the receiver to authorize; on success it
     * reads the current item and sends the stored session event with no error, on failure it ends
     * the session with ERROR_SESSION_AUTH_FAILED.
     */
    private void initSession() {
        createSession();

        ReceiverMsgManager.authorize(new ReceiverMsgManager.AsyncTaskBooleanResult() {
            @Override
            public void onDone(boolean isAuthorized) {
                if (isAuthorized) {
                    // Get the current playback item to see if there is currently something running on the receiver.
                    // If there is nothing running on the receiver, the airing ID is null.
                    ReceiverMsgManager.getPlaybackItem(new ReceiverMsgManager.AsyncTaskStringBoolResult() {
                        @Override
                        public void onDone(String airingID, Boolean isStartOverMode) {
                            CastModule.currentAiring = airingID;
                            CastModule.currentAiringIsStartOverMode = isStartOverMode;
                            if (airingID != null) {
                                JsBridge.getInstance().recast.onAiringUpdate(airingID, isStartOverMode);
                            }
                            // Send current states to website
                            javascriptBridge.recast.onSessionEvent(lastSessionEvent, currentRouterName, null);
                        }
                    });
                } else {
                    Logger2.e(TAG, "Cast auth failed.");
                    signalSessionStartFailure(ERROR_SESSION_AUTH_FAILED);
                }
            }
        });

    }

    /**
     * Arming a new timer cancels the previous one. The timer checks only the shared flag when it
     * fires, so any session still starting or resuming at that moment is ended.
     */
    private void killSessionsThatFailToStart() {
        // If the session hasn't started after n seconds, then the receiver didn't start.
        // Kill the session on the phone side and notify the web app that something broke.
        if (sessionStartTimeoutHandler == null) {
            // Created lazily on first use, bound to the calling thread's looper.
            sessionStartTimeoutHandler = new Handler();
        }
        if (sessionStartTimeout != null) {
            sessionStartTimeoutHandler.removeCallbacks(sessionStartTimeout);
        }
        sessionStartTimeout = new Runnable() {
            @Override
            public void run() {
                if (CastModule.isSessionStarting) {
                    signalSessionStartFailure(ERROR_SESSION_TIMEOUT);
                }
            }
        };
        // 20000 ms is 20 s; if onSessionStarted has already cleared the flag by then, the runnable
        // does nothing.
        sessionStartTimeoutHandler.postDelayed(sessionStartTimeout, 20000);
    }

    /**
     * Ends the framework session without the stop-casting option, drops the local session, and
     * reports "onSessionStartFailed" with the given code and no session.
     */
    private void signalSessionStartFailure(int errorCode) {
        sessionManager.endCurrentSession(false);
        destroySession();
        setSessionState(null, false, "onSessionStartFailed", null, errorCode, true);
    }

    /**
     * Destroying first keeps at most one VueCastSession alive, then sends a status-period request
     * with value 1 to the receiver.
     */
    private void createSession() {
        destroySession();

        session = new VueCastSession(activity);

        new SetStatusPeriodPropertyRequestMessage(1).send();
    }

    private void destroySession() {
        // Airing state is cleared even when there is no session to destroy.
        currentAiring = null;
        currentAiringIsStartOverMode = false;
        if (session != null) {
            session.destroy();
            session = null;
        }
    }

    public void showCastDialog() {
        mediaRouteButton.showDialog();
    }

    /**
     * Respond when user presses the cast icon.
     */
    @Override
    public void onCastIconPressed() {
        // if starting cast. do nothing (to prevent launching multiple times)
        if (lastSessionEvent != null &&
                (lastSessionEvent.equals("onSessionStarting") || lastSessionEvent.equals("onSessionResuming"))) {
            return;
        }
        showCastDialog();
    }

    /**
     * Sets or gets the configurables on the receiver and passes the result back to the web app.
     */
    @Override
    public void onSetGetConfigurables(String jsMsg) {
        // The web app's message is passed to the receiver; a null result sends nothing back.
        ReceiverMsgManager.setGetConfigurables(jsMsg, new ReceiverMsgManager.AsyncTaskStringResult() {
            @Override
            public void onDone(String result) {
                if (result != null) {
                    JsBridge.getInstance().recast.onConfigurables(result);
                }
            }
        });
    }

    /**
     * Favorite was pressed, notify the receiver to set as favorite.
     */
    @Override
    public void onFavorite(boolean isFav) {
        new FavoriteRequestMessage(isFav).send();
    }

    /**
     * Stop casting to the TV and end the cast session.
     */
    @Override
    public void onEndSessionRequest() {
        // The session listener's ending and ended callbacks then report the end to the web app.
        sessionManager.endCurrentSession(false);
    }

    /**
     * Called when the web app is ready: it replays button visibility and the last session event,
     * then starts initSession if a connected cast session already exists.
     */
    @Override
    public void onInit() {
        isInitialized = true;

        // Send current states to website
        javascriptBridge.recast.onButtonVisibilityChange(isCastButtonVisible);

        if (lastSessionEvent != null) {
            javascriptBridge.recast.onSessionEvent(lastSessionEvent, currentRouterName, lastErrorCode);
        }

        CastSession currentSession = CastContext.getSharedInstance(activity)
                .getSessionManager().getCurrentCastSession();
        if (currentSession != null && currentSession.isConnected()) {

            initSession();
        }
    }

    @Override
    public void onSessionEnded(Integer errCode) {

    }

    @Override
    public void onSessionStarted() {

    }

    @Override
    public void onSetProfileID(Integer profileID) {
        // Stored only; this class does not read it.
        CastModule.profileID = profileID;
    }

    /**
     * Send user cc settings on the web or set at the native webView app.
     */
    @Override
    public void captionSetting(Boolean isClosedCaptionsOn, CaptionBridge.CaptionSource captionSource, CaptionBridge.CaptionDisplay captionDisplay, CaptionBridge.FontFamily captionFont, CaptionBridge.FontSize captionSize,
                               CaptionBridge.FontEdge captionFontEdge, CaptionBridge.CaptionColor captionFontColor, CaptionBridge.CaptionColor captionBackgroundColor, CaptionBridge.CaptionColor captionFillColor, CaptionBridge.CaptionColor captionEdgeColor,
                               CaptionBridge.Opacity captionFontOpacity, CaptionBridge.Opacity captionBackgroundOpacity, CaptionBridge.Opacity captionFillOpacity) {

        Logger2.i(TAG, "captionSetting " +
                "captionSource=" + captionSource +
                " captionDisplay=" + captionDisplay +
                " captionFont=" + captionFont +
                " captionSize=" + captionSize +
                " captionFontEdge" + captionFontEdge +
                " captionFontColor=" + captionFontColor +
                " captionBackgroundColor=" + captionBackgroundColor +
                " captionFillColor=" + captionFillColor +
                " captionEdgeColor=" + captionEdgeColor +
                " captionFontOpacity=" + captionFontOpacity +
                " captionBackgroundOpacity=" + captionBackgroundOpacity +
                " captionFillOpacity" + captionFillOpacity
        );

        CastModule.isClosedCaptionOn = isClosedCaptionsOn;
        // The flag is sent to the receiver only while the bridge reports a connection; otherwise
        // it is just stored in isClosedCaptionOn.
        if (javascriptBridge.recast.isConnected()) {
            ReceiverMsgManager.setClosedCaption(isClosedCaptionsOn);
        }
    }
}
