/*
 * Descriptor for sign-in through the account manager. Its capability and availability checks both
 * return false, and its delegate factory always throws.
 */
package com.draratro.snei.np.android.sso.client.internal.delegate.accountmanager;

import android.content.Context;

import com.draratro.snei.np.android.sso.client.SsoSpec;
import com.draratro.snei.np.android.sso.client.internal.delegate.DelegateDescriptor;
import com.draratro.snei.np.android.sso.client.internal.delegate.SessionListener;
import com.draratro.snei.np.android.sso.client.internal.delegate.SsoDelegate;

import java.util.List;

/**
 * Sign-in through the account manager. This library has no account-manager flow, so the way is
 * never available.
 */
public final class AccountManagerDescriptor extends DelegateDescriptor {

    public AccountManagerDescriptor(Context context, SsoSpec spec) {
        // The context is not kept, and the base class gets null as its second argument.
        super(spec, null);
    }

    @Override
    public boolean hasCapabilityVersion() {
        return false;
    }

    @Override
    protected boolean checkAvailability(Context context) {
        return false;
    }

    @Override
    protected SsoDelegate newDelegate(Context context, List<DelegateDescriptor> delegates,
            int sessionIndex, SessionListener sessionListener) {
        // Asking this descriptor for a delegate always fails, and the exception message is the
        // describe() text.
        throw new UnsupportedOperationException(describe());
    }
}
