/*
 * Base descriptor for one SSO client type, holding its SsoSpec and optional dependent activities.
 * isAvailable first requires any dependencies to be resolved and only then calls the subclass's
 * checkAvailability, logging the outcome. createDelegate wraps the subclass's newDelegate with a
 * trace log, and describe gives the label used in these logs.
 */
package com.draratro.snei.np.android.sso.client.internal.delegate;

import android.content.Context;

import com.draratro.snei.np.android.sso.client.SsoCapabilityException;
import com.draratro.snei.np.android.sso.client.SsoMalformedException;
import com.draratro.snei.np.android.sso.client.SsoSpec;
import com.draratro.snei.np.android.sso.client.SsoType;
import com.draratro.snei.np.android.sso.share.log.Log2;

import java.util.List;

/**
 * Abstract factory of each client implementation.
 */
public abstract class DelegateDescriptor {

    private static final String TAG = DelegateDescriptor.class.getSimpleName();

    private final SsoSpec ssoInfo;
    private final DependentActivities dependencies;

    public DelegateDescriptor(SsoSpec ssoInfo, DependentActivities dependencies) {
        this.ssoInfo = ssoInfo;
        this.dependencies = dependencies;
    }

    public SsoSpec getSsoInfo() {
        return ssoInfo;
    }

    public SsoType getSsoType() {
        return ssoInfo.getSsoType();
    }

    public String describe() {
        // Builds the type name, plus a dot and the capability version when the subclass reports
        // one; with version 2 the label is the type name followed by ".2".
        final StringBuilder text = new StringBuilder();
        text.append(ssoInfo.getSsoType());
        if (hasCapabilityVersion()) {
            text.append('.');
            text.append(ssoInfo.getCapabilityVersion());
        }
        return text.toString();
    }

    public String[] getRequiredPermissions(Context context) {
        // Subclasses supply permissions through getPermissions; the default null means none, and
        // DelegateSelector skips a null array.
        return getPermissions(context);
    }

    /**
     * Check whether a client implementation is available or not.
     * @param context An application context.
     * @return True if a client implementation is available otherwise false.
     * @throws SsoCapabilityException
     * @throws SsoMalformedException
     */
    public boolean isAvailable(Context context)
            throws SsoCapabilityException, SsoMalformedException {

        final boolean available;
        // Dependent activities must be resolved before the SSO type's own capability is checked.
        DependentActivities deps = getDependencies();
        // A descriptor without dependencies is treated as resolved.
        final boolean dependentActivityResolved = deps == null ? true : deps.isResolved();

        if (dependentActivityResolved) {
            available = checkAvailability(context);
        } else {
            // With unresolved dependencies checkAvailability is never called, so its exceptions
            // cannot arise in that case.
            available = false;
        }

        if (available) {
            Log2.trace(TAG, "Delegate is available. type=%s", describe());
        } else {
            Log2.trace(TAG, "Delegate is not available. type=%s", describe());
        }

        return available;
    }

    /**
     * Create a client implementation.
     * @param context An application context.
     * @return The created delegate.
     */
    public SsoDelegate createDelegate(Context context,
            List<DelegateDescriptor> delegates,
            int sessionIndex,
            SessionListener sessionListener) {

        SsoDelegate delegate = newDelegate(context, delegates, sessionIndex, sessionListener);
        Log2.trace(TAG, "SSO delegate created. type=%s", describe());
        return delegate;
    }

    /**
     * When true, describe appends the spec's capability version.
     */
    public abstract boolean hasCapabilityVersion();

    public DependentActivities getDependencies() {
        return dependencies;
    }

    protected abstract SsoDelegate newDelegate(Context context,
            List<DelegateDescriptor> delegates,
            int sessionIndex,
            SessionListener sessionListener);

    protected abstract boolean checkAvailability(Context context)
            throws SsoCapabilityException, SsoMalformedException;

    protected String[] getPermissions(Context context) {
        return null;
    }

}
