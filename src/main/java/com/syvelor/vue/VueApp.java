/*
 * Sets up process-wide state when the application starts and exposes device, build and
 * configuration facts to the rest of the app. onCreate stores the application context statically
 * and passes the key from PlaybackEvents to both crypto classes. It then starts Kochava, crash
 * reporting through Fabric and an uncaught-exception wrapper, sets the log level, and caches
 * device and version details read by the getters. The crypto key must be set before initKochava,
 * which decrypts its app id through AesDecryptor. The static flag methods read resources through
 * getContext, so they need onCreate to have run.
 */
package com.syvelor.vue;

import android.app.Application;
import android.content.ComponentCallbacks;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Build;
import android.support.multidex.MultiDex;
import android.text.TextUtils;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.core.CrashlyticsCore;
import com.crashlytics.android.ndk.CrashlyticsNdk;
import com.syvelor.vue.analytics.GoogleAnalyticsTracker;
import com.syvelor.vue.analytics.KochavaHelper;
import com.syvelor.vue.atv.R;
import com.syvelor.vue.config.SettingsManager;
import com.syvelor.vue.core.AppState;
import com.syvelor.vue.core.util.BuildInfo;
import com.syvelor.vue.core.util.Logger;
import com.syvelor.vue.core.util.PerformanceTimer;
import com.syvelor.vue.crypto.AesDecryptor;
import com.syvelor.vue.crypto.KeyStoreCipher;
import com.syvelor.vue.auth.DuidGenerator;
import com.draratro.sie.nightraven.data.environment.Environment;
import com.draratro.sie.nightraven.data.environment.NpEnvironment;

import io.fabric.sdk.android.Fabric;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.lang.ref.WeakReference;
import java.util.Date;
import java.util.UUID;

public class VueApp extends Application {

	/**
	 * Assigned at the start of onCreate and read by getContext and every static resource-flag
	 * method; until then those methods dereference null and throw NullPointerException.
	 */
	private static Context mContext;

    private String deviceModel;
    private String deviceManufacturer;
    private String deviceSerial;
    private String mUUID;

	/**
	 * Starting values that remain in place if the package lookup in onCreate fails.
	 */
	private String versionName = "" ;
	private int versionNum = 0;

    private GoogleAnalyticsTracker googleAnalytics;

	private String reqPayload = null;
    private boolean mIsCastEnabled = false;

	private static final String TAG = "VuePrime_" + VueApp.class.getSimpleName();
	public final static Environment M3_ENVIRONMENT = new NpEnvironment();
	/**
	 * Set when the class loads, not inside onCreate; the uncaught handler subtracts it from the
	 * crash time, so a crash at 6000 ms with this at 1000 ms reports 5000.
	 */
	public static long onCreateTimestampMillis = System.currentTimeMillis();
	public static long onResumeTimestampMillis = onCreateTimestampMillis;
	protected static final char[] hexArray = "0123456789ABCDEF".toCharArray();
	/**
	 * Holds whatever handler was installed before onCreate replaced it, so the wrapper can pass
	 * every crash on after adding its keys.
	 */
	private static Thread.UncaughtExceptionHandler defaultUncaughtExceptionHandler;

	static {
		// The static block runs before any instance exists, so BuildInfo is filled before
		// onCreate; isNativePorchEnabled reads BuildInfo.BUILD_TYPE from it.
		BuildInfo.init(false, "com.syvelor.vue.atv", "release", "atv", 443, "6.6.1", "release");
	}

	public static Context getContext() {
		return mContext;
	}

	/**
	 * Turns the orientation constant into a label and stores it as a Crashlytics key, so a report
	 * carries the last known orientation; for example LANDSCAPE gives "Landscape" and an unknown
	 * value 7 gives "Other (7)".
	 */
	private void trackScreenOrientation(Configuration newConfig) {
		int orientation = newConfig.orientation;
		String orientationStr = orientation == Configuration.ORIENTATION_UNDEFINED ? "Undefined"
				: orientation == Configuration.ORIENTATION_PORTRAIT ? "Portrait"
				: orientation == Configuration.ORIENTATION_LANDSCAPE ? "Landscape"
				: orientation == Configuration.ORIENTATION_SQUARE ? "Square"
				: "Other (" + newConfig.orientation + ")";
		Crashlytics.setString("Screen Orientation", orientationStr);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		trackScreenOrientation(newConfig);
	}

    /**
     * Weak, so remembering the last AwComponentCallbacks object does not keep it from being
     * garbage collected.
     */
    private WeakReference<ComponentCallbacks> _mComponentCallbacks;

    @Override
    public void registerComponentCallbacks(ComponentCallbacks oComp) {
        Logger.warn(TAG, "VueApp.registerComponentCallbacks: " + oComp.toString());
        if (oComp.toString().contains("AwComponentCallbacks")) {
            if (_mComponentCallbacks != null) {
                ComponentCallbacks oCallback = _mComponentCallbacks.get();
                if (oCallback != null) {
                    // unregister the previously registered AwComponentCallbacks
                    unregisterComponentCallbacks(oCallback);
                }
                // Cleared even when the referent is already gone, since the reference is replaced
                // just below.
                _mComponentCallbacks.clear();
            }
            _mComponentCallbacks = new WeakReference<ComponentCallbacks>(oComp);
        }
        super.registerComponentCallbacks(oComp);
    }

    @Override
    public void unregisterComponentCallbacks(ComponentCallbacks oComp) {
        Logger.warn(TAG, "VueApp.unregisterComponentCallbacks: " + oComp.toString());
        super.unregisterComponentCallbacks(oComp);
    }

	@Override
	public void onCreate() {
	    PerformanceTimer.mark("appLoadStart");

		mContext = getApplicationContext();

        // The key comes from CryptoKeys through PlaybackEvents and must be in both cipher classes
        // before initKochava decrypts the Kochava id a few lines down.
        String decryptKey = PlaybackEvents.getDecryptionKey();
        // allow decryption in the keystore cipher
        KeyStoreCipher.setDecryptionKey(decryptKey);
        AesDecryptor.setDecryptionKey(decryptKey);
        super.onCreate();

        // initialize kochava early on in the app's lifecycle
        initKochava();

		// AppState receives the start time and context for code outside this class.
		AppState.startTimeMS = new Date().getTime();
		AppState.appContext = VueApp.this.getApplicationContext();

		// Set up Crashlytics
		Crashlytics crashlyticsKit = new Crashlytics.Builder()
				.core(new CrashlyticsCore.Builder().disabled(isCrashlyticsDisabled()).build())
				.build();

		// If native Crashlytics toggle is enabled, use the Fabric NDK
		if(isNativeCrashlytics()){
			Logger.info(TAG, "Native Crashlytics is enabled");
			// The NDK kit is added so native crashes are reported as well; the toggle is read from
			// the "DestoPrime" preferences and defaults to false.
			Fabric.with(this, crashlyticsKit, new CrashlyticsNdk());
		}
		else {
			Logger.info(TAG, "Native Crashlytics is disabled");
			Fabric.with(this, crashlyticsKit);
		}

		Fabric.with(this, new Answers());


		// Setup handler for uncaught exceptions.
		defaultUncaughtExceptionHandler = Thread.getDefaultUncaughtExceptionHandler();
		// Adds two elapsed-time keys and then forwards to the earlier handler, so whatever
		// handling existed before still runs.
		Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
			@Override
			public void uncaughtException(Thread thread, Throwable ex) {
				Crashlytics.setLong("Time Since Create [ms]", System.currentTimeMillis() - onCreateTimestampMillis);
				Crashlytics.setLong("Time Since Resume [ms]", System.currentTimeMillis() - onResumeTimestampMillis);
				defaultUncaughtExceptionHandler.uncaughtException(thread, ex);
			}
		});

		// Records the initial orientation, because onConfigurationChanged fires only on later
		// changes.
		trackScreenOrientation(getResources().getConfiguration());

		// Initialize logger
		if ((getString(R.string.buildType)).equalsIgnoreCase("production")) {
			// Production builds log only errors, and any other build type logs at INFO; the
			// comparison ignores case.
			Logger.setLogLevel(android.util.Log.ERROR);
		} else {
			Logger.setLogLevel(android.util.Log.INFO);
		}

	    // Obtain the device model name.
		deviceModel = Build.MODEL;
		deviceManufacturer = Build.MANUFACTURER;
		deviceSerial = Build.SERIAL;
		// A name-based UUID from the serial bytes, so the same serial yields the same value on
		// every launch.
		mUUID = UUID.nameUUIDFromBytes(Build.SERIAL.getBytes()).toString();

	    // Obtain version name
		PackageInfo pInfo = null;
	  	// On NameNotFoundException, versionName stays "" and versionNum stays 0.
	  	try {
	   	   pInfo = this.getPackageManager().getPackageInfo(this.getPackageName(), 0);
	   	   versionName = pInfo.versionName;
           versionNum = pInfo.versionCode;
	   	 } catch (PackageManager.NameNotFoundException e) {
	   		Logger.error(TAG, "Exception getPackageManager:" + e.getMessage());
	   	 }

		// Determine device type
		if (getManufacture().equalsIgnoreCase(getString(R.string.amazon))) {
			// Runs after deviceManufacturer and deviceModel are set above, because getManufacture
			// and getModel read them; these branches only log.
			if (getModel().equalsIgnoreCase(getString(R.string.amazon_stick)) || getModel().equalsIgnoreCase(getString(R.string.amazon_stick2))) {
				Logger.info(TAG, "Amazon fire Stick :" + getModel());
			} else if (getModel().equalsIgnoreCase(getString(R.string.amazon_dongle))) {
				Logger.info(TAG, "Amazon fire Dongle :" + getModel());
			} else if (getModel().equalsIgnoreCase(getString(R.string.amazon_smarttv))) {
				Logger.info(TAG, "Amazon fire SmartTV :" + getModel());
			} else {
				Logger.info(TAG, "Amazon fire Box :" + getModel());
			}
			Logger.info(TAG, "Amazon device serial:" + deviceSerial);
		} else {
			Logger.info(TAG, "Device Manufacturer:" + deviceManufacturer);
		}
		// Called last, after the context, keys, crash reporting and logging are in place.
		PlaybackEvents.onCreate();
	}

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
		// attachBaseContext runs before onCreate, so classes in secondary dex files can be loaded
		// by the time onCreate runs.
		MultiDex.install(this);
    }

	@Override
	public void onTerminate() {
		super.onTerminate();

        // Drops the remembered callbacks reference when the application ends.
        if (_mComponentCallbacks != null) {
            _mComponentCallbacks.clear();
        }
	}

	/**
	 * Initializes the Kochava SDK.
	 */
	private void initKochava() {
		// Initialize Kochava SDK.
		String appId = null;
		try {
			// Any exception leaves appId null and is logged, so KochavaHelper.init is skipped; an
			// empty decrypted id is skipped as well.
			appId = AesDecryptor.decrypt(getString(R.string.kochava_application_guid));
		} catch (Exception e) {
			Log.e(TAG, "No App ID Found", e);
		}
		if (appId != null && !TextUtils.isEmpty(appId)) {
			KochavaHelper.init(this, appId);
		}
	}

	/**
	 * Get the default URL for the App
	 */
	public String getDefaultAppUrl() {
		String pkgName = this.getPackageName();
		// getIdentifier returns 0 when the resource is absent, and getString(0) then throws
		// Resources.NotFoundException; this method does not check for 0.
		int res = getResources().getIdentifier("app_url_release", "string", pkgName);
		String appUrl = getString(res);
		return appUrl;
	}


	/**
	 * Get the default auth environment
	 */
	public String getDefaultAuthEnvironment() {
		String pkgName = this.getPackageName();
		int resId = getResources().getIdentifier("auth_env_release", "string", pkgName);
		// A resId of 0 means no such resource exists, so the method returns null instead of
		// calling getString.
		if (resId == 0 ) {
			return null;
		} else {
			String authEnv = getString(resId);
			return authEnv;
		}
	}

	/**
	 * Get the customer key based on package name
	 */
	public String getConvivaCustomerKey(){
		String pkgName = this.getPackageName();
		// Like getDefaultAppUrl, it passes the looked-up id straight to getString with no check
		// for 0.
		int res = getResources().getIdentifier("conviva_customer_key_release", "string", pkgName);
		String convivaCustomerKey = getString(res);
		return convivaCustomerKey;
	}

	public String getModel() {
		return deviceModel;
	}

	public String getManufacture() {
		return deviceManufacturer;
	}

	public String getSerial() {
		return deviceSerial;
	}

	public String getVersionName() {
		return versionName;
	}

	public int getVersionNum() {
		return versionNum;
	}

	public String getUUID() {
		return mUUID;
	}

	public GoogleAnalyticsTracker getGA() {
		// Built on the first call and reused afterward; uuidEnabled comes from isAmazonFireTV,
		// which also logs on each call.
		if (googleAnalytics == null) {
            Context context = getApplicationContext();
            String deviceId = DuidGenerator.getDUID(this);
            boolean uuidEnabled = isAmazonFireTV();
			googleAnalytics = new GoogleAnalyticsTracker(context, getString(R.string.ga_trackingId), deviceId, getString(R.string.app_key) + getString(R.string.app_key) + "ps", uuidEnabled);
		}
		return googleAnalytics;
	}

	public String getPlayerName() {
		return getString(R.string.player_name);
	}

	public String getClientName() {
		return getString(R.string.client_name);
	}

	public boolean isProductionBuild() {
		return (getString(R.string.buildType)).equalsIgnoreCase("production");
	}

	public boolean isNativeCrashlytics(){
		SharedPreferences prefs =  getApplicationContext().getSharedPreferences("DestoPrime", Context.MODE_PRIVATE);
		// Read from the same preferences file consulted in onCreate; returns false when the key
		// has never been written.
		return prefs.getBoolean("nativeCrashlytics", false);
	}


	public void setReqPayload(String requestPayload) {	
		reqPayload = requestPayload;
	}


	public boolean isAnyAmazonDevice (){
		// Compares the cached manufacturer with a string resource, ignoring case; it needs
		// onCreate to have filled deviceManufacturer.
		return getManufacture().equalsIgnoreCase(getString(R.string.amazon))?true:false;
	}

	public boolean isAmazonFireTV () {

		if (isAnyAmazonDevice()) {
			// Takes up to the first three characters of the model and compares them, ignoring
			// case, with a resource; "ABCDE" gives "ABC", and a two-character model is compared
			// whole.
			String deviceType = getModel().substring(0, Math.min(getModel().length(), 3));
			boolean isFireTV = deviceType.equalsIgnoreCase(getString(R.string.amazon_fire_tv));
			if(isFireTV){
				Logger.info(TAG, "Amazon device model :" + getModel());
			}
			else{
				Logger.info(TAG, "Amazon fire Box :" + getModel());
			}
			return isFireTV ;
		} else {
			Logger.info(TAG, "Device Manufacturer:" + deviceManufacturer);
			return false;
		}
	}

    /**
     * Boxed so null can mean "not yet computed"; once set, the result is reused for the rest of
     * the process.
     */
    private Boolean mIsNativePorchEnabled = null;

    public boolean isNativePorchEnabled() {
        if (mIsNativePorchEnabled != null) {
            return mIsNativePorchEnabled;
        }
        // if build is RELEASE, must have release setting
        // otherwise, the test internet setting can override
        if (!BuildInfo.BUILD_TYPE.equalsIgnoreCase("release")) {
            try {
                // decrypt the web app URL
                if (AesDecryptor.decrypt(SettingsManager.getWebAppUrl()).contains("native=false")) {
                    mIsNativePorchEnabled = false;
                    return false;
                }

            } catch (Throwable t) {
                t.printStackTrace();
            }
        }
        mIsNativePorchEnabled = getResources().getBoolean(R.bool.enable_more_native);
        return mIsNativePorchEnabled;
    }

	@SuppressWarnings("unused")
	public boolean isCrashlyticsDisabled() {
		return false;
	}
	
	public static boolean isSslPinningEnabled()
	{
		// All three must hold: the pinning-disable override is off, the SDK-21 pinning flag is on,
		// and isProxyAllowed returns true.
		return !getContext().getResources().getBoolean(R.bool.disable_pinning_override) &&
				getContext().getResources().getBoolean(R.bool.enable_ssl_pinning_sdk_21_and_above) &&
				isProxyAllowed();
	}

	public static boolean isProxyAllowedForSDK21AndAbove()
	{
		return getContext().getResources().getBoolean(R.bool.allow_proxy_sdk_21_and_above);
	}

	public static boolean isProxyAllowed()
	{
		// Any one is enough; on API 19 with the first two flags false, the result is false
		// whatever the SDK-21 proxy flag says.
		return getContext().getResources().getBoolean(R.bool.allow_proxy_override) ||
				getContext().getResources().getBoolean(R.bool.allow_proxy_any_sdk_level) ||
				(android.os.Build.VERSION.SDK_INT >= 21 && isProxyAllowedForSDK21AndAbove());
	}

	public static boolean isProxyUsed()
	{
		// Checks only whether the JVM proxy-host property is present, not its value.
		return System.getProperty("http.proxyHost") != null;
	}

	/**
	 * Determine whether the device has been rooted or not.
	 */
	@SuppressWarnings({"BooleanMethodIsAlwaysInverted"})
	public static boolean isDeviceRooted(){
		// Short-circuits at the first positive check, so the process-spawning check runs only when
		// the first two find nothing.
		return checkRootMethod1() || checkRootMethod2() || checkRootMethod3();
	}

	private static boolean checkRootMethod1(){
		String buildTags = Build.TAGS;
		// A null TAGS value counts as not rooted.
		return buildTags != null && buildTags.contains("test-keys");
	}

	private static boolean checkRootMethod2(){
		//noinspection SpellCheckingInspection
		String[] paths = {"/system/app/Superuser.apk", "/sbin/su", "/system/bin/su", "/system/xbin/su", "/data/local/xbin/su", "/data/local/bin/su", "/system/sd/xbin/su",
				"/system/bin/failsafe/su", "/data/local/su"};
		for (String path : paths) {
			// Returns true as soon as one listed path exists.
			if (new File(path).exists()) return true;
		}
		return false;
	}

	private static boolean checkRootMethod3() {
		Process process = null;
		try {
			// Any output line from "which su" counts as found; any Throwable, such as a missing
			// binary, yields false, and the process is destroyed in every case.
			process = Runtime.getRuntime().exec( new String[]{ "/system/xbin/which", "su" } );
			BufferedReader in = new BufferedReader(new InputStreamReader(process.getInputStream()));
			String result = in.readLine();
			return result != null;
		} catch (Throwable t) {
			return false;
		} finally {
			if (process != null) process.destroy();
		}
	}

	public static String getVariant() {
		return "release";
	}

	public String getFlavor() {
		return "atv";
	}
}
