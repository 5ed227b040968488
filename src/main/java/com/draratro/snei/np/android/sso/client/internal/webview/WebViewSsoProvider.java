/*
 * Describes the in-app WebView SSO option. It registers WebViewActivity as its only dependent
 * activity and rejects specs of any other SSO type. It always reports itself as available, reports
 * no capability version, and creates a WebViewSsoFlow as the delegate for each session.
 */
package com.draratro.snei.np.android.sso.client.internal.webview;

import android.content.Context;

import com.draratro.snei.np.android.sso.client.SsoSpec;
import com.draratro.snei.np.android.sso.client.SsoType;
import com.draratro.snei.np.android.sso.client.internal.delegate.DelegateDescriptor;
import com.draratro.snei.np.android.sso.client.internal.delegate.SessionListener;
import com.draratro.snei.np.android.sso.client.internal.delegate.SsoDelegate;
import com.draratro.snei.np.android.sso.client.internal.util.ActivityResolver;

import java.util.List;

/**
 * WebView Single Sign-On provider.
 */
public final class WebViewSsoProvider extends DelegateDescriptor {

    /**
     * Construct using the context, SSO specification and
     * {@link com.draratro.snei.np.android.sso.client.internal.util.ActivityResolver}.
     *
     * @param context the context
     * @param spec    the SSO specification
     * @param util    {@link com.draratro.snei.np.android.sso.client.internal.util.ActivityResolver}
     */
    public WebViewSsoProvider(Context context, SsoSpec spec, ActivityResolver util) {
        // The super call must come first in Java, so the type check runs only after the base class
        // has taken the spec.
        super(spec, new WebViewActivityList(util));

        // safety net.
        if (spec.getSsoType() != SsoType.INAPP_WEBVIEW) {
            throw new IllegalArgumentException("SSO Type is invalid in SSO Spec.");
        }
    }

    @Override
    protected SsoDelegate newDelegate(Context context,
            List<DelegateDescriptor> delegates, int selected, SessionListener listener) {
        return new WebViewSsoFlow(context, delegates, selected, listener);
    }

    @Override
    protected boolean checkAvailability(Context context) {
        // No runtime probe is made here. A missing WebViewActivity is instead caught when the
        // WebViewSsoFlow constructor throws IllegalStateException.
        return true;
    }

    @Override
    public boolean hasCapabilityVersion() {
        return false;
    }

}
