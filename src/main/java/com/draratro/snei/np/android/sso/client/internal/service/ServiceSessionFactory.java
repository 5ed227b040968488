/*
 * Describes the SSO type that goes through the installed service app. It accepts only specs of
 * type SSO_SERVICE. It reports availability by checking that the service app is installed, usable
 * and new enough, and it creates a ServiceSsoClient as the delegate for a group of specs.
 */
package com.draratro.snei.np.android.sso.client.internal.service;

import android.content.Context;

import com.draratro.snei.np.android.sso.client.InstallStatus;
import com.draratro.snei.np.android.sso.client.SsoCapabilityException;
import com.draratro.snei.np.android.sso.client.SsoMalformedException;
import com.draratro.snei.np.android.sso.client.SsoSpec;
import com.draratro.snei.np.android.sso.client.SsoType;
import com.draratro.snei.np.android.sso.client.internal.delegate.DelegateDescriptor;
import com.draratro.snei.np.android.sso.client.internal.delegate.SessionListener;
import com.draratro.snei.np.android.sso.client.internal.delegate.SsoDelegate;
import com.draratro.snei.np.android.sso.client.internal.util.SsoServiceInfoUtil;
import com.draratro.snei.np.android.sso.share.log.Log2;

import java.util.List;

/**
 * Factory class to create ServiceSsoClient instance.
 */
public final class ServiceSessionFactory extends DelegateDescriptor {

    private static final String LOG = ServiceSessionFactory.class.getSimpleName();

    /**
     * Constructor
     *
     * @param ssoSpec single SSO spec
     */
    public ServiceSessionFactory(final Context context, final SsoSpec ssoSpec) {
        super(ssoSpec, null);
        // Any other SSO type is rejected, so every instance of this class holds a service spec.
        if (ssoSpec.getSsoType() != SsoType.SSO_SERVICE) {
            throw new IllegalArgumentException("SSO Type is invalid in SSO Spec.");
        }
    }

    @Override
    protected boolean checkAvailability(final Context context) throws SsoCapabilityException, SsoMalformedException {
        // Availability depends only on isServiceInstalled. Its exceptions for a low capability or
        // a malformed app reach the caller instead of turning into false.
        boolean available = this.isServiceInstalled(context);
        if (available) {
            available = true;
        }
        return available;
    }

    @Override
    protected SsoDelegate newDelegate(final Context context,
                                      final List<DelegateDescriptor> ssoSpecList,
                                      final int grouping, final SessionListener sessionListener) {
        // The spec list, grouping value and listener pass through to the new client unchanged.
        return new ServiceSsoClient(context, ssoSpecList, grouping, sessionListener);
    }

    /**
     * Check if SSO service APK is installed
     * @param context application context
     * @return true if installed and available, false otherwise
     * @throws SsoCapabilityException when the capability version of the SSO Service APK is too low
     * @throws SsoMalformedException if a malformed SSO Service APK is detected
     */
    private boolean isServiceInstalled(final Context context) throws SsoCapabilityException, SsoMalformedException {
        final SsoServiceInfoUtil.SsoServiceInfo serviceInfo;

        try {
            serviceInfo = SsoServiceInfoUtil.getServiceInfo(context);
        } catch (SsoMalformedException e) {
            Log2.w(LOG, "Malformed SSO Service APK has been detected.", e);
            throw e;
        }

        // No info means the app is absent, which counts as unavailable rather than as an error.
        if (serviceInfo == null) {
            return false;
        }

        // Any status other than INSTALLED_AVAILABLE also yields false without an exception.
        if (!InstallStatus.INSTALLED_AVAILABLE.equals(serviceInfo.status)) {
            Log2.trace(LOG, "SSO service APK not installed. (status=%s)",
                    serviceInfo.status);
            return false;
        }

        final int capability = this.getSsoInfo().getCapabilityVersion();
        // For example, a spec needing capability 3 against an installed app reporting 2 throws; 3
        // against 3 or higher passes.
        if (capability > serviceInfo.capabilityVersion) {
            Log2.trace(LOG, "Capability version is low. (required=%d, actual=%d)",
                    capability,
                    serviceInfo.capabilityVersion);
            // The exception carries the info's requiredVersion, not the spec capability value that
            // was compared.
            throw new SsoCapabilityException(serviceInfo.requiredVersion, SsoType.SSO_SERVICE);
        }
        return true;
    }

    @Override
    public boolean hasCapabilityVersion() {
        return true;
    }
}
