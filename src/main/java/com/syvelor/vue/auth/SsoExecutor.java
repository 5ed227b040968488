/*
 * Wraps one call to the single sign-on client as a promise: a subclass supplies invoke, and this
 * class starts it, times it out and settles the result. toggleExecute starts the call when none is
 * pending and cancels the pending one otherwise. A missing runtime permission turns into a
 * permission request, whose answer arrives through onRequestPermissionsResult and either restarts
 * the call or ends the app. The onExecutorEnd overloads funnel into doExecutorEnd, which drops the
 * future, stops the timer and marks the promise done.
 */
package com.syvelor.vue.auth;

import android.accounts.AccountManagerFuture;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.widget.Toast;

import com.syvelor.vue.core.util.Logger2;
import com.syvelor.vue.promise.AbstractPromise;
import com.syvelor.vue.atv.R;
import com.draratro.snei.np.android.sso.client.SsoClient;
import com.draratro.snei.np.android.sso.client.SsoType;

public abstract class SsoExecutor<V,Result> extends AbstractPromise<Void, Result> {

    protected abstract AccountManagerFuture<V> invoke(SsoClient ssoClient) throws com.draratro.snei.np.android.sso.client.SsoException, com.draratro.snei.np.android.sso.client.SsoServiceException;

    /**
     * Non-null from a successful invoke until the executor is cancelled or ended; toggleExecute
     * uses it to choose between starting and cancelling.
     */
    private AccountManagerFuture<V> mFuture = null;

    private Activity activity;
    private String environment;

    protected Activity getActivity() {
        return activity;
    }

    protected SsoExecutor(Activity activity, String environment) {
        this.activity = activity;
        this.environment = environment;
    }

    /**
     * Returns true only when the client could not start for lack of permissions and a request was
     * shown; a normal start, a cancel or a failure return false. A timeout of zero or less starts
     * no timer.
     */
    boolean toggleExecute(long timeout) {
        if (mFuture == null) {
            try {
                Logger2.i("auth", "toggleExecute: " + timeout);
                SsoClient client = getSsoClientManager(environment);
                mFuture = this.invoke(client);

                if (timeout > 0) {
                    this.timeout = new TimeoutTimer<>(this, timeout);
                    this.timeout.start();
                }
                onExecutorRunning();
            } catch (com.draratro.snei.np.android.sso.client.SsoInitializationException permission) {
                startRequestRuntimePermissions(permission.getRevokedPermissions());
                return true;
            } catch (Exception t) {
                t.printStackTrace();
                // Other failures end the executor by rejecting with the caught exception.
                onExecutorEnd(t);
            }
        } else {
            onExecutorCancel();
        }
        return false;
    }

    @Override
    public AbstractPromise<Void, Result> execute(Void parent) {
        // Hands back this promise only in the permission case; in every other case it returns
        // null.
        if (toggleExecute(this.timeout())) return this;

        return null;
    }
    boolean toggleExecute() {
        return toggleExecute(-1);
    }

    public boolean isDone() {
        return mFuture != null && mFuture.isDone();
    }

    void startRequestRuntimePermissions(String[] permissions) {
        // ask the user for the permissions the SSO client reported as revoked
        ActivityCompat.requestPermissions(activity, permissions, 123);
    }

    /**
     * Only the device unique ID permission checked below is acted on. Granting it reruns the call.
     * A denial with "don't ask again" on Android 6.0 or later opens the app's settings page and
     * exits after 5000 ms. Any other outcome, such as a denial while a rationale may still be
     * shown or the permission missing from the list, exits at once.
     */
    public void onRequestPermissionsResult(String[] permissions, int[] results) {
        for (int i = 0; i < permissions.length; i++) {
            final String permission = permissions[i];
            if (permission.equals("com.draratro.snei.np.android.account.provider.permission.DUID_READ_PROVIDER")) {
                if (results[i] == PackageManager.PERMISSION_GRANTED) {
                    // permission granted, run again
                    toggleExecute(this.timeout());
                    return;
                } else if (results[i] == PackageManager.PERMISSION_DENIED
                        && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                        && !activity.shouldShowRequestPermissionRationale(permission)) {

                    // close the app if user does not want to allow required permission
                    Context context = activity.getApplicationContext();
                    Toast.makeText(context, "Please accept the \"Read device unique ID\" permission before enjoying " + activity.getString(R.string.app_name) + ".", Toast.LENGTH_LONG).show();

                    // show the Settings page for our app so user can change the settings there
                    Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                    // Needed because the activity is started from the application context rather
                    // than from an activity.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.setData(Uri.parse("package:" + context.getPackageName()));
                    context.startActivity(intent);

                    // wait for 5 secs then kill the app
                    new Handler().postDelayed(
                            new Runnable() {
                                @Override
                                public void run() {
                                    System.exit(0);
                                }
                            },
                            5000
                    );

                    return;
                }
            }
        }

        // the required permission was not granted, kill the app
        System.exit(0);

    }


    /**
     * Cancels with interruption allowed and neither settles the promise nor calls done.
     */
    protected void onExecutorCancel() {
        clearTimeout();
        if (mFuture != null) {
            mFuture.cancel(true);
            mFuture = null;
        }
    }

    protected void onExecutorEnd() {
        doExecutorEnd();
    }
    protected void onExecutorEnd(Exception ex) {
        reject(ex);
        doExecutorEnd();
    }
    protected void onExecutorEnd(Result result) {
        resolve(result);
        doExecutorEnd();
    }
    /**
     * Runs after resolve or reject in the overloads above, so the promise is settled before done.
     * Clearing the future lets the next toggleExecute start a new call.
     */
    protected void doExecutorEnd() {

        mFuture = null;

        clearTimeout();

        done();
    }

    protected void onExecutorRunning() {

    }

    protected void clearTimeout() {
        if (timeout != null) {
            timeout.cancel();
            timeout = null;
        }
    }
    /**
     * Only cancels the pending future; it does not resolve or reject the promise itself.
     */
    protected void onTimeout() {
        if (!isDone()) {
            mFuture.cancel(true);
        }
    }

    private TimeoutTimer timeout;

    static class TimeoutTimer<V, Result> extends CountDownTimer {
        private SsoExecutor<V, Result> executor;

        TimeoutTimer(SsoExecutor<V, Result> executor, long timeoutInMillis) {
            // Using the full timeout as the tick interval makes onFinish fire once after
            // timeoutInMillis, so onTick has nothing to do.
            super(timeoutInMillis, timeoutInMillis);
            this.executor = executor;
        }

        @Override public void onTick(long remainingTimeInMillis) {
        }

        @Override
        public void onFinish() {
            executor.onTimeout();
            executor = null;
        }
    }

    /**
     * The default of -1 means no timeout; a subclass overrides it to get a timer both on execute
     * and on a permission-driven restart.
     */
    protected long timeout() {
        return -1;
    }

    private SsoClient getSsoClientManager(String environment)
            throws com.draratro.snei.np.android.sso.client.SsoCapabilityException, com.draratro.snei.np.android.sso.client.SsoInitializationException, com.draratro.snei.np.android.sso.client.SsoServiceException {
        return SsoSessionManager.INSTANCE.getSsoClientManager(SsoType.INAPP_WEBVIEW, environment, false);
    }

    /**
     * The environment extras, plus prompt "none" when keepAlive is true (the OpenID Connect way to
     * ask for no sign-in screens), are nested under "3OC", and the device id goes at top level
     * under two keys. Example: keepAlive true and animation "fade" give a top bundle holding the
     * nested extras, device_id, c0J and animation "fade".
     */
    protected static Bundle getExternalQueries(AuthEnvironment env, String dsDeviceId, boolean keepAlive) {
        Bundle externalQueries = env.extras();

        // 3OC
        if (keepAlive) {
            externalQueries.putString("prompt", "none");
        }

        Bundle externalQueriesKeyValueBundle = new Bundle();
        externalQueriesKeyValueBundle.putBundle("3OC", externalQueries);
        externalQueriesKeyValueBundle.putString("device_id", dsDeviceId);
        externalQueriesKeyValueBundle.putString("c0J", dsDeviceId);
        
        if (env.animation != null) {
            externalQueriesKeyValueBundle.putString("animation", env.animation);
        }
        return externalQueriesKeyValueBundle;
    }
}
