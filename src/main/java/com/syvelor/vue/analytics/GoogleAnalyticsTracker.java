/*
 * Sends Google Analytics exception hits and installs a crash handler that reports uncaught
 * exceptions. The constructor stores its settings and creates the tracker from analyticID through
 * getDefaultTracker. If the "ga" preference allows it, the constructor also installs the crash
 * handler. Two switches gate sending: the static isEnabled flag, shared by every instance and read
 * when a hit is sent or a crash happens, and the "ga" preference, read at construction and on each
 * reportExpectionToAnalytic call. getAnalyticID builds a device identifier in one of two ways: on
 * Amazon devices it AES-encrypts duid and Base64-encodes the result, otherwise it joins Build
 * fields.
 */
package com.syvelor.vue.analytics;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.util.Base64;

import com.google.android.gms.analytics.ExceptionReporter;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.syvelor.vue.core.util.Logger2;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

public class GoogleAnalyticsTracker {

    private String key;
    private String analyticID;
    private String duid;
    private android.content.Context context;
    public Tracker tracker;
    private boolean isAmazonDevice;

    /**
     * Static, so setIsEnabled affects every tracker and every crash handler installed by any
     * instance; starts true.
     */
    private static boolean isEnabled = true;

    public GoogleAnalyticsTracker(android.content.Context context, String analyticID, String duid, String key, boolean isAmazonDevice) {
        this.context = context;
        this.analyticID = analyticID;
        this.duid = duid;
        this.key = key;
        this.isAmazonDevice = isAmazonDevice;
        // Must come after context and analyticID are assigned, because getDefaultTracker reads
        // both.
        tracker = getDefaultTracker();

        // Mode 0 is private mode. The "ga" preference defaults to true, so the handler is
        // installed unless false was stored explicitly.
        SharedPreferences prefs = context.getSharedPreferences("DestoPrime", 0);
        boolean isEnabled = prefs.getBoolean("ga", true);
        if (isEnabled)
            setDefaultUncaughtExceptionHandler();
    }

    public static void setIsEnabled(boolean isEnabled) {
        GoogleAnalyticsTracker.isEnabled = isEnabled;
    }

    public String getAnalyticID()
    {
        // Non-Amazon result has the form
        // "M:<manufacturer>-B:<brand>-M:<model>-P:<product>-T:<type>".
        if(isAmazonDevice) {
            byte[] bytes = duid.getBytes();
            // Requires key to have at least 16 characters, or substring throws; only those first
            // 16 characters form the AES key bytes.
            byte[] aesKey = key.substring(0,16).getBytes();
            SecretKeySpec secretKey = new SecretKeySpec(aesKey, "AES");
            Cipher cipher = null;
            try {
                // The transformation names only the algorithm, so mode and padding come from the
                // provider's defaults.
                cipher = Cipher.getInstance("AES");
            } catch (NoSuchAlgorithmException e) {
                // The description is "VUE_GA::" plus a method name from stack frame 2 and a line
                // number from frame 1, sent as a non-fatal exception hit.
                String description = "VUE_GA::"+Thread.currentThread().getStackTrace()[2].getMethodName()+"::"+
                        Thread.currentThread().getStackTrace()[1].getLineNumber();
                reportExpectionToAnalytic(description, false);
            } catch (NoSuchPaddingException e) {
                String description = "VUE_GA::"+Thread.currentThread().getStackTrace()[2].getMethodName()+"::"+
                        Thread.currentThread().getStackTrace()[1].getLineNumber();
                reportExpectionToAnalytic(description, false);
                Logger2.error("VUE_GA", "NoSuchPaddingException:" + e.getMessage());
            }
            try {
                cipher.init(Cipher.ENCRYPT_MODE, secretKey);
            } catch (InvalidKeyException e) {
                String description = "VUE_GA::"+Thread.currentThread().getStackTrace()[2].getMethodName()+"::"+
                        Thread.currentThread().getStackTrace()[1].getLineNumber();
                reportExpectionToAnalytic(description, false);
                Logger2.error("VUE_GA", "InvalidKeyException:" + e.getMessage());
            }
            // If doFinal fails, this empty array is kept, and the method returns an empty string.
            byte[] result = new byte[0];
            try {
                result = cipher.doFinal(bytes);
            } catch (IllegalBlockSizeException e) {
                String description = "VUE_GA::"+Thread.currentThread().getStackTrace()[2].getMethodName()+"::"+
                        Thread.currentThread().getStackTrace()[1].getLineNumber();
                reportExpectionToAnalytic(description, false);
                Logger2.error("VUE_GA", "IllegalBlockSizeException:" + e.getMessage());
            } catch (BadPaddingException e) {
                String description = "VUE_GA::"+Thread.currentThread().getStackTrace()[2].getMethodName()+"::"+
                        Thread.currentThread().getStackTrace()[1].getLineNumber();
                reportExpectionToAnalytic(description, false);
                Logger2.error("VUE_GA", "BadPaddingException:" + e.getMessage());
            }
            // Base64.DEFAULT wraps its output with line breaks, so the returned ID can contain
            // newline characters.
            return Base64.encodeToString(result, Base64.DEFAULT);
        }
        else
            return "M:" + Build.MANUFACTURER + "-B:" + Build.BRAND + "-M:" + Build.MODEL + "-P:" + Build.PRODUCT + "-T:" + Build.TYPE;


    }

    /**
     * A hit is sent only when three conditions hold: the static flag is on (otherwise a warning is
     * logged), a tracker exists, and the "ga" preference is true (otherwise the hit is dropped
     * silently).
     */
    public void reportExpectionToAnalytic(String description, boolean fatal)
    {
        if (!isEnabled) {
            Logger2.warn("VUE_GA", "Prevented sending GA exception: GA disabled");
            return;
        }

        if(tracker != null)
        {
            // The preference is re-read on each call, so changing it takes effect without
            // rebuilding the tracker.
            SharedPreferences prefs = context.getSharedPreferences("DestoPrime", 0);
            boolean isEnabled = prefs.getBoolean("ga", true);
            if(isEnabled) {
                tracker.send(new HitBuilders.ExceptionBuilder().setDescription(description).setFatal(fatal).build());
            }
        }
    }

    /**
     * Synchronized so that two callers on the same instance cannot both create a tracker; later
     * calls return the cached one.
     */
    synchronized public Tracker getDefaultTracker()
    {
        if(tracker == null) {

            GoogleAnalytics ga = GoogleAnalytics.getInstance(context);
            tracker = ga.newTracker(analyticID);
        }

        return tracker;
    }

    private void setDefaultUncaughtExceptionHandler()
    {
        // Setup handler for uncaught exception.
        final Thread.UncaughtExceptionHandler previousHandler = Thread.getDefaultUncaughtExceptionHandler();
        // The reporter is chained to the default handler that existed before this one, so after
        // reporting, the crash still reaches it; previousHandler captured that same handler for
        // the disabled path.
        Thread.setDefaultUncaughtExceptionHandler(new ExceptionReporter(
                tracker,                                        // Currently used Tracker.
                Thread.getDefaultUncaughtExceptionHandler(),    // Current default uncaught exception handler.
                context) {
            @Override
            public void uncaughtException(Thread t, Throwable e) {
                // The static flag is checked at crash time. When disabled, only the chained
                // previous handler runs.
                if (!isEnabled) {
                    Logger2.warn("VUE_GA", "Prevented sending GA uncaught exception: GA disabled");
                    if (previousHandler != null)
                        previousHandler.uncaughtException(t, e);
                    return;
                }

                // ExceptionReporter sends the exception through the tracker, then passes it on to
                // the chained handler.
                super.uncaughtException(t, e);
            }
        });

    }
}
