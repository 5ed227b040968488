/*
 * Hands the DependentActivities base a fixed list that holds only WebViewActivity, together with
 * the given resolver.
 */
package com.draratro.snei.np.android.sso.client.internal.webview;

import android.app.Activity;

import com.draratro.snei.np.android.sso.client.WebViewActivity;
import com.draratro.snei.np.android.sso.client.internal.delegate.DependentActivities;
import com.draratro.snei.np.android.sso.client.internal.util.ActivityResolver;

import java.util.ArrayList;
import java.util.List;

final class WebViewActivityList extends DependentActivities {

    /**
     * Filled once by the static block below and passed to the base constructor of every instance.
     */
    private static final List<Class<? extends Activity>> activityClasses = new ArrayList<Class<? extends Activity>>();
    static {
        activityClasses.add(WebViewActivity.class);
    }

    public WebViewActivityList(ActivityResolver util) {
        super(util, activityClasses);
    }

}
