/*
 * Descriptor for sign-in in the web browser. Its capability and availability checks both return
 * false, and its delegate factory always throws.
 */
package com.draratro.snei.np.android.sso.client.internal.delegate.browser;

import android.content.Context;

import com.draratro.snei.np.android.sso.client.SsoSpec;
import com.draratro.snei.np.android.sso.client.internal.delegate.DelegateDescriptor;
import com.draratro.snei.np.android.sso.client.internal.delegate.SessionListener;
import com.draratro.snei.np.android.sso.client.internal.delegate.SsoDelegate;
import com.draratro.snei.np.android.sso.client.internal.util.ActivityResolver;

import java.util.List;

/**
 * Sign-in in the web browser. This library has no browser flow, so the way is never available.
 */
public final class WebBrowserDescriptor extends DelegateDescriptor {

    public WebBrowserDescriptor(Context context, SsoSpec spec, ActivityResolver resolver) {
        // Neither the context nor the activity resolver is kept, and the base class gets null as
        // its second argument.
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
        // Asking this descriptor for a delegate always fails with UnsupportedOperationException,
        // and the message is the describe() text.
        throw new UnsupportedOperationException(describe());
    }
}
