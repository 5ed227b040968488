package com.draratro.sie.commerce;

import android.app.Activity;

import com.draratro.sie.commerce.base.CommerceBase;
import com.syvelor.vue.webview.bridge.CommerceBridge;
import com.syvelor.vue.webview.bridge.JsBridge;

import java.util.ArrayList;

/**
 * Answers the page's upsell request for the store. No store catalogue is built into this app, so
 * no package is offered.
 */
public class CommerceLauncher extends CommerceBase implements CommerceBridge.UpsellProvider {
    public CommerceLauncher(Activity activity) {
        JsBridge.getInstance().commerce.setUpsellProvider(this);
    }

    @Override
    public CommerceBridge.UpsellInfo getUpsellInfo() {
        CommerceBridge.UpsellInfo info = new CommerceBridge.UpsellInfo();
        info.packages = new ArrayList<>();
        return info;
    }

    @Override
    public void destroy() {
        JsBridge.getInstance().commerce.setUpsellProvider(null);
    }
}
