/*
 * Keeps at most one SSO SDK client alive and shares it through an enum singleton. handleOnCreate
 * must run first: it stores the context and two configs, the SDK default and a custom service
 * config. getSsoClientManager reuses the current client when the requested type and config match.
 * Otherwise it disposes that client, pushes the chosen config into ClientConfigProvider and
 * creates a new client. External SSO events from the SDK dispose the client and are then forwarded
 * to every attached observer. deleteInstance tears down the client, the observers and the context.
 */
package com.syvelor.vue.auth;

import android.content.Context;
import android.os.Bundle;

import com.draratro.snei.np.android.sso.client.ClientConfig;
import com.draratro.snei.np.android.sso.client.ClientConfigProvider;
import com.draratro.snei.np.android.sso.client.ExternalSsoEventListener;
import com.draratro.snei.np.android.sso.client.SsoCapabilityException;
import com.draratro.snei.np.android.sso.client.SsoClient;
import com.draratro.snei.np.android.sso.client.SsoInitializationException;
import com.draratro.snei.np.android.sso.client.SsoServiceException;
import com.draratro.snei.np.android.sso.client.SsoSpec;
import com.draratro.snei.np.android.sso.client.SsoType;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public enum SsoSessionManager {
    INSTANCE;

    private static final String TAG = "SsoClientApp";
    /**
     * Set by handleOnCreate and passed to SsoClient.get; null before that and after
     * deleteInstance.
     */
    private Context mContext = null;
    private SsoClient mSsoClientManager = null;
    private ClientConfig mCustomAttribute = null;

    private ClientConfig mDefaultAttribute = null;
    /**
     * The config last pushed to ClientConfigProvider, compared with the requested one to decide
     * whether the client can be reused.
     */
    private ClientConfig mCurrentAttribute = null;
    /**
     * Read by InAppSsoWebViewActivity.onOverrideClientRequest to decide whether a silent request
     * hides the web view.
     */
    private boolean mPodracerSignInEnabled = true;

    // == callback for external SSO events reported by the SSO SDK
    private ExternalSsoEventListener mOnExternalSsoEventListener = new ExternalSsoEventListener() {
        @Override
        public void onExternalSsoEvent(final SsoClient.ExternalEventType type, final Bundle extras) {
            // Disposing first makes the next getSsoClientManager call build a fresh client; then
            // each attached observer gets the same type and extras.
            disposeSsoClientManager();
            mObservable.notifyObservers(new ObserverList.ObserverCallback<ExternalSsoEventListener>() {
                @Override
                public void run(ExternalSsoEventListener observer) {
                    observer.onExternalSsoEvent(type, extras);
                }
            });
        }
    };

    // == observers of external SSO events
    private final ObserverList<ExternalSsoEventListener> mObservable = new ObserverList<ExternalSsoEventListener>();

    private SsoSessionManager() {
    }

    /**
     * An enum constant cannot be recreated, so state is reset in place; both configs and the
     * sign-in flag are kept, but handleOnCreate must run again to restore the context.
     */
    public static void deleteInstance() {
        INSTANCE.disposeSsoClientManager();
        INSTANCE.mObservable.detachAll();
        INSTANCE.mContext = null;
    }

    public void handleOnCreate(Context context) {
        mContext = context;

        mDefaultAttribute = ClientConfigProvider.getAttributre();
        mCustomAttribute = new SsoServiceAttribute(context);
        // Each session starts on the SDK default config until a caller asks for the custom one.
        mCurrentAttribute = mDefaultAttribute;
    }

    public Context getContext() {
        return mContext;
    }

    public void attachSsoEventListener(ExternalSsoEventListener observer) {
        mObservable.attach(observer);
    }

    public void detachSsoEventListener(ExternalSsoEventListener observer) {
        mObservable.detach(observer);
    }

    /**
     * For example, two calls with the same type and useCustomAttribute false return the same
     * client, with only the env updated; a later call with true disposes it and builds a new
     * client under the custom config.
     */
    public synchronized SsoClient getSsoClientManager(SsoType ssoType, String ssoEnv, boolean useCustomAttribute) throws SsoCapabilityException,
            SsoInitializationException, SsoServiceException {

        ClientConfig nextAttribute = (useCustomAttribute) ? mCustomAttribute : mDefaultAttribute;

        if (mSsoClientManager != null) {
            // SSO CLIENT exists already

            mSsoClientManager.setEnv(ssoEnv);   // allow dynamic update on the SSO env

            if (mSsoClientManager.getSsoType().equals(ssoType)
            // same SSO Type
            && nextAttribute.equals(mCurrentAttribute)) {
                // new config is same as current config
                // so reuse existing SSO Client
                return mSsoClientManager;
            }
        }

        // dispose any old sso manager before we create new one
        disposeSsoClientManager();

        // update config of the SSO SDK
        ClientConfigProvider.setAttribute(nextAttribute);
        // The SDK is given the chosen config before SsoClient.get runs, so the new client is
        // created under it.
        mCurrentAttribute = nextAttribute;

        List<SsoSpec> ssoSpecs = new ArrayList<SsoSpec>();
        ssoSpecs.add(new SsoSpec(ssoType));

        // Passing mOnExternalSsoEventListener routes the SDK's external events into the
        // dispose-and-notify path above.
        mSsoClientManager = SsoClient.get(getContext(), ssoSpecs, mOnExternalSsoEventListener, null);
        mSsoClientManager.setEnv(ssoEnv);

        return mSsoClientManager;
    }

    /**
     * Shares the instance lock with getSsoClientManager, so disposal cannot interleave with
     * creation; calling it again after disposal does nothing.
     */
    public synchronized void disposeSsoClientManager() {
        if (mSsoClientManager != null) {

            mSsoClientManager.dispose();
            mSsoClientManager = null;
        }
    }

    public boolean isPodracerSignInEnabled() {
        return mPodracerSignInEnabled;
    }

    public void setPodracerSignInEnabled(boolean bEnabled) {
        mPodracerSignInEnabled = bEnabled;
    }

    /**
     * Custom config naming a fixed service package and a set of two signature fingerprints.
     */
    private static final class SsoServiceAttribute extends ClientConfig {
        private final String mPackageName = "com.draratro.snei.np.android.sso.service.app"; 

        private final Set<String> mFingerprintSet;

        public SsoServiceAttribute(Context context) {
            mFingerprintSet = new HashSet<String>();
            mFingerprintSet.add("D4E7814108426732C416DC09D26BBC552DF4F8C1");
            mFingerprintSet.add("0E67B32B0886AA8A828DE6A154BB0D6ABFB661BA");
        }

        @Override
        public String getPackageName() {
            return mPackageName;
        }

        @Override
        public Set<String> getSignatureFingerprintSet() {
            // Returns the set itself, so a caller that modifies it changes this config.
            return mFingerprintSet;
        }
    }
}
