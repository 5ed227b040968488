package com.syvelor.vue.ui;

import android.app.NotificationManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Rect;
import android.media.session.MediaSession;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.speech.RecognizerIntent;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.syvelor.vue.PlaybackEvents;
import com.syvelor.vue.VueApp;
import com.syvelor.vue.analytics.FirebaseAnalyticsHelper;
import com.syvelor.vue.analytics.GoogleAnalyticsTracker;
import com.syvelor.vue.analytics.KochavaHelper;
import com.syvelor.vue.atv.R;
import com.syvelor.vue.auth.AuthManager;
import com.syvelor.vue.auth.DuidGenerator;
import com.syvelor.vue.auth.EnvironmentRegistry;
import com.syvelor.vue.config.NetworkStatus;
import com.syvelor.vue.config.NetworkStatusProvider;
import com.syvelor.vue.config.SettingsManager;
import com.syvelor.vue.core.app.LifecycleActivity;
import com.syvelor.vue.core.app.Pausable;
import com.syvelor.vue.core.model.ContentDescriptor;
import com.syvelor.vue.core.playback.PlayerView;
import com.syvelor.vue.core.playback.PlayerView.PlayerListener;
import com.syvelor.vue.core.util.IntentParser;
import com.syvelor.vue.core.util.Logger2;
import com.syvelor.vue.core.util.PerformanceTimer;
import com.syvelor.vue.core.util.SafeJson;
import com.syvelor.vue.crypto.AesDecryptor;
import com.syvelor.vue.crypto.KeyStoreCipher;
import com.syvelor.vue.messages.BridgeMessage;
import com.syvelor.vue.oauth.OAuthTokens.AbstractCallback;
import com.syvelor.vue.nexplayer.app.ui.PlayerFragment;
import com.syvelor.vue.recast.CastModule;
import com.syvelor.vue.recommendation.SynchronizeRecommendationJobService;
import com.syvelor.vue.webview.bridge.AuthBridge.AuthRequestHandler;
import com.syvelor.vue.webview.bridge.AuthBridge.AuthResultListener;
import com.syvelor.vue.webview.bridge.DeepLinkHandler.DeepLinkOptions;
import com.syvelor.vue.webview.bridge.DeepLinkHandler.InteractiveListener;
import com.syvelor.vue.webview.bridge.DeepLinkHandler.TransitionListener;
import com.syvelor.vue.webview.bridge.EnvironmentBridge.AccountInfo;
import com.syvelor.vue.webview.bridge.EnvironmentBridge.AccountInfoProvider;
import com.syvelor.vue.webview.bridge.EnvironmentBridge.DeviceInfo;
import com.syvelor.vue.webview.bridge.EnvironmentBridge.DeviceInfoProvider;
import com.syvelor.vue.webview.bridge.EnvironmentBridge.EnvironmentListener;
import com.syvelor.vue.webview.bridge.EnvironmentBridge.FailoverListener;
import com.syvelor.vue.webview.bridge.EnvironmentBridge.LocalStorageProvider;
import com.syvelor.vue.webview.bridge.JsBridge;
import com.syvelor.vue.webview.bridge.KeysHandler.KeyCode;
import com.syvelor.vue.webview.bridge.KochavaHandler.KochavaListener;
import com.syvelor.vue.webview.model.FontScaleInfo;
import com.draratro.sie.commerce.CommerceLauncher;
import com.draratro.sie.commerce.CommerceSession;
import com.draratro.sie.nightraven.data.environment.Environment;
import com.draratro.sie.nightraven.data.environment.NpEnvironment;
import com.draratro.sie.nightraven.data.environment.ProductionEnvironment;

import java.lang.ref.WeakReference;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements every bridge callback interface, so a single activity answers all of the web app's
 * requests and also receives player and layout events.
 */
public abstract class BaseActivity extends LifecycleActivity implements
    ViewTreeObserver.OnGlobalLayoutListener,
    PlayerListener,
    AuthRequestHandler,
    TransitionListener,
    InteractiveListener,
    AccountInfoProvider,
    DeviceInfoProvider,
    EnvironmentListener,
    LocalStorageProvider,
    FailoverListener,
    KochavaListener {

  private static final String TAG = "VuePrime_" + BaseActivity.class.getSimpleName();
  /**
   * While this is false, the resume-timeout runnable treats the screen as on, so it always takes
   * the reload-and-finish branch instead of putting the players to sleep.
   */
  private static boolean KEEP_ATV_APP_ALIVE_DURING_POWER_OFF = false;

  /**
   * Descriptor replayed into the player on resume when its label contains "Test-"; starts null.
   */
  private ContentDescriptor mContentDescriptor = null;
  /**
   * Web-app fragment; it is cleared by destroyWebViewFragment and created again by
   * createWebViewFragment.
   */
  protected WebAppFragment mWebViewFragment = null;
  /**
   * Player fragment looked up by id in onCreate; most methods below dereference it and assume
   * onCreate has already run.
   */
  protected PlayerView mPlayerFragment = null;
  /**
   * Bridge singleton obtained in createWebViewFragment and released with JsBridge.deleteInstance
   * in destroyWebViewFragment; callers that can run after that check it for null.
   */
  private JsBridge javascriptBridge = null;
  /**
   * Set by the resume timeout and by exitApplication; the next onResume then launches a fresh
   * MainActivity task instead of doing its normal work.
   */
  private boolean appReloadRequested;
  private int mKeyRepeatDelay = 300000000;
  private long mLastKeyTime = 0;
  /**
   * When true, onResume only calls super and skips everything else, including setting
   * activityResumed.
   */
  private boolean preventResume;

  protected AuthManager authManager;
  private CastModule castModule;
  protected CommerceSession commerceService;
  protected Environment environment;
  private boolean isGooglePlayServicesAvailable;
  private CommerceLauncher mAmazonPay;
  /**
   * Application reference set in onCreate; reqPayload, setToken, setLocalStorage and getDeviceInfo
   * check get() for null, the other methods assume it is present.
   */
  protected WeakReference<VueApp> mApplication;
  /**
   * Wall-clock milliseconds of the last pause or visible-behind cancel; it stays null until then,
   * which makes onResume skip the elapsed-time report.
   */
  private Long timeEnteredPausedState;

  /**
   * True between onResume and onStop; the resume-timeout runnable acts only while it is false, so
   * returning to the foreground before the delay cancels the shutdown.
   */
  private boolean activityResumed = false;
  private Handler activityResumedTimerHandler = new Handler();
  /**
   * Set by the SCREEN_OFF receiver, passed along with the paused duration in onResume and then
   * cleared, so the web app learns whether the screen went off while it was away.
   */
  private boolean screenLockedSinceLastResume = false;
  BroadcastReceiver hdmiPluggedInBroadcastReceiver = null;
  private boolean mIsCastEnabled = false;
  BroadcastReceiver screenOnOffBroadcastReceiver = null;
  /**
   * Carries the web-app load-timeout report, posted 45 s after onCreate unless getDeviceInfo or
   * cancelWebAppLoadTimeout removes it first.
   */
  private Handler webappLoadTimeoutHandler = new Handler();

  /**
   * Media session that is rebuilt on each atv resume, releasing the old one first, and released in
   * onDestroy.
   */
  private MediaSession mSession = null;
  private BroadcastReceiver admMsgReceiver = null;

  /**
   * Runs after the delay that onStop schedules. If the activity has not resumed since then, it
   * clears the shutdown flag and either sends both players to sleep (atv, Lollipop or later,
   * screen off) or marks a reload and finishes.
   */
  private Runnable activityResumedTimerThread = new Runnable() {
    @Override
    public void run() {
      Logger2.info(TAG, "*** activityResumedTimerThread ***");
      if (!activityResumed) {
        SettingsManager.setPSVueShutdownFlag(false);
        Logger2.warn(TAG, "activityResumedTimerThread shutdown Flag " + SettingsManager.getPSVueShutdownFlag());

        final PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
        boolean isScreenOn = Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH
            ? powerManager.isInteractive() : powerManager.isScreenOn();
        // With the flag false, isScreenOn is forced to true here, so the sleep branch below is
        // skipped and the activity finishes.
        if (!KEEP_ATV_APP_ALIVE_DURING_POWER_OFF) {
          Logger2.error(TAG, "activityResumedTimerThread:: Set isScreenOn to true");
          isScreenOn = true;
        }

        if (mApplication.get().getFlavor().equalsIgnoreCase("atv") && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && !isScreenOn) {
          if (javascriptBridge != null) {
            javascriptBridge.videoPlayer.onSleep();
          }
          if (mPlayerFragment != null) {
            mPlayerFragment.onSleep();
          }
        } else {
          // The next onResume, if there is one, sees this flag and restarts the task.
          appReloadRequested = true;
          finish();
        }
      }
    }
  };

  /**
   * Held in a field because SharedPreferences keeps registered listeners only weakly, so an inline
   * listener could be garbage-collected. When the server-name key changes, it copies the new web
   * app server into the player's argument bundle.
   */
  private final SharedPreferences.OnSharedPreferenceChangeListener preferenceListener =
      new SharedPreferences.OnSharedPreferenceChangeListener() {
    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
      if (key.equals("PSVueServerName")) {
        mPlayerFragment.getArguments().putString("webAppServer", SettingsManager.getWebAppServer());
      }
    }
  };

  /**
   * Factory hook: a subclass can return its own WebAppFragment subclass, which
   * createWebViewFragment then adds.
   */
  protected WebAppFragment newWebViewFragment() {
    return new WebAppFragment();
  }

  /**
   * Returns the held fragment if there is one. Otherwise it removes any fragment already tagged
   * "webviewFragment", for example one the fragment manager restored after recreation, adds a
   * fresh one into psVueLayout, and registers this activity with the bridge environment as
   * listener, device, account and local-storage handler, and failover listener.
   */
  protected WebAppFragment createWebViewFragment(boolean immediately) {
    if (mWebViewFragment != null) {
      return mWebViewFragment;
    }

    final FragmentManager manager = getSupportFragmentManager();
    mWebViewFragment = (WebAppFragment) manager.findFragmentByTag("webviewFragment");
    if (mWebViewFragment != null) {
      manager.beginTransaction().remove(mWebViewFragment).commitAllowingStateLoss();
    }
    mWebViewFragment = newWebViewFragment();

    final FragmentTransaction trans = manager.beginTransaction();
    trans.add(R.id.psVueLayout, mWebViewFragment, "webviewFragment");

    // commit() throws IllegalStateException once state has been saved; onCreate passes true, while
    // onResume passes false so that a late add cannot crash.
    if (immediately) {
      trans.commit();
    } else {
      trans.commitAllowingStateLoss();
    }

    if (javascriptBridge == null) {
      javascriptBridge = JsBridge.getInstance();
    }

    // Removing before adding keeps this activity from being registered twice when the fragment is
    // created again.
    javascriptBridge.environment.removeListener(this);
    javascriptBridge.environment.addListener(this);
    javascriptBridge.environment.setDeviceInfoRequestHandler(this);
    javascriptBridge.environment.setAccountInfoRequestHandler(this);
    javascriptBridge.environment.setLocalStorageRequestHandler(this);

    javascriptBridge.environment.addOnFailoverListener(this);

    return mWebViewFragment;
  }

  /**
   * Reverses the registrations made in createWebViewFragment, deletes the bridge singleton and
   * clears both fields, so a later createWebViewFragment gets a new bridge.
   */
  protected void destroyWebViewFragment() {
    if (javascriptBridge != null) {
      javascriptBridge.environment.removeListener(this);
      javascriptBridge.environment.setDeviceInfoRequestHandler(null);
      javascriptBridge.environment.setAccountInfoRequestHandler(null);
      javascriptBridge.environment.setLocalStorageRequestHandler(null);
      javascriptBridge.environment.removeOnFailoverListener(this);
      JsBridge.deleteInstance();
    }

    javascriptBridge = null;
    mWebViewFragment = null;
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    Logger2.info(TAG, "BaseActivity.onCreate");

    super.onCreate(savedInstanceState);

    // Must run before setToken or getToken use KeyStoreCipher.
    KeyStoreCipher.genKeys(this);

    mApplication = new WeakReference<>((VueApp) VueApp.getContext());

    // A missing setting or "np" selects the non-production environment; any other value selects
    // production.
    if (SettingsManager.getAuthEnvironment() == null || SettingsManager.getAuthEnvironment().equals("np")) {
      environment = new NpEnvironment();
    } else {
      environment = new ProductionEnvironment();
    }

    boolean isAmazonFireTV = mApplication.get().isAmazonFireTV();

    getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);

    setContentView(R.layout.main_activity);

    // The load-timeout report is armed only on unrooted devices where a proxy is either allowed or
    // not in use.
    if (!VueApp.isDeviceRooted() && (VueApp.isProxyAllowed() || !VueApp.isProxyUsed())) {
        Logger2.info(TAG, "Set Webapp Timer");
        webappLoadTimeoutHandler.postDelayed(webappLoadTimeoutThread, 45000);
    }

    mWebViewFragment = createWebViewFragment(true);

    authManager = AuthManager.getInstance(this, new EnvironmentRegistry(getApplicationContext()));
    commerceService = CommerceSession.instance(this);
    mAmazonPay = new CommerceLauncher(this);

    final Resources res = getResources();
    final FirebaseAnalyticsHelper firebaseAnalyticsHelper = FirebaseAnalyticsHelper.instance(this);
    // If the boolean resource is missing, the exception is caught and the helper stays in its
    // default state.
    try {
      firebaseAnalyticsHelper.setEnabled(res.getBoolean(R.bool.enable_analytics_firebase));
    } catch (Throwable t) {
      Logger2.warn(TAG, "Firebase analytics enabled flag not set; enabled by default");
    }
    javascriptBridge.analytics.firebase(firebaseAnalyticsHelper);

    // Cast support is created only when Play services report SUCCESS and the enable_chromecast
    // flag is set.
    isGooglePlayServicesAvailable = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(this) == ConnectionResult.SUCCESS;
    if (isGooglePlayServicesAvailable) {
      mIsCastEnabled = res.getBoolean(R.bool.enable_chromecast);
      Logger2.info(TAG, "Cast " + (mIsCastEnabled ? "enabled" : "disabled"));
      if (mIsCastEnabled) {
        castModule = new CastModule().init(this);
      }
    }

    // The player fragment is declared in main_activity, so it exists once setContentView has run;
    // its listener is removed in onDestroy.
    mPlayerFragment = (PlayerView) getSupportFragmentManager().findFragmentById(R.id.playerFragment);
    mPlayerFragment.addEventListener(this);

    final View vPlayer = mPlayerFragment.getView();
    if (vPlayer != null) {
      vPlayer.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
    }

    String DUID = DuidGenerator.getDUID(this);

    // Settings the player reads from its argument bundle; the preference listener and onResume
    // later update entries in the same bundle.
    Bundle args = mPlayerFragment.getArguments();
    if (args == null) {
      args = new Bundle();
    }
    args.putString("playerName", mApplication.get().getPlayerName());
    args.putString("screenName", WebAppFragment.class.getSimpleName());
    args.putString("gaTrackingId", getString(R.string.ga_trackingId));
    args.putString("key", (getString(R.string.app_key) + getString(R.string.app_key) + "ps"));
    args.putString("duid", DUID);
    args.putBoolean("isProductionBuild", mApplication.get().isProductionBuild());
    args.putBoolean("isAmazonDevice", isAmazonFireTV);
    args.putString("model", mApplication.get().getModel());
    args.putString("versionName", mApplication.get().getVersionName());
    args.putString("versionNum", String.valueOf(mApplication.get().getVersionNum()));
    args.putString("serial", String.valueOf(mApplication.get().getSerial()));
    args.putString("webAppServer", SettingsManager.getWebAppServer());
    args.putString("build_flavor", mApplication.get().getFlavor());
    args.putString("build_variant", VueApp.getVariant());
    args.putBoolean("isNielsenEnable", getResources().getBoolean(R.bool.enable_nielsen));
    args.putString("clientName", mApplication.get().getClientName());
    args.putBoolean("allowNoVideoStreamingScreensaver", getResources().getBoolean(R.bool.allow_no_video_streaming_screensaver));
    args.putBoolean("useDeviceCCSettings", getResources().getBoolean(R.bool.use_device_caption_settings));
    args.putString("appName", this.getResources().getString(R.string.app_name));
    args.putString("nielsenAppName", this.getString(R.string.nielsen_appName));
    args.putString("nielsenAppId", this.getString(R.string.nielsen_appId));
    args.putString("chromecastDeviceId", DuidGenerator.getChromecastDUID(this));
    final boolean enableTouchstone = res.getBoolean(R.bool.enable_touchstone);
    String convivaCustomerKey = null;
    // If decryption fails, the failure is logged and null is stored under convivaCustomerKey.
    try {
      convivaCustomerKey = AesDecryptor.decrypt(mApplication.get().getConvivaCustomerKey());
    } catch (Throwable t) {
      Logger2.error(TAG, "Failed decrypting Conviva customer key");
    }
    args.putString("convivaCustomerKey", convivaCustomerKey);
    args.putBoolean("enableTouchstone", enableTouchstone);

    // set application listener
    getSharedPreferences()
        .registerOnSharedPreferenceChangeListener(preferenceListener);

    // Only SCREEN_OFF changes any state; SCREEN_ON is received and ignored.
    final IntentFilter screenOnOffIntentFilter = new IntentFilter(Intent.ACTION_SCREEN_ON);
    screenOnOffIntentFilter.addAction(Intent.ACTION_SCREEN_OFF);

    screenOnOffBroadcastReceiver = new BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent intent) {
        final String action = intent.getAction();

        if (action.equals(Intent.ACTION_SCREEN_OFF)) {
          screenLockedSinceLastResume = true;
        }
      }
    };

    registerReceiver(screenOnOffBroadcastReceiver, screenOnOffIntentFilter);

    // Push messages carrying voice-assistant directives arrive with an action and a category taken
    // from resources, and processADMIntent parses them.
    admMsgReceiver = createAdmBroadcastReceiver();
    final IntentFilter admMsgIntentFilter = new IntentFilter(getString(R.string.adm_intent_msg_action));
    admMsgIntentFilter.addCategory(getString(R.string.adm_intent_msg_category));
    registerReceiver(admMsgReceiver, admMsgIntentFilter);

    // The "state" extra of the HDMI_PLUGGED broadcast decides whether the web player is woken or
    // sent to sleep.
    hdmiPluggedInBroadcastReceiver = createHdmiPluggedInBroadcastReceiver();
    final IntentFilter hdmiPluggedInIntentFilter = new IntentFilter("android.intent.action.HDMI_PLUGGED");
    registerReceiver(hdmiPluggedInBroadcastReceiver, hdmiPluggedInIntentFilter);

    // Gate for the media-session callbacks; it defaults to true and is later updated by
    // setFeatures.
    mAssistant = getSharedPreferences("DestoPrime", Context.MODE_PRIVATE).getBoolean("assistant", true);
  }

  /**
   * While set, key events are routed to the playback resolver instead of the web app.
   */
  private boolean mDeepLinkKeyDispatch;
  /**
   * Last successful deep-link resolution; getAccountInfo builds account data from it, and
   * onFirstPlayback uses it to mark the deep-link start time.
   */
  private UiContracts.BaseModule mDeepLinkResult;

  @Override
  public void onNewIntent(Intent intent) {
    Logger2.info(TAG, "onNewIntent()");
    super.onNewIntent(intent);

    // save we got a new intent
    setIntent(intent);
  }


  @Override
  public void onResume() {
    PerformanceTimer.markResume();
    Logger2.info(TAG, "BaseActivity.onResume");
    VueApp.onResumeTimestampMillis = System.currentTimeMillis();

    if (preventResume) {
      super.onResume();
      return;
    }

    activityResumed = true;
    activityPaused = false;
    Crashlytics.setBool("Activity in Foreground", true);

    // requestVisibleBehind(false) withdraws the visible-behind request made in onPause.
    if (mApplication.get().getFlavor().equalsIgnoreCase("atv") && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
      requestVisibleBehind(false);

      if (mSession != null) {
        mSession.release();
      }
      Logger2.warn(TAG, "Creating media session");
      mSession = new MediaSession(getApplicationContext(), "PlayStationVueService");
      mSession.setCallback(new MediaSessionCallback());
      mSession.setFlags(MediaSession.FLAG_HANDLES_TRANSPORT_CONTROLS);
      mPlayerFragment.setGoogleMediaSessionHandler(mSession);

      // onStop writes "sol" when the screen went off on atv; on the next resume the web player is
      // woken once and the flag is cleared.
      if (getApplicationContext().getSharedPreferences("DestoPrime", Context.MODE_PRIVATE).getBoolean("sol", false)) {
        if (javascriptBridge != null) {
          javascriptBridge.videoPlayer.onWakeup();
        }
        getApplicationContext().getSharedPreferences("DestoPrime", Context.MODE_PRIVATE).edit().putBoolean("sol", false).commit();
      }
    }

    // makeRestartActivityTask clears the existing task before relaunching MainActivity; the method
    // returns without doing the rest of the resume work.
    if (appReloadRequested) {
      super.onResume();
      final Intent intentRestart = new Intent(this.getApplicationContext(), MainActivity.class);
      final ComponentName cn = intentRestart.getComponent();
      final Intent restartIntent = Intent.makeRestartActivityTask(cn);
      startActivity(restartIntent);
      return;
    }

    Bundle args = mPlayerFragment.getArguments();
    if (args == null) {
      args = new Bundle();
    }
    // The player receives the flag value from before this resume. In this class the flag is
    // cleared by the resume timeout, the screen-off finish, onDestroy and exitApplication, and it
    // is set true just below, so false means one of those paths ran after the previous resume.
    args.putBoolean("appShutdownFlag", SettingsManager.getPSVueShutdownFlag());
    args.putString("user-agent", mWebViewFragment.getUserAgent());
    Logger2.info(TAG, "user-agent is " + mWebViewFragment.getUserAgent());

    Logger2.warn(TAG, "onResume shutdown Flag " + SettingsManager.getPSVueShutdownFlag());
    SettingsManager.setPSVueShutdownFlag(true);
    Logger2.warn(TAG, "New shutdown Flag " + SettingsManager.getPSVueShutdownFlag());

    // Returns the held fragment unless destroyWebViewFragment has cleared it.
    mWebViewFragment = createWebViewFragment(false);

    final PlaybackResolver resolver = PlaybackResolver.instance();
    final Bundle reqInfo = mWebViewFragment.getArguments();
    // The resolver is reset on every resume so that an earlier deep link cannot carry over into
    // this one.
    resolver.clearBundle(reqInfo);
    resolver.clearWebAppUri();

    Intent intentDeepLink = this.getIntent();
    // A Fire TV view intent coming from an "OnNow" card stops current playback first.
    if (mApplication.get().getFlavor().equalsIgnoreCase("firetv") && intentDeepLink != null && Intent.ACTION_VIEW.equals(intentDeepLink.getAction())) {
      String cardType = null;
      if (intentDeepLink.hasExtra("card_type")) {
        cardType = intentDeepLink.getStringExtra("card_type");
      }
      if (cardType != null && cardType.equalsIgnoreCase("OnNow")) {
        if (mPlayerFragment != null) {
          mPlayerFragment.onStopReq(false);
        }
      }
    }

    // Before the first playback, an intent with card_type "Alexa" resets the fragment's first-URL
    // flag.
    if (firstPlayback && mApplication.get().getFlavor().equalsIgnoreCase("firetv") && intentDeepLink != null) {
      String cardType = null;
      if (intentDeepLink.hasExtra("card_type")) {
        cardType = intentDeepLink.getStringExtra("card_type");
      }
      if (cardType != null && cardType.equalsIgnoreCase("Alexa")) {
        mWebViewFragment.resetFirstUrlLoadFlag();
      }
    }

    if (intentDeepLink != null) {
      if (intentDeepLink.getAction() != null && intentDeepLink.getAction().equalsIgnoreCase(
          getString(R.string.amazon_catalog_intent_msg_action))) {
        // convert the Amazon catalog intent into a media intent
        intentDeepLink = IntentParser.parseAmazonCatalogIntentData(intentDeepLink,getApplicationContext());
      }

      resolver.fillBundle(reqInfo, intentDeepLink);

      // The intent is consumed here, so a later resume without a new intent skips this block.
      setIntent(null);
      mDeepLinkKeyDispatch = false;

      // Direct resolution is tried only while the web app has not yet loaded its URL, and all keys
      // go to the resolver during the attempt.
      if (!mWebViewFragment.didWebAppLoadUrl()) {
        mDeepLinkKeyDispatch = true;

        // On success with both a program and a stream, the player starts and keys stay with the
        // resolver until onInteractive. On success without content, on failure, or when resolve
        // returns false, key routing is cleared and the web app loads without content.
        boolean resolved = resolver.resolve(getApplicationContext(), reqInfo, new UiContracts.Listener2() {
          @Override
          public void onSuccess(final UiContracts.BaseModule body) {
            Logger2.info(PlaybackResolver.TAG, "onSuccess");
            // The callback can arrive after onDestroy has cleared the fragment, in which case it
            // is ignored.
            if (mWebViewFragment == null) {
              return;
            }
            mDeepLinkResult = body;
            mWebViewFragment.onBusy(false, true);

            boolean hasContent = (body != null && body.program != null && body.stream != null);
            if (hasContent) {
              ((PlayerFragment) mPlayerFragment).play(body);
            }

            mDeepLinkKeyDispatch = hasContent;
            mWebViewFragment.load(hasContent);
          }

          @Override public void onFail(UiContracts.ErrorCode code) {
            Logger2.info(PlaybackResolver.TAG, "onFail");
            if (mWebViewFragment == null) {
              return;
            }
            mDeepLinkKeyDispatch = false;
            mWebViewFragment.load(false);
          }
        });

        if (!resolved) {
          Logger2.info(PlaybackResolver.TAG, "bailed");
          mDeepLinkKeyDispatch = false;
          mWebViewFragment.load(false);
        }
      }
    }

    // runOnUiThread runs the replay at once because onResume is already on the UI thread.
    if (mContentDescriptor != null && mContentDescriptor.getLabel().contains("Test-")) {
      final ContentDescriptor cd = mContentDescriptor;
      final Runnable delay = new Runnable() {
        @Override
        public void run() {
          mPlayerFragment.onOpenReq(cd);
        }
      };
      runOnUiThread(delay);
    }

    // Cancels any shutdown scheduled by onStop, since the activity is back in the foreground.
    activityResumedTimerHandler.removeCallbacks(activityResumedTimerThread);

    // Bridge listeners are attached again on every resume; onDestroy detaches them.
    if (javascriptBridge != null) {
      javascriptBridge.auth.setAuthRequestHandler(this);
      javascriptBridge.deepLink.addListener(this);
      javascriptBridge.deepLink.onInteractive(this);
      javascriptBridge.kochava.addListener(this);
    }

    if (javascriptBridge != null) {
      getConfiguration();

      // Example: paused at 1,000,000 ms and resumed at 1,095,500 ms gives 95 s, because integer
      // division drops the fraction.
      if (timeEnteredPausedState != null) {
        final Date currentTime = new Date();
        final long secondsPaused = (currentTime.getTime() - timeEnteredPausedState) / 1000;
        javascriptBridge.environment.onResume(secondsPaused, screenLockedSinceLastResume);
      }
    }

    screenLockedSinceLastResume = false;

    // Replays a Pause or Play directive that processADMIntent remembered while paused, only if the
    // player is not already in that state, and then forgets it.
    if (mPlayerFragment != null) {
      if (lastAlexaCommand == ALEXA_COMMAND_PAUSE && !mPlayerFragment.isPaused()) {
        commandPause();
      } else if (lastAlexaCommand == ALEXA_COMMAND_PLAY && !mPlayerFragment.isPlaying()) {
        commandPlay();
      }
      lastAlexaCommand = ALEXA_COMMAND_NONE;
    }

    super.onResume();
  }

  @Override
  protected void onPause() {
    PerformanceTimer.markPause();
    Logger2.info(TAG, "BaseActivity.onPause");
    Crashlytics.setBool("Activity in Foreground", false);

    if (mApplication.get().getFlavor().equalsIgnoreCase("atv") && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
      // In this branch activityPaused keeps its previous value.
      if (!requestVisibleBehind(true)) {
        if (javascriptBridge != null) {
          javascriptBridge.environment.onPause();
        }

        final Date currentTime = new Date();
        timeEnteredPausedState = currentTime.getTime();
      }
    } else {
      activityPaused = true;
      if (javascriptBridge != null) {
        javascriptBridge.environment.onPause();
      }

      final Date currentTime = new Date();
      timeEnteredPausedState = currentTime.getTime();
    }

    // getView() can be null or the observer no longer alive; any failure is logged instead of
    // being thrown.
    if (mWebViewFragment != null) {
      try {
        mWebViewFragment.getView().getViewTreeObserver().removeOnGlobalLayoutListener(this);
      } catch (Throwable t) {
        Logger2.error(TAG, "Failed accessing tree observer: " + t.getMessage());
      }
    }

    super.onPause();
  }

  @Override
  public void onGlobalLayout() {
    // detect whether the soft keyboard is shown
    final View v = mWebViewFragment.getView().getRootView();
    final Rect r = new Rect();
    v.getWindowVisibleDisplayFrame(r);
    int visibleHeight = (r.bottom - r.top);
    int realHeightDiff;
    final Rect visibleThisFrame = new Rect();
    getWindow().getDecorView().getWindowVisibleDisplayFrame(visibleThisFrame);
    int top = visibleThisFrame.top;

    int realHeight = v.getHeight();
    int navigationBarHeight = 0;
    // A missing dimen gives id 0, and the navigation bar then counts as 0.
    int resourceId = getContext().getResources().getIdentifier("navigation_bar_height", "dimen", "android");
    if (resourceId > 0) {
      navigationBarHeight = getResources().getDimensionPixelSize(resourceId);
    }

    realHeightDiff = realHeight - top - navigationBarHeight - visibleHeight;
    //Convert 200
    float keyboardMinHeight = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
        200, getContext().getResources().getDisplayMetrics());

    boolean isVisibleKB = realHeightDiff > keyboardMinHeight;
    javascriptBridge.environment.onKeyboardVisibilityChange(isVisibleKB);
  }

  @Override
  public void onVisibleBehindCanceled() {
    if (javascriptBridge != null) {
      javascriptBridge.auth.setAuthRequestHandler(null);
      javascriptBridge.environment.onPause();
    }

    final Date currentTime = new Date();
    timeEnteredPausedState = currentTime.getTime();

    super.onVisibleBehindCanceled();

    if (mApplication.get().getFlavor().equals("atv") &&
        Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
      if (mPlayerFragment != null) {
        mPlayerFragment.onVisibleBehindCanceled();
      }

      if (mWebViewFragment != null) {
        mWebViewFragment.onVisibleBehindCanceled();
      }
    }
  }

  @Override
  public void onStop() {
    Logger2.info(TAG, "BaseActivity.onStop");

    super.onStop();

    boolean isScreenOn;
    final PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH) {
      isScreenOn = powerManager.isInteractive();
    } else {
      isScreenOn = powerManager.isScreenOn();
    }

    // The screen went off on atv while the app was running: report it to analytics if enabled, and
    // set "sol" so the next onResume wakes the web player.
    if (mApplication.get().getFlavor().equals("atv") &&
        Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP &&
        !isScreenOn) {

      final Tracker tracker = mApplication.get().getGA().tracker;
      // Each analytics send checks the "ga" preference, which defaults to true and is written by
      // setFeatures.
      if (tracker != null && getSharedPreferences("DestoPrime", Context.MODE_PRIVATE).getBoolean("ga", true) == true) {
       tracker.send(new HitBuilders.EventBuilder()
       .setCategory(getResources().getString(R.string.power_off_while_vue_running))
       .setAction(mApplication.get().getModel() + " - " + mApplication.get().getManufacture())
       .setLabel(mApplication.get().getVersionName())
       .build());
      }

      getApplicationContext().getSharedPreferences("DestoPrime", Context.MODE_PRIVATE).edit().putBoolean("sol", true).commit();
    }

    // do not shut down while a sign-in or purchase is still interactive
    boolean insecureAuthOutstanding = this.authManager != null && this.authManager.isInteractive;
    boolean googleAuthOutstanding = this.commerceService != null && this.commerceService.isInteractive;
    // True only when neither a sign-in nor a purchase is waiting on user interaction.
    boolean handlerNeedsToShutdownApp = !insecureAuthOutstanding && !googleAuthOutstanding;
    boolean allowRunningWhileScreenOff = getResources().getBoolean(R.bool.allowRunningWhileScreenOff);

    if (allowRunningWhileScreenOff || isScreenOn) {
      // Cleared so that the resume-timeout runnable knows the activity has not come back.
      activityResumed = false;
      // It is authenticating, so not exit PSVue
      if (authManager != null && authManager.isLoggingIn()) {
        if (activityResumedTimerHandler != null) {
          activityResumedTimerHandler.removeCallbacks(activityResumedTimerThread);
        }
      }
      else {
        if (activityResumedTimerHandler != null) {
          if (mApplication.get().getFlavor().equals("atv") && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && !isScreenOn) {

            // post immediately so we handle it on the screen-off event
            activityResumedTimerHandler.postDelayed(activityResumedTimerThread, 100);
          }
          else {
            // The delay comes from resources in minutes; for example, 5 gives 5 * 60 * 1000 =
            // 300,000 ms. No shutdown is scheduled while a sign-in or purchase is interactive.
            if (handlerNeedsToShutdownApp) {
              activityResumedTimerHandler.postDelayed(
                  activityResumedTimerThread,
                  getResources().getInteger(R.integer.minutes_to_keep_app_alive_while_paused) * 60 * 1000);
            }
          }
        }
      }
    }
    else {
      if (handlerNeedsToShutdownApp) {
        // Clearing the flag makes the next onResume pass false to the player as appShutdownFlag.
        SettingsManager.setPSVueShutdownFlag(false);
        // kill the app if we're allowed
        Logger2.warn(TAG, "finishing (screen off)");
        finish();
      }
    }
  }

  protected abstract void showNativePorch();

  @Override
  public void onDestroy() {
    Logger2.info(TAG, "BaseActivity.onDestroy");

    AuthManager.deleteInstance();
    CommerceSession.destroy();
    FirebaseAnalyticsHelper.destroy();
    PlaybackResolver.destroy();

    commerceService = null;

    if (castModule != null) {
      castModule.destroy();
      castModule = null;
    }

    if (mAmazonPay != null) {
      mAmazonPay.destroy();
      mAmazonPay = null;
    }
    // Asks for one last recommendation refresh using the current preferences.
    refreshRecommndation();

    // unregisterReceiver throws for a receiver that was never registered; all three are registered
    // in onCreate.
    if (admMsgReceiver != null) {
      unregisterReceiver(admMsgReceiver);
    }

    if (screenOnOffBroadcastReceiver != null) {
      unregisterReceiver(screenOnOffBroadcastReceiver);
    }

    if (hdmiPluggedInBroadcastReceiver != null) {
      unregisterReceiver(hdmiPluggedInBroadcastReceiver);
    }

    if (activityResumedTimerHandler != null) {
      activityResumedTimerHandler.removeCallbacks(activityResumedTimerThread);
    }

    if (javascriptBridge != null) {
      javascriptBridge.auth.setAuthRequestHandler(null);
      javascriptBridge.deepLink.removeListener(this);
      javascriptBridge.deepLink.onInteractive(null);
      javascriptBridge.kochava.removeListener(this);
    }

    SettingsManager.setPSVueShutdownFlag(false);

    getSharedPreferences().unregisterOnSharedPreferenceChangeListener(preferenceListener);

    destroyWebViewFragment();

    if (mPlayerFragment != null) {
      mPlayerFragment.removeEventListener(this);
    }

    if (mApplication.get().getFlavor().equalsIgnoreCase("atv") && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
      mSession.release();
      mSession = null;
    }

    super.onDestroy();
  }

  @Override
  public void signIn(String stage, String npsso, AuthResultListener listener) {
    authManager.signIn(stage, listener);
  }

  @Override
  public void signOut(String stage, AuthResultListener listener) {
    authManager.signOut(stage, listener);
  }

  @Override
  public void login(String stage, Boolean relogin, String npsso, AbstractCallback<JSONObject> callback) {
    authManager.login(stage, relogin, callback);
  }

  @Override
  public void logout(String stage, AbstractCallback<JSONObject> callback) {
    authManager.logout(stage, callback);
  }

  @Override
  public void token(String stage, AbstractCallback<JSONObject> callback) {
    authManager.token(stage, callback);
  }

  @Override public void accessToken(String stage, Boolean refresh, String npsso, AbstractCallback<JSONObject> callback) {
    authManager.accessToken(stage, refresh, callback);
  }

  @Override public void clearTokens() {
    authManager.clearTokens();
  }

  @Override
  public void onKochavaEventReceived(BridgeMessage message) {
    KochavaHelper.sendEventToKochava(message.getEventName(), message.getParameters());
  }

  @Override
  public boolean dispatchKeyEvent(KeyEvent event) {
    if (mDeepLinkKeyDispatch) {
      return PlaybackResolver.instance().onKeyEvent(event, (Pausable) mPlayerFragment, mWebViewFragment);
    }

    boolean dispatch = false;
    String keyName = null;
    KeyEvent remappedEvent = null;

    String url = null;
    if (mWebViewFragment != null) {
      url = mWebViewFragment.getUrl();
    }
    // On a URL ending in "login", BUTTON_B is not turned into BACK.
    final boolean loginPage = (url != null) ? url.endsWith("login") : false;
    KeyCode keyCode = null;

    switch (event.getKeyCode()) {
    case KeyEvent.KEYCODE_BUTTON_X: // PlayStation Vue for Android remapping: BUTTON_X - GUIDE
      keyName = "KEYCODE_BUTTON_X";
      keyCode = KeyCode.KEY_GUIDE;
      break;

      //Invoke voice search when the search key is released
    case KeyEvent.KEYCODE_SEARCH:
      // On other devices, or on key down, the search key falls through and is dispatched
      // unchanged.
      if (mApplication.get().getFlavor().equalsIgnoreCase("atv") && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
        if (event.getAction() == KeyEvent.ACTION_UP) {
          displaySpeechRecoginization(); //invoke voice recongnized
          return true;
        }
      }
      break;

    case KeyEvent.KEYCODE_BUTTON_A: // PlayStation Vue for Android remapping: BUTTON_A - DPAD_CENTER
      // A KeyEvent built only from action and code has a repeat count of 0 and no meta state.
      remappedEvent = new KeyEvent(event.getAction(), KeyEvent.KEYCODE_DPAD_CENTER);
      break;

    case KeyEvent.KEYCODE_BUTTON_B: // PlayStation Vue for Android remapping: BUTTON_B - BACK
      if (!loginPage) {
        if (javascriptBridge.keys.remapEnabled) {
          remappedEvent = new KeyEvent(event.getAction(), KeyEvent.KEYCODE_BACK);
        }
      }
      break;

    case KeyEvent.KEYCODE_INFO:
    case KeyEvent.KEYCODE_BUTTON_Y: // PlayStation Vue for Android remapping: BUTTON_Y - MENU
      keyName = "KEYCODE_BUTTON_Y";
      remappedEvent = new KeyEvent(event.getAction(), KeyEvent.KEYCODE_MENU);
      break;

    case KeyEvent.KEYCODE_BUTTON_R1: // PlayStation Vue for Android remapping: BUTTON_R1 - FAST_FORWARD
      keyName = "KEYCODE_BUTTON_R1";
      remappedEvent = new KeyEvent(event.getAction(), KeyEvent.KEYCODE_MEDIA_FAST_FORWARD);
      break;

    case KeyEvent.KEYCODE_BUTTON_L1: // PlayStation Vue for Android remapping: BUTTON_L1 - REWIND
      keyName = "KEYCODE_BUTTON_L1";
      remappedEvent = new KeyEvent(event.getAction(), KeyEvent.KEYCODE_MEDIA_REWIND);
      break;

    case KeyEvent.KEYCODE_BUTTON_THUMBL: // PlayStation Vue for Android remapping: BUTTON_THUMBL - PLAY_PAUSE
      keyName = "KEYCODE_BUTTON_THUMB_L";
      remappedEvent = new KeyEvent(event.getAction(), KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
      break;

    case KeyEvent.KEYCODE_BUTTON_THUMBR: // PlayStation Vue for Android remapping: BUTTON_THUMBR - PLAY_PAUSE
      keyName = "KEYCODE_BUTTON_THUMB_R";
      remappedEvent = new KeyEvent(event.getAction(), KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
      break;

    case KeyEvent.KEYCODE_CAPTIONS:
      keyName = "KEYCODE_CAPTIONS";
      keyCode = KeyCode.KEY_CAPTIONS;
      break;

    // The colour keys, like BUTTON_X and CAPTIONS, go to the bridge instead of being remapped.
    case KeyEvent.KEYCODE_PROG_RED:
      keyName = "KEYCODE_PROG_RED";
      keyCode = KeyCode.KEY_RED;
      remappedEvent = null;
      break;

    case KeyEvent.KEYCODE_PROG_GREEN:
      keyName = "KEYCODE_PROG_GREEN";
      keyCode = KeyCode.KEY_GREEN;
      remappedEvent = null;
      break;

    case KeyEvent.KEYCODE_PROG_YELLOW:
      keyName = "KEYCODE_PROG_YELLOW";
      keyCode = KeyCode.KEY_YELLOW;
      remappedEvent = null;
      break;

    case KeyEvent.KEYCODE_PROG_BLUE:
      keyName = "KEYCODE_PROG_BLUE";
      keyCode = KeyCode.KEY_BLUE;
      remappedEvent = null;
      break;

    default:
      dispatch = false;
      break;
    }

    // Named keys are reported on ACTION_DOWN, which includes auto-repeat downs, and never on
    // release.
    if (keyName != null && event.getAction() == KeyEvent.ACTION_DOWN) {
      Logger2.info(TAG, "dispatchKeyEvent: " + keyName + "[" + Build.MODEL + "]");
      final Tracker tracker = mApplication.get().getGA().tracker;
      if (tracker != null && getSharedPreferences("DestoPrime", Context.MODE_PRIVATE).getBoolean("ga", true) == true) {
        tracker.send(new HitBuilders.EventBuilder()
        .setCategory("KeyEvent")
        .setAction(keyName)
        .setLabel(Build.MODEL)
        .build());
      }
    }

    // Order of precedence: a remapped event first, then a bridge key code, then the original
    // event.
    if (remappedEvent != null) {
      Logger2.info(TAG, "dispatchKeyEvent: " + remappedEvent.toString());
      dispatch = super.dispatchKeyEvent(remappedEvent);
    } else if (keyCode != null) {
      // A bridge key always consumes the event, even when the action is neither down nor up.
      if (event.getAction() == KeyEvent.ACTION_DOWN) {
        javascriptBridge.keys.onKeyDown(keyCode);
      } else if (event.getAction() == KeyEvent.ACTION_UP) {
        javascriptBridge.keys.onKeyUp(keyCode);
      }
      dispatch = true;
    } else {
      Logger2.info(TAG, "dispatchKeyEvent: " + event.toString());
      dispatch = super.dispatchKeyEvent(event);
    }
    return dispatch;
  }

  /**
   * Previous trigger axis values, kept so that only crossings of the 0.01 threshold become key
   * presses instead of every motion sample.
   */
  private float lastL2 = 0;
  private float lastR2 = 0;

  @Override
  public boolean dispatchGenericMotionEvent(MotionEvent event) {
    String keyName = null;
    KeyCode keyCode = null;
    boolean handled = false;

    float L2 = event.getAxisValue(MotionEvent.AXIS_BRAKE);
    float R2 = event.getAxisValue(MotionEvent.AXIS_GAS);
    final int action = event.getAction();

    if (lastL2 <= 0.01f && L2 > 0.01f) {
      keyName = "KEYCODE_TRIG_L2";
      keyCode = KeyCode.KEY_L2;
      javascriptBridge.keys.onKeyDown(keyCode);
      handled = true;
    } else if (L2 <= 0.01f && lastL2 > 0.01f) {
      keyCode = KeyCode.KEY_L2;
      javascriptBridge.keys.onKeyUp(keyCode);
      handled = true;
    }
    lastL2 = L2;

    if (lastR2 <= 0.01f && R2 > 0.01f) {
      keyName = "KEYCODE_TRIG_R2";
      keyCode = KeyCode.KEY_R2;
      javascriptBridge.keys.onKeyDown(keyCode);
      handled = true;
    } else if (R2 <= 0.01f && lastR2 > 0.01f) {
      keyCode = KeyCode.KEY_R2;
      javascriptBridge.keys.onKeyUp(keyCode);
      handled = true;
    }
    lastR2 = R2;

    // keyName is set only on a press, so releases are not reported.
    if (keyName != null) {
      Logger2.info(TAG, "dispatchKeyEvent: " + keyName + "[" + Build.MODEL + "]");
      final Tracker tracker = mApplication.get().getGA().tracker;
      if (tracker != null && getSharedPreferences("DestoPrime", Context.MODE_PRIVATE).getBoolean("ga", true) == true) {
        tracker.send(new HitBuilders.EventBuilder()
        .setCategory("KeyEvent")
        .setAction(keyName)
        .setLabel(Build.MODEL)
        .build());
      }
    }

    // A trigger edge consumes the event; any other motion goes to the default handling.
    return handled || super.dispatchGenericMotionEvent(event);
  }

  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event) {
    if (event.getAction() != KeyEvent.ACTION_DOWN) {
      return false;
    }

    switch (keyCode) {
    case KeyEvent.KEYCODE_BACK:
      return onKeyReturn(event);

    case KeyEvent.KEYCODE_MENU:
      return onKeyMenu(event);
    }
    return false;
  }

  @Override
  public void sendFeedback(String versionDetail, String origin) {
    final String address;
    try {
      address = AesDecryptor.decrypt(getResources().getString(R.string.feedbackEmailAddress));
    } catch (Throwable t) {
      Logger2.error(TAG, "Failed generating feedback email address: " + t.getMessage());
      return;
    }

    final Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", address, null));
    intent.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.feedbackEmailSubject));

    // If the package lookup fails, both the name and the code show "N/A".
    String versionName = "N/A";
    String versionCode;
    try {
      final PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
      versionName = packageInfo.versionName;
      versionCode = Integer.valueOf(packageInfo.versionCode).toString();
    } catch (Throwable t) {
      Logger2.error(TAG, "Failed checking version: " + t.getMessage());
      versionCode = "N/A";
    }

    final String model = Build.MODEL;
    final String manufacturer = Build.MANUFACTURER;
    final int sdkVersion = Build.VERSION.SDK_INT;
    final String release = Build.VERSION.RELEASE;
    final String body = getResources().getString(R.string.feedbackEmailBody);
    final boolean isReviewPrompt = origin.equals("reviewPrompt");

    intent.putExtra(Intent.EXTRA_TEXT,
        ("Version: " + versionName + " [" + versionCode + "] - " + versionDetail
        + "\nDevice: " + model + " (" + manufacturer + ")"
        + "\nAndroid: " + sdkVersion + " (" + release + ")\n\n" + body)
        .replace("%1", isReviewPrompt ? "write" : "type"));
    startActivity(Intent.createChooser(intent, "Send PlayStation\u2122Vue feedback..."));
  }

  @Override
  public boolean onKeyUp(int keyCode, KeyEvent event) {
    if (javascriptBridge == null) {
      return false;
    }

    if (event.getAction() != KeyEvent.ACTION_UP) {
      return false;
    }

    switch (keyCode) {
    case KeyEvent.KEYCODE_BACK:
      javascriptBridge.keys.onKeyUp(KeyCode.KEY_BACK);
      return true;

    case KeyEvent.KEYCODE_MENU:
      javascriptBridge.keys.onKeyUp(KeyCode.KEY_MENU);
      return true;
     }
    return false;
  }

  @Override
  public void onUserLeaveHint() {
    if (mPlayerFragment != null) {
      mPlayerFragment.onUserLeaveHint();
    }
  }

  /**
   * Protected so a subclass can override BACK; it always consumes the key, even when there is no
   * bridge.
   */
  protected boolean onKeyReturn(KeyEvent event) {
    if (javascriptBridge != null) {
      javascriptBridge.keys.onKeyDown(KeyCode.KEY_BACK);
    }
    return true;
  }

  /**
   * Only presses with a repeat count from 0 to 10 reach the bridge, so a long hold sends at most
   * eleven; the key is consumed either way.
   */
  protected boolean onKeyMenu(KeyEvent event) {
    if (javascriptBridge != null && event.getRepeatCount() <= 10) {
      javascriptBridge.keys.onKeyDown(KeyCode.KEY_MENU);
    }
    return true;
  }

  // Starts voice recognition for an in-app search
  private void displaySpeechRecoginization() {
    Logger2.info(TAG, "displaySpeechRecoginization");
    if (mApplication.get().getFlavor().equalsIgnoreCase("atv") && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
      try {
        Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL,
            RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
        startActivityForResult(intent, 0);
      } catch (ActivityNotFoundException e) {
        Logger2.warn(TAG, "Install the google voice search app on this device");
      }
    }
  }

  // Launches a search with the recognized speech
  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    if (mAmazonPay != null) {
      mAmazonPay.onActivityResult(requestCode, resultCode, data);
    }
    if (mApplication.get().getFlavor().equalsIgnoreCase("atv") && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
      if (requestCode == 0) {
        if (resultCode == RESULT_OK) {
          List<String> results = data.getStringArrayListExtra(
              RecognizerIntent.EXTRA_RESULTS);
          String spokenText = results.get(0);

          Toast.makeText(getApplicationContext(), "Search for: \"" + spokenText + "\"", Toast.LENGTH_SHORT).show();
          final DeepLinkOptions opt = new DeepLinkOptions().query(spokenText);
          javascriptBridge.deepLink.launch(opt);


          final Tracker tracker = mApplication.get().getGA().tracker;
          if (tracker != null && getSharedPreferences("DestoPrime", Context.MODE_PRIVATE).getBoolean("ga", true) == true) {
            tracker.send(new HitBuilders.EventBuilder()
            .setCategory("Search")
            .setAction("In-App")
            .setLabel(spokenText)
            .build());
            Logger2.info(TAG, "GA Category:Searc Action:In-App Lable:" + spokenText);

          }
        }
      }
    }
  }

  /**
   * Static helper that reads the same "DestoPrime" file as the getSharedPreferences(name, mode)
   * calls, through the application context.
   */
  private static SharedPreferences getSharedPreferences() {
    return getContext().getSharedPreferences("DestoPrime", Context.MODE_PRIVATE);
  }

  private static Context getContext() {
    return VueApp.getContext();
  }

  // media key events are sent to the web view
  private void commandPause() {
    // Each command sends a down and then an up, so the web view sees a complete press.
    if (mWebViewFragment.getWebView() != null) {
      mWebViewFragment.getWebView().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PAUSE));
      mWebViewFragment.getWebView().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MEDIA_PAUSE));
    }
  }

  private void commandPlay() {
    if (mWebViewFragment.getWebView() != null) {
      mWebViewFragment.getWebView().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PLAY));
      mWebViewFragment.getWebView().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MEDIA_PLAY));
    }
  }


  /**
   * processADMIntent passes whole seconds here; the bridge applies the delta relative to the
   * current position.
   */
  private void commandSeek(long delta) {
    if (javascriptBridge != null) {
      javascriptBridge.command.seekBy(delta);
    }
  }


  private void commandNext() {
    if (mWebViewFragment.getWebView() != null) {
      mWebViewFragment.getWebView().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_NEXT));
      mWebViewFragment.getWebView().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MEDIA_NEXT));
    }
  }

  private void commandPrevious() {
    if (mWebViewFragment.getWebView() != null) {
      mWebViewFragment.getWebView().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PREVIOUS));
      mWebViewFragment.getWebView().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MEDIA_PREVIOUS));
    }
  }

  // start over is handled as previous
  private void commandStartOver() {
    this.commandPrevious();
  }

  /**
   * Fast forward and rewind go through the bridge as voice key codes, not as web-view media keys.
   */
  private void commandFastforward() {
    if (javascriptBridge != null) {
      javascriptBridge.keys.onKeyDown(KeyCode.KEY_VOICE_FF);
      javascriptBridge.keys.onKeyUp(KeyCode.KEY_VOICE_FF);
    }
  }

  private void commandRewind() {
    if (javascriptBridge != null) {
      javascriptBridge.keys.onKeyDown(KeyCode.KEY_VOICE_REW);
      javascriptBridge.keys.onKeyUp(KeyCode.KEY_VOICE_REW);
    }
  }

  /**
   * Shared analytics helper with the same "ga" preference gate that the other sends check inline.
   */
  private void sendGA(String category, String action, String label) {
    final Tracker tracker = mApplication.get().getGA().tracker;
    if (tracker != null && getSharedPreferences("DestoPrime", Context.MODE_PRIVATE).getBoolean("ga", true) == true) {
      tracker.send(new HitBuilders.EventBuilder()
          .setCategory(category)
          .setAction(action)
          .setLabel(label)
          .build());
    }
  }

  @Override
  public void reqPayload(String payload) {
    final VueApp app = mApplication.get();
    if (app == null) {
    } else {
      app.setReqPayload(payload);
      SharedPreferences settings = getApplicationContext()
          .getSharedPreferences("DestoPrime", Context.MODE_PRIVATE);
      if (!SafeJson.isNullOrEmptyOrContentIsNull(payload)) {
        if (!settings.getString("rpl", "").equals(payload)) {
          final long currentTimestamp = Calendar.getInstance().getTimeInMillis();
          settings.edit().putString("rpl", payload).putLong("rpl_timestamp", currentTimestamp).commit();
          if (settings.getBoolean("recommendation", true) && !firstPlayback) {
            refreshRecommndation();
          }
        }
      } else {
        // Clean rpl to recommendation service
        settings.edit().remove("rpl").commit();
        // Clean ALL notification
        final NotificationManager notificationManager = (NotificationManager) getApplicationContext()
            .getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancelAll();
        if (mSession != null) {
          mSession.setActive(false);
        }
      }
    }
  }

  @Override
  public void channelList(String[] list) {
    if (list.length > 0) {
      final SharedPreferences settings = getSharedPreferences("DestoPrime", Context.MODE_PRIVATE);
      String channelMap = settings.getString("chmap", "");
      if (!Arrays.toString(list).equalsIgnoreCase(channelMap)) {
        settings.edit().putString("chmap", Arrays.toString(list)).commit();
        Logger2.info(TAG, "Save ch map:" + Arrays.toString(list));
      }
    }
  }

  @Override
  public void gnChannelList(JSONObject payload) {
    PlaybackEvents.updateChannelList(payload);
  }

  @Override
  public void setToken(String token) {
    final VueApp app = mApplication.get();
    if (app == null) {
    } else {
      SharedPreferences settings = getSharedPreferences();
      if (!SafeJson.isNullOrEmptyOrContentIsNull(token)) {
        //refresh token is stored encrypted
        token = KeyStoreCipher.aksEncrypt(token);
        settings.edit().putString("rt", token).commit();
      } else {
        settings.edit().remove("rt").commit();
      }
    }
  }

  @Override public void setRemoteConfig(String json) {
    // Only "features.ga" is read: when it is absent or true, analytics tracking is enabled, and
    // when false it is disabled. A missing "features" object or bad JSON throws JSONException,
    // which is printed and leaves the setting unchanged.
    JSONObject obj;

    try {
      obj = new JSONObject(json);
      JSONObject features = obj.getJSONObject("features");
      if (features != null) {
        GoogleAnalyticsTracker.setIsEnabled(!features.has("ga") || features.getBoolean("ga"));
      }
    } catch (JSONException e) {
      e.printStackTrace();
    }
  }

  @Override
  public void setFeatures(String json) {
    JSONObject obj;
    try {
      obj = new JSONObject(json);
      final SharedPreferences settings = getSharedPreferences("DestoPrime", Context.MODE_PRIVATE);
      final Boolean currentRecommendationFeatureEnabled = (Boolean) settings.getBoolean("recommendation", true);
      final Boolean currentPSVueAssitantFeatureEnabled = (Boolean) settings.getBoolean("assistant", true);
      final Boolean currentGAFeatureEnabled = (Boolean) settings.getBoolean("ga", true);
      final Boolean newRecommendationFeatureEnabled = obj.has("recommendation") ? obj.getBoolean("recommendation") : true;
      final Boolean newPSVueAssistantFeatureEnabled = obj.has("assistant") ? obj.getBoolean("assistant") : true;
      final Boolean newGAFeatureEnabled = obj.has("ga") ? obj.getBoolean("ga") : true;

      if (currentRecommendationFeatureEnabled != newRecommendationFeatureEnabled ||
          currentPSVueAssitantFeatureEnabled != newPSVueAssistantFeatureEnabled ||
          currentGAFeatureEnabled != newGAFeatureEnabled) {
        settings.edit().putBoolean("recommendation", newRecommendationFeatureEnabled)
        .putBoolean("assistant", newPSVueAssistantFeatureEnabled)
        .putBoolean("ga", newGAFeatureEnabled)
        .commit();
      }
      mAssistant = newPSVueAssistantFeatureEnabled;
      if (!newRecommendationFeatureEnabled) {
        final NotificationManager notificationManager = (NotificationManager) getApplicationContext()
            .getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancelAll();
      }
    } catch (JSONException e) {
      e.printStackTrace();
    }
  }

  @Override
  public void setLocalStorage(String data) {
    final VueApp app = mApplication.get();
    if (app == null) {
    } else {
      SharedPreferences settings = getSharedPreferences();
      if (!SafeJson.isNullOrEmptyOrContentIsNull(data)) {
        String str = settings.getString("webStorage", "");
        // if web view has updates on local storage
        // update it here
        if (!str.equals(data)) {
          settings.edit().putString("webStorage", data).commit();
        }
      } else {
        settings.edit().remove("webStorage").commit();
      }
    }
  }

  @Override
  public void setProfile(String profile, boolean isAutoProfile) {
    // the recommendation cards read the profile from here
    SharedPreferences settings = getApplicationContext()
        .getSharedPreferences("DestoPrime", Context.MODE_PRIVATE);

    SharedPreferences.Editor editor = settings.edit();
    if (isAutoProfile) {
      editor.putString("profileid", String.valueOf(Integer.parseInt(profile)));
    } else {
      editor.remove("profileid");
    }
    editor.apply();
  }

  /**
   * Returns null when nothing is stored, so an empty stored value never reaches the decryptor.
   */
  public String getToken() {
    SharedPreferences settings = getSharedPreferences();
    String token = settings.getString("rt", null);
    // decrypt token
    if (!SafeJson.isNullOrEmptyOrContentIsNull(token)) {
      token = KeyStoreCipher.aksDecrypt(token);
    } else {
      token = null;
    }

    return token;
  }

  /**
   * Decrypts a string resource and turns any exception into null, which getDeviceInfo passes on
   * unchanged.
   */
  private String getT(int name) {
    String result;
    try {
      result = AesDecryptor.decrypt(getString(name));
    } catch (Exception e) {
      result = null;
    }
    return result;
  }

  private String getT2() {
    return getT(R.string.t2);
  }

  private String getT3() {
    return getT(R.string.t3);
  }

  /**
   * Reports a web-app load timeout to analytics. The label is the version name followed by the
   * fragment's progress in brackets, such as "[62%]", or "[N/A]" when progress is negative; a
   * cellular connection gets its cell type appended in brackets.
   */
  private Runnable webappLoadTimeoutThread = new Runnable() {
    @Override
    public void run() {
      Logger2.info(TAG, "*** webappLoadTimeoutThread ***");

      final Tracker tracker = mApplication.get().getGA().tracker;
      if (tracker != null && getSharedPreferences("DestoPrime", Context.MODE_PRIVATE).getBoolean("ga", true) == true) {

        int percent = 0;
        if (mWebViewFragment != null) {
          percent = mWebViewFragment.loadingProgress;
        }

        String label = mApplication.get().getVersionName() + " [" + (percent < 0 ? "N/A" : percent + "%") + "]";

        String conn = "UNKNOWN";
        String celltype = "none";
        final NetworkStatus manager = NetworkStatusProvider.getConnectionManager(getApplicationContext());
        if (manager != null) {
          conn = manager.getConnectionType();
          celltype = manager.getCellularType(conn);
        }

        conn += (conn.equals("Cellular") ? (" [" + celltype + "]") : "");

        tracker.send(new HitBuilders.EventBuilder()
            .setCategory(getResources().getString(R.string.webappLoadError))
            .setAction(mApplication.get().getModel() + " - " + mApplication.get().getManufacture())
            .setCustomDimension(8, conn)
            .setLabel(label)
            .build());
      }
    }
  };

  /**
   * Lets other code mark the web app as loaded; getDeviceInfo does the same thing.
   */
  public void cancelWebAppLoadTimeout() {
    webappLoadTimeoutHandler.removeCallbacks(webappLoadTimeoutThread);
  }


  @Override
  public DeviceInfo getDeviceInfo() {
    VueApp app = mApplication.get();

    webappLoadTimeoutHandler.removeCallbacks(webappLoadTimeoutThread);

    if (app != null) {
      String conn = "UNKNOWN";
      String celltype = "none";
      final NetworkStatus manager = NetworkStatusProvider.getConnectionManager(getApplicationContext());
      if (manager != null) {
        conn = manager.getConnectionType();
        celltype = manager.getCellularType(conn);
      }

      Configuration config = getApplicationContext().getResources().getConfiguration();
      int screenWidth = config.screenWidthDp;
      int screenHeight = config.screenHeightDp;

      int orientationScreenWidth = 0;
      int orientationScreenHeight = 0;
      if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
        orientationScreenWidth = Math.min(screenWidth, screenHeight);
        orientationScreenHeight = Math.max(screenWidth, screenHeight);
      } else {
        orientationScreenWidth = Math.max(screenWidth, screenHeight);
        orientationScreenHeight = Math.min(screenWidth, screenHeight);
      }

      final String modelName = app.getModel();
      final String duid = DuidGenerator.getDUID(this);
      Logger2.info(TAG, "duid:" + duid);

      return new DeviceInfo(
          modelName,
          mApplication.get().isAnyAmazonDevice(),
          duid,
          app.getVersionName(),
          mApplication.get().getClientName(),
          getString(R.string.buildType),
          app.getUUID(),
          Build.VERSION.SDK_INT,
          conn,
          getToken(),
          getT2(),
          getT3(),
          celltype,
          orientationScreenWidth,
          orientationScreenHeight).clientId(authManager.getDelegate().getEnvironment("production").getClientId());
    }

    return null;
  }

  @Override
  public AccountInfo getAccountInfo() {
    if (mDeepLinkResult != null) {
      final AccountInfo result = new AccountInfo();
      result.info = mDeepLinkResult.profiles.getJson().toString();
      result.token = mDeepLinkResult.token.getJson().toString();
      result.reqPayload = mDeepLinkResult.reqPayload;
      return result;
    }

    return null;
  }

  @Override
  public String getLocalStorage() {
    Logger2.info(TAG, "getLocalStorage");
    SharedPreferences settings = getSharedPreferences();
    return settings.getString("webStorage", "");
  }

  @Override
  public void exitApplication() {
    refreshRecommndation();
    appReloadRequested = true;
    SettingsManager.setPSVueShutdownFlag(false);
    android.os.Process.killProcess(android.os.Process.myPid());
    System.exit(0);
  }

  @Override
  public void networkError() {
    mWebViewFragment.showFullScreenOneButtonDialog(getResources().getString(R.string.bad_network_error_text));
  }

  /**
   * Local codes used only by setOrientation; they are not ActivityInfo values.
   */
  private static final int SCREEN_ORIENTATION_LANDSCAPE = 0;
  private static final int SCREEN_ORIENTATION_SENSOR = 1;
  private static final int SCREEN_ORIENTATION_PORTRAIT = 2;
  private static final int SCREEN_ORIENTATION_SENSOR_PORTRAIT = 3;

  @Override
  public void getConfiguration() {
    float scale = this.getResources().getConfiguration().fontScale;
    FontScaleInfo info = new FontScaleInfo(scale);
    javascriptBridge.environment.onConfigurationChanged(info);
  }

  
  @Override public void openURL(String url) {
    // A URL with no installed handler is logged and ignored.
    Intent intent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(url)); 
    try {
      startActivity(intent);
    } catch (ActivityNotFoundException e) {
      Logger2.warn(TAG, "No activity found to open URL");
    }
  }

  @Override
  public void setOrientation(String orientation) {
    int nOrientation;

    switch(orientation) {
      case "landscape":
        nOrientation = SCREEN_ORIENTATION_LANDSCAPE;
        break;
      case "portrait":
        nOrientation = SCREEN_ORIENTATION_PORTRAIT;
        break;
      case "sensorLandscape":
        nOrientation = SCREEN_ORIENTATION_SENSOR;
        break;
      case "sensorPortrait":
        nOrientation = SCREEN_ORIENTATION_SENSOR_PORTRAIT;
        break;
      default:
        nOrientation = -1;
        break;
    }

    switch (nOrientation) {
      case SCREEN_ORIENTATION_LANDSCAPE:
        this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        break;
      case SCREEN_ORIENTATION_SENSOR:
        this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        break;
      case SCREEN_ORIENTATION_PORTRAIT:
        this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        break;
      case SCREEN_ORIENTATION_SENSOR_PORTRAIT:
        this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
        break;
      default:
        this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        break;
    }
  }

  @Override
  public void upgradeApp() {
    String application_id = "com.syvelor.vue.atv";
    final boolean useBaseApplicationId = 16 - application_id.replace(".", "").length() > 3;

    if (useBaseApplicationId) {
      application_id = "com.syvelor.vue";
    }

    final String resource;
    if (isGooglePlayServicesAvailable) {
      resource = "market://details?id=" + application_id;
    } else {
      if (mApplication.get().getFlavor().equalsIgnoreCase("firetv")) {
        resource = "amzn://apps/android?p=" + application_id;
      } else {
        resource = "market://details?id=" + application_id;
      }
    }
    try {
      startActivity(new Intent(Intent.ACTION_VIEW,
          Uri.parse(resource)));
    } catch (android.content.ActivityNotFoundException anfe) {
      exitApplication();
    }
  }

  @Override
  public void onFailover(boolean isFailover) {
    SettingsManager.setWebAppInFailover(isFailover);
  }

  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState) {
    super.onRestoreInstanceState(savedInstanceState);
    final PlayerView playerFragment =
        (PlayerView) getSupportFragmentManager().findFragmentById(R.id.playerFragment);
    playerFragment.onFragmentRestoreInstanceState(savedInstanceState);
  }

  @Override
  protected void onSaveInstanceState(Bundle outState) {
    final PlayerView playerFragment =
        (PlayerView) getSupportFragmentManager().findFragmentById(R.id.playerFragment);
    if (playerFragment != null) {
      playerFragment.onFragmentSaveInstanceState(outState);
    }
    super.onSaveInstanceState(outState);
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String permissions[],
      int[] grantResults) {

    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    // Permission results with request code 123 belong to the auth manager.
    if (requestCode == 123) {
      authManager.onRequestPermissionsResult(permissions, grantResults);
    }
  }

  // utilities to bring the player or the web view to front
  private void bringPlayerViewToFront() {
    if (mPlayerFragment != null) {
      mPlayerFragment.getView().bringToFront();
    }
  }

  /**
   * Puts the player behind by raising the web view, not by lowering the player.
   */
  private void bringPlayerViewToBack() {
    if (mWebViewFragment != null) {
      mWebViewFragment.getView().bringToFront();
    }
  }


  @Override
  public void onResizeMainVideo(int left, int top, int width, int height, int padding, boolean visible) {
    if (visible) {
      mPlayerFragment.resizeMainVideo(left, top, width, height, padding);
      bringPlayerViewToFront();
    } else {
      bringPlayerViewToBack();
      mPlayerFragment.resizeMainVideo(left, top, width, height, padding);
    }
  }

  @Override
  public void onForceImmersive(Boolean isImmersive, Boolean isSticky) {
    int flags = View.SYSTEM_UI_FLAG_LAYOUT_STABLE;
    if (isImmersive) {
      flags |= View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN
          | (isSticky ? View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY : View.SYSTEM_UI_FLAG_IMMERSIVE);
    }
    getWindow().getDecorView().setSystemUiVisibility(flags);
  }

  @Override
  public void onFirstPlayback() {
    Logger2.info(TAG, "onFirstPlayback");
    if (mDeepLinkResult != null) {
      PerformanceTimer.markOnce("deepLinkVideoStart");
    }

    firstPlayback = false;
    refreshRecommndation();
  }

  // Refreshes the recommendations
  private void refreshRecommndation() {
    // On atv with Android O or later a job is scheduled; older atv and firetv send a broadcast
    // with FLAG_INCLUDE_STOPPED_PACKAGES so receivers in stopped apps also get it; other flavors
    // do nothing.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
        && mApplication.get().getFlavor().equalsIgnoreCase("atv")) {
      SynchronizeRecommendationJobService.schedule(getContext());
    } else if (mApplication.get().getFlavor().equalsIgnoreCase("atv")
        || mApplication.get().getFlavor().equalsIgnoreCase("firetv")) {
      Intent intent = new Intent();
      intent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
      intent.setAction("com.syvelor.vue.recommendation.ACTION_FETCH");
      sendBroadcast(intent);
    }
  }

 
  /**
   * A true "state" extra wakes the web player, and false or a missing extra sends it to sleep.
   */
  private BroadcastReceiver createHdmiPluggedInBroadcastReceiver() {
    final BroadcastReceiver br = new BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent intent) {
        final boolean state = intent.getBooleanExtra("state", false);
        if (state) {
          Logger2.info(TAG, "BroadcastReceiver.onReceive() : Connected HDMI-TV");
          javascriptBridge.videoPlayer.onWakeup();
        } else {
          Logger2.info(TAG, "HDMI >> Disconnected HDMI-TV");
          javascriptBridge.videoPlayer.onSleep();
        }
      }
    };

    return br;
  }

  /**
   * Codes for a voice command remembered while paused: processADMIntent sets lastAlexaCommand, and
   * onResume replays and resets it.
   */
  private static final int ALEXA_COMMAND_NONE = 0;
  private static final int ALEXA_COMMAND_PAUSE = 1;
  private static final int ALEXA_COMMAND_PLAY = 2;
  private boolean mAssistant = true;
  /**
   * True until onFirstPlayback.
   */
  private boolean firstPlayback = true;
  /**
   * Set in the non-atv onPause and cleared in onResume; while it is true, processADMIntent defers
   * Play and Pause.
   */
  private boolean activityPaused = false;
  private int lastAlexaCommand = ALEXA_COMMAND_NONE;
  protected boolean mFirstUrlLoad = true;

  /**
   * Intents that arrive null are ignored.
   */
  private BroadcastReceiver createAdmBroadcastReceiver() {
    final BroadcastReceiver br = new BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent intent) {
        Logger2.info(TAG, "onReceive:Process Intent");
        if (intent != null) {
          processADMIntent(intent);
        }
      }
    };

    return br;
  }

  /**
   * Expects a JSON directive with header, endpoint and payload objects; if any is missing or the
   * JSON is malformed, JSONException is caught and nothing else happens. A message without text or
   * timestamp is ignored. The header's namespace and name choose the action, and messageId and
   * payloadVersion (default "0") are echoed in the acknowledgement.
   */
  private void processADMIntent(Intent intent) {
    Logger2.info(TAG, "processADMIntent");

    final String keyMessage = getString(R.string.adm_json_data_msg_key);
    final String keyTime = getString(R.string.adm_json_data_time_key);

    String msgStr = intent.getStringExtra(keyMessage);
    String timestamp = intent.getStringExtra(keyTime);
    String nameSpace = null;
    String name = null;
    JSONObject payload = null;
    JSONObject header = null;
    JSONObject endpoint = null;
    String messageId = null;
    String version = "0";

    if (!((msgStr == null) || (timestamp == null))) {
      try {
        JSONObject json = new JSONObject(msgStr);
        JSONObject directive = json.getJSONObject("directive");
        header = directive.getJSONObject("header");
        endpoint = directive.getJSONObject("endpoint");
        payload = directive.getJSONObject("payload");

        if (header.has("namespace")) {
          nameSpace = header.getString("namespace");
        }

        if (header.has("name")) {
          name = header.getString("name");
        }

        if (header.has("messageId")) {
          messageId = header.getString("messageId");
        }

        if (header.has("payloadVersion")) {
          version = header.getString("payloadVersion");
        }

        if (nameSpace != null && name != null) {
          Logger2.info(TAG, "Namespace is " + nameSpace);
  
          // Any playback directive first drops a remembered command. Stop does nothing, yet every
          // name in this namespace is logged and acknowledged.
          if (nameSpace.equalsIgnoreCase("Alexa.PlaybackController")) {
            lastAlexaCommand = ALEXA_COMMAND_NONE;
            if (name.equalsIgnoreCase("FastForward")) {
              this.commandFastforward();
              sendGA("Alexa", "Playback Control", "FastForward");
            } else if (name.equalsIgnoreCase("Next")) {
              this.commandNext();
              sendGA("Alexa", "Playback Control", "Next");
            } else if (name.equalsIgnoreCase("Pause")) {
              // Pause while paused is deferred even without a player, whereas Play checks for a
              // player first.
              if (activityPaused) {
                lastAlexaCommand = ALEXA_COMMAND_PAUSE;
                Logger2.error(TAG, "Remember ALEXA_COMMAND_PAUSE");
              } else if (mPlayerFragment != null) {
                if (!mPlayerFragment.isPaused()) {
                  this.commandPause();
                  sendGA("Alexa", "Playback Control", "Pause");
                } else {
                  Logger2.info(TAG, "Player is already in paused mode");
                }
              }
            } else if (name.equalsIgnoreCase("Play")) {
              if (mPlayerFragment != null) {
                if (activityPaused) {
                  lastAlexaCommand = ALEXA_COMMAND_PLAY;
                  Logger2.error(TAG, "Remember ALEXA_COMMAND_PLAY");
                } else if (!mPlayerFragment.isPlaying()) {
                  this.commandPlay();
                  sendGA("Alexa", "Playback Control", "Play");
                } else {
                  Logger2.info(TAG, "Player is already in play mode");
                }
              }
            } else if (name.equalsIgnoreCase("Previous")) {
              this.commandPrevious();
              sendGA("Alexa", "Playback Control", "Previous");
            } else if (name.equalsIgnoreCase("Rewind")) {
              this.commandRewind();
              sendGA("Alexa", "Playback Control", "Rewind");
            } else if (name.equalsIgnoreCase("StartOver")) {
              this.commandStartOver();
              sendGA("Alexa", "Playback Control", "StartOver");
            } else if (name.equalsIgnoreCase("Stop")) {
            }
            Answers.getInstance().logCustom(new CustomEvent("Alexa").putCustomAttribute("Alexa.PlaybackController", name));
            PlaybackEvents.PlaybackControlResultOk(messageId, version);
          } else if (nameSpace.equalsIgnoreCase("Alexa.SeekController")) {
             if (name.equalsIgnoreCase("AdjustSeekPosition")) {
              int deltaPositionMilliseconds = 0;
              if (payload.has("deltaPositionMilliseconds")) {
                 deltaPositionMilliseconds = payload.getInt("deltaPositionMilliseconds");
              }
              // Milliseconds are truncated toward zero to whole seconds, so -1500 ms becomes -1 s
              // and 2999 ms becomes 2 s. A zero delta sends neither a seek nor an acknowledgement.
              if (deltaPositionMilliseconds != 0) {
                long delta = deltaPositionMilliseconds / 1000;
                this.commandSeek(delta);
                PlaybackEvents.SeekControlResultOk(messageId, version, deltaPositionMilliseconds);
                if (delta > 0) {
                  sendGA("Alexa", "Playback Control", "SeekForward");
                  Answers.getInstance().logCustom(new CustomEvent("Alexa").putCustomAttribute("Alexa.SeekController", "SeekForward"));
                } else {
                  sendGA("Alexa", "Playback Control", "SeekBack");
                  Answers.getInstance().logCustom(new CustomEvent("Alexa").putCustomAttribute("Alexa.SeekController", "SeekBack"));
                }
              }
            }
          }
        }

      } catch (JSONException e) {
        Logger2.info(TAG, "Incorrect Intent e=" + e.toString());
        e.printStackTrace();
      }
    }
  }

  @Override
  public void onInteractive() {
    mDeepLinkKeyDispatch = false;
  }

  /**
   * Media-session callbacks that act only while mAssistant is set, each reporting to analytics.
   * Pause and Play only log the player state, seek hands the player's computed delta to the
   * bridge, and skip, fast-forward and rewind issue commands only on Android N_MR1 and earlier.
   */
  private class MediaSessionCallback extends MediaSession.Callback {

    private String category = "Google Search";
    private String action = "Playback Control";

    @Override
    public void onPause() {
      if (mAssistant && mPlayerFragment != null) {

        Logger2.info(TAG, "MediaSessionCallback::onPause()");

        sendGA(category, action, "Pause");
        Answers.getInstance().logCustom(new CustomEvent(category).putCustomAttribute(action, "Pause"));

        if (!mPlayerFragment.isPaused()) {
          Logger2.warn(TAG, "Ignoring MediaSessionCallback::onPause()");
        } else {
          Logger2.info(TAG, "MediaSessionCallback::onPause()::Player is laready in Paused state");
        }

      }
    }

    @Override
    public void onPlay() {
      if (mAssistant && mPlayerFragment != null) {

        Logger2.info(TAG, "MediaSessionCallback::onPlay()");
        sendGA(category, action, "Play");
        Answers.getInstance().logCustom(new CustomEvent(category).putCustomAttribute(action, "Play"));

        if (!mPlayerFragment.isPlaying()) {
          Logger2.warn(TAG, "Ignoring MediaSessionCallback::onPlay()");
        } else {
          Logger2.info(TAG, "MediaSessionCallback::onPlay()::Player is already in Play mode");
        }

      }
    }

    @Override
    public void onStop() {
      Logger2.info(TAG, "MediaSessionCallback::onStop()");
    }

    @Override
    public void onSeekTo(long pos) {
      if (mAssistant) {
        Logger2.info(TAG, "MediaSessionCallback::onSeekTo(" + pos + ")");
        if (mPlayerFragment != null) {
          // The player converts the absolute position into the delta passed to commandSeek; a zero
          // or negative delta is reported as SeekBack.
          long delta = mPlayerFragment.GoogleMediaOnSeekTo(pos);
          BaseActivity.this.commandSeek(delta);
          if (delta > 0) {
            sendGA(category, action, "SeekForward");
            Answers.getInstance().logCustom(new CustomEvent(category).putCustomAttribute(action, "SeekForward"));
          } else {
            sendGA(category, action, "SeekBack");
            Answers.getInstance().logCustom(new CustomEvent(category).putCustomAttribute(action, "SeekBack"));
          }
        }
      }
    }

    @Override
    public void onSkipToNext() {
      if (mAssistant) {
        Logger2.info(TAG, "MediaSessionCallback::onSkipToNext()");
        //commandNext takes effect with only Android version less than O.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.N_MR1) {
          BaseActivity.this.commandNext();
        }
        sendGA(category, action, "Next");
        Answers.getInstance().logCustom(new CustomEvent(category).putCustomAttribute(action, "Next"));
      }
    }

    @Override
    public void onSkipToPrevious() {
      if (mAssistant) {
        Logger2.info(TAG, "MediaSessionCallback::onSkipToPrevious()");
        //commandPrevious takes effect with only Android version less than O.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.N_MR1) {
          BaseActivity.this.commandPrevious();
        }
        sendGA(category, action, "Previous");
        Answers.getInstance().logCustom(new CustomEvent(category).putCustomAttribute(action, "Previous"));
      }
    }

    @Override
    public void onFastForward() {
      if (mAssistant) {
        Logger2.info(TAG, "MediaSessionCallback::onFastForward()");
        //commandFastforward takes effect with only Android version less than O.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.N_MR1) {
          BaseActivity.this.commandFastforward();
        }
        sendGA(category, action, "FastForward");
        Answers.getInstance().logCustom(new CustomEvent(category).putCustomAttribute(action, "FastForward"));
      }
    }

    @Override
    public void onRewind() {
      if (mAssistant) {
        Logger2.info(TAG, "MediaSessionCallback::onRewind()");
        //commandRewind takes effect with only Android version less than O.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.N_MR1) {
          BaseActivity.this.commandRewind();
        }
        sendGA(category, action, "Rewind");
        Answers.getInstance().logCustom(new CustomEvent(category).putCustomAttribute(action, "Rewind"));
      }
    }

  }
}
