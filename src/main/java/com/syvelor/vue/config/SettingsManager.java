package com.syvelor.vue.config;

import android.content.Context;
import android.content.SharedPreferences;

import com.syvelor.vue.VueApp;
import com.syvelor.vue.atv.R;
import com.syvelor.vue.core.util.Logger2;
import com.syvelor.vue.core.util.SafeJson;

/**
 * Responsible of save all the settings using shared preferences, also provides the values whenever those are required.
 */
public class SettingsManager {
    /**
     * Key for the flag telling whether the app did not shut down properly.
     */
    private static final String PROPERTY_APP_IN_FG = "PSVueNotShutdonwProperly";
    /**
     * Key to check the server name to set in URL.
     */
    private static final String PROPERTY_APP_SERVER_NAME = "PSVueServerName";
    /**
     * Key for the web app URL.
     */
    private static final String PROPERTY_APP_URL = "PSVueDecodedAppUrl";
    /**
     * Key to check the Authentication environment.
     */
    private static final String PROPERTY_AUTHENTICATION_ENVIRONMENT = "PSVueAuthEnv";
    /**
     * Key to check the Ember environment.
     */
    private static final String PROPERTY_EMBER_ENVIRONMENT = "PSVueEmberEnv";

    private static final String PROPERTY_WEBAPP_FAILOVER = "webapp:failover";

    /**
     * All settings share this one preferences file, opened with mode 0 (private).
     */
    private static final String PROPERTY_SHARED_PREF_NAME = "DestoPrime";

    /**
     * Setters write synchronously with commit() and return its result, so the caller learns
     * whether the write succeeded. The calling thread blocks until then.
     */
    public static boolean setWebAppUrl(String url) {
        return getSharedPreferences()
                .edit()
                .putString(SettingsManager.PROPERTY_APP_URL, url)
                .commit();
    }

    public static boolean setAuthEnv(String url) {
        return getSharedPreferences()
                .edit()
                .putString(SettingsManager.PROPERTY_AUTHENTICATION_ENVIRONMENT, url)
                .commit();
    }

    public static boolean setEmberEnv(String url) {
        return getSharedPreferences()
                .edit()
                .putString(SettingsManager.PROPERTY_EMBER_ENVIRONMENT, url)
                .commit();
    }

    public static boolean setWebAppServer(String url) {
        return getSharedPreferences()
                .edit()
                .putString(SettingsManager.PROPERTY_APP_SERVER_NAME, url)
                .commit();
    }

    /**
     * @see {@link SettingsManager#getWebAppUrl(String)}
     *
     */
    public static String getWebAppUrl() {
        // A null default makes the overload fall back to the app's built-in URL.
        return getWebAppUrl(null);
    }

    /**
     * @see {@link SettingsManager#getAuthEnvironment(String)}
     *
     */
    public static String getAuthEnvironment() {
        return getAuthEnvironment(null);
    }

    /**
     * @see {@link SettingsManager#getWebAppServer(String)}
     *
     */
    public static String getWebAppServer() {
        return getWebAppServer(null);
    }

    /**
     * Obtains the server name, either if it was previously set by the environment switcher or obtained from the default
     * value set in the string resource.
     *
     * @param defaultValue The default value; if null or empty, the app_server string resource is used.
     * @return String with the host name value.
     */
    public static String getWebAppServer(String defaultValue) {
        // The default applies only when no value is stored. A stored value is returned as is, even
        // an empty one.
        if (SafeJson.isNullOrEmpty(defaultValue)) {
            defaultValue = getContext().getString(R.string.app_server);
        }
        return getSharedPreferences().getString(SettingsManager.PROPERTY_APP_SERVER_NAME, defaultValue);
    }

    /**
     * Obtains the URL for the app, to run in the WebView, either if it
     * was previously set by the environment switcher or obtained from the default value.
     *
     * @param defaultValue The default value; if null or empty, {@link VueApp#getDefaultAppUrl() VueApp.getDefaultAppUrl}
     *                     is used.
     * @return String with the targeted URL to open.
     */
    public static String getWebAppUrl(String defaultValue) {
        if (SafeJson.isNullOrEmpty(defaultValue)) {
            // Resolving the fallback casts the application context to VueApp, so that context must
            // be a VueApp.
            defaultValue = ((VueApp) VueApp.getContext()).getDefaultAppUrl();
        }
        return getSharedPreferences().getString(SettingsManager.PROPERTY_APP_URL, defaultValue);
    }

    /**
     * Obtains the authentication environment, either if it was previously set by the environment switcher or
     * obtained from the default value.
     *
     * @param defaultValue The default value; if null or empty, {@link VueApp#getDefaultAuthEnvironment()
     *                     VueApp.getDefaultAuthEnvironment} is used.
     * @return String with the setting for the AuthenticationHub.
     */
    public static String getAuthEnvironment(String defaultValue) {
        if (SafeJson.isNullOrEmpty(defaultValue)) {
            defaultValue = ((VueApp) VueApp.getContext()).getDefaultAuthEnvironment();
        }
        // Returns the stored authentication environment, or the fallback when the key is absent.
        return getSharedPreferences().getString(SettingsManager.PROPERTY_AUTHENTICATION_ENVIRONMENT, defaultValue);
    }

    /**
     * Returns true if the application didn't shutdown properly, false otherwise (also when no value is stored).
     */
    public static boolean getPSVueShutdownFlag() {
        // Defaults to false, so a missing value reads as a proper shutdown.
        return getSharedPreferences().getBoolean(PROPERTY_APP_IN_FG, false);
    }

    /**
     * Stores whether the application didn't shutdown properly.
     */
    public static boolean setPSVueShutdownFlag(boolean value) {
        return getSharedPreferences().edit().putBoolean(PROPERTY_APP_IN_FG, value).commit();
    }

    /**
     * Stores whether the web app is in failover mode.
     */
    public static boolean setWebAppInFailover(boolean value) {
        Logger2.i("SettingsManager", "setWebAppInFailover: " + value);
        // Logged on every write, so failover transitions appear in the log.
        return getSharedPreferences().edit().putBoolean(PROPERTY_WEBAPP_FAILOVER, value).commit();
    }

    public static boolean isWebAppInFailover() {
        // Defaults to false when the flag was never written.
        return getSharedPreferences().getBoolean(PROPERTY_WEBAPP_FAILOVER, false);
    }

    /**
     * Every access goes through VueApp's context, so that context must be available before any
     * setting is read or written.
     */
    private static SharedPreferences getSharedPreferences() {
        return getContext().getSharedPreferences(PROPERTY_SHARED_PREF_NAME, 0);
    }

    private static Context getContext() {
        return VueApp.getContext();
    }
}
