/*
 * Checks what VueApp sets up when Robolectric creates it as the manifest's application: the crash
 * and analytics libraries, the uncaught-exception handler chain when analytics is off, and the log
 * level of Logger2.
 */
package com.syvelor.vue;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.answers.Answers;
import com.syvelor.vue.analytics.GoogleAnalyticsTracker;
import com.syvelor.vue.core.util.Logger2;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import io.fabric.sdk.android.Fabric;

@RunWith(RobolectricTestRunner.class)
public class VueAppTest {

    @Test
    public void appStartsItsSdksFromTheManifest() {
        // The application Robolectric returns has already run its onCreate, so everything VueApp
        // starts is in place before the asserts.
        assertTrue(RuntimeEnvironment.getApplication() instanceof VueApp);
        assertTrue(Fabric.kits.stream().anyMatch(kit -> kit instanceof Crashlytics));
        assertTrue(Answers.getInstance() != null);
        // The "Screen Orientation" key shows that VueApp set a crash key during its start.
        assertTrue(Crashlytics.keys.containsKey("Screen Orientation"));
        // the Kochava id is the app's own ciphertext, decrypted with the key VueApp handed on
        assertEquals("kochava-guid-stand-in", com.kochava.base.Tracker.configuration.appGuid);
    }

    @Test
    public void aCrashWithAnalyticsOffStillReachesTheEarlierHandler() {
        // The default handler is shared by the whole process, so it is saved here and restored in
        // finally.
        Thread.UncaughtExceptionHandler earlier = Thread.getDefaultUncaughtExceptionHandler();
        Throwable[] handed = new Throwable[1];
        // The handler installed here records what it receives, so the test can see whether the
        // crash reaches it.
        Thread.setDefaultUncaughtExceptionHandler((thread, error) -> handed[0] = error);
        try {
            ((VueApp) RuntimeEnvironment.getApplication()).getGA();
            // With analytics turned off, the test expects the default handler in place after getGA
            // to pass the crash on to the recording handler unchanged; assertSame checks it is the
            // same object.
            GoogleAnalyticsTracker.setIsEnabled(false);
            RuntimeException crash = new RuntimeException("crash");
            Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), crash);
            assertSame(crash, handed[0]);
        } finally {
            // setIsEnabled is static, so tracking is turned back on for later tests.
            GoogleAnalyticsTracker.setIsEnabled(true);
            Thread.setDefaultUncaughtExceptionHandler(earlier);
        }
    }

    @Test
    public void productionBuildLogsErrorsOnly() {
        // ShadowLog is cleared first so that only these two calls are checked: the info line must
        // be dropped and the error line kept.
        ShadowLog.clear();
        Logger2.info("t", "quiet");
        Logger2.error("t", "loud");
        assertFalse(ShadowLog.getLogsForTag("t").stream().anyMatch(l -> l.type == Log.INFO));
        assertTrue(ShadowLog.getLogsForTag("t").stream().anyMatch(l -> l.type == Log.ERROR));
    }
}
