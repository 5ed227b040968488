/*
 * Picks the SSO delegate for a list of candidate specs. Each spec becomes a descriptor chosen by
 * its type, and the descriptors are tried in list order. The first one that reports itself
 * available and passes the runtime permission check creates the delegate; that check covers the
 * SsoSupport base set plus the descriptor's own permissions. A malformed candidate is skipped, a
 * capability or permission failure ends the search with that exception, and a null list or no
 * available descriptor ends in SsoServiceException.
 */
package com.draratro.snei.np.android.sso.client.internal.delegate;

import android.content.Context;
import android.os.Build;
import android.support.v4.content.PermissionChecker;

import com.draratro.snei.np.android.sso.client.SsoCapabilityException;
import com.draratro.snei.np.android.sso.client.SsoMalformedException;
import com.draratro.snei.np.android.sso.client.SsoPermissionException;
import com.draratro.snei.np.android.sso.client.SsoServiceException;
import com.draratro.snei.np.android.sso.client.SsoSpec;
import com.draratro.snei.np.android.sso.client.internal.delegate.accountmanager.AccountManagerDescriptor;
import com.draratro.snei.np.android.sso.client.internal.delegate.browser.WebBrowserDescriptor;
import com.draratro.snei.np.android.sso.client.internal.service.ServiceSessionFactory;
import com.draratro.snei.np.android.sso.client.internal.webview.WebViewSsoProvider;
import com.draratro.snei.np.android.sso.client.internal.util.ActivityResolver;
import com.draratro.snei.np.android.sso.share.support.SsoSupport;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class DelegateSelector {

    public SsoDelegate selectDelegate(
            Context context,
            SessionListener sessionListener,
            List<SsoSpec> candidates)
            throws SsoCapabilityException, SsoPermissionException, SsoServiceException {

        if (candidates != null) {
            final Set<String> basicPermissions = new HashSet<>();
            addRequiredPermissions(context, basicPermissions);
            List<DelegateDescriptor> descriptors = createDelegates(context, candidates);

            for (int index = 0; index < descriptors.size(); index++) {
                DelegateDescriptor descriptor = descriptors.get(index);
                try {
                    if (descriptor.isAvailable(context)) {
                        final Set<String> permissions = new HashSet<String>(basicPermissions);
                        addDelegatePermissions(context, permissions, descriptor);
                        checkPermissions(context, permissions);

                        // index is the position in descriptors, not in candidates, because specs
                        // of unknown type are dropped when that list is built; the whole list is
                        // passed so the delegate's LifecycleWatcher receives every descriptor and
                        // this one's position.
                        return descriptor.createDelegate(
                                context, descriptors, index, sessionListener);
                    }
                } catch (SsoMalformedException e) {
                    continue;
                }
            }
        }

        throw new SsoServiceException();
    }

    private static List<DelegateDescriptor> createDelegates(Context context,
            List<SsoSpec> candidates) {
        // One ActivityResolver is shared by the browser and webview descriptors built in this
        // pass.
        final ActivityResolver resolver = new ActivityResolver(context);
        List<DelegateDescriptor> descriptors = new ArrayList<>(candidates.size());

        for (SsoSpec conf : candidates) {
            switch (conf.getSsoType()) {
                case ACCOUNT_MANAGER:
                    descriptors.add(new AccountManagerDescriptor(context, conf));
                    break;

                case WEB_BROWSER:
                    descriptors.add(new WebBrowserDescriptor(context, conf, resolver));
                    break;

                case INAPP_WEBVIEW:
                    descriptors.add(new WebViewSsoProvider(context, conf, resolver));
                    break;

                case SSO_SERVICE:
                    descriptors.add(new ServiceSessionFactory(context, conf));
                    break;

                // A type without a case adds nothing, so descriptors can be shorter than
                // candidates.
                default:
                    break;
            }
        }
        return descriptors;
    }

    private static Set<String> addRequiredPermissions(Context context,
            Set<String> permissions) {
        permissions
                .addAll(SsoSupport.getRequiredPermissions(
                        context));
        return permissions;
    }

    private static Set<String> addDelegatePermissions(Context context,
            Set<String> permissions,
            DelegateDescriptor descriptor) {
        if (descriptor != null) {
            String[] requirePermissions = descriptor.getRequiredPermissions(context);
            if (requirePermissions != null) {
                permissions.addAll(Arrays.asList(requirePermissions));
            }
        }
        return permissions;
    }

    private static void checkPermissions(Context context, Set<String> requiredPermissions)
            throws SsoPermissionException {
        // Before Android M (API 23) permissions are granted at install time, so no runtime check
        // is made.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return;
        }
        Set<String> deniedPermissions = new HashSet<String>();
        for (String permission : requiredPermissions) {
            int result = PermissionChecker.checkSelfPermission(context, permission);
            if (result != PermissionChecker.PERMISSION_GRANTED) {
                deniedPermissions.add(permission);
            }
        }
        // All denied permissions are collected first so one exception names each of them; if two
        // of three are denied, both are reported.
        if (deniedPermissions.size() > 0) {
            throw new SsoPermissionException(deniedPermissions);
        }
    }

}
