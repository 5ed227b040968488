package com.draratro.sie.commerce;

import android.app.Activity;

import com.draratro.sie.commerce.base.CommerceBase;
import com.syvelor.vue.webview.bridge.CommerceBridge;
import com.syvelor.vue.webview.bridge.CommerceBridge.CreateAccountHandler.CreateAccountCallback.CreateAccountErrorCode;
import com.syvelor.vue.webview.bridge.JsBridge;

import java.util.ArrayList;

/**
 * Answers the page's upsell and billing-agreement requests for the store. No store catalogue is
 * built into this app, so no package is offered, and the user has no billing agreement (unpaid).
 */
public class CommerceLauncher extends CommerceBase implements CommerceBridge.UpsellProvider, CommerceBridge.AmazonPayHandler {
    public CommerceLauncher(Activity activity) {
        JsBridge.getInstance().commerce.setUpsellProvider(this);
        JsBridge.getInstance().commerce.setAmazonPayHandler(this);
    }

    @Override
    public CommerceBridge.UpsellInfo getUpsellInfo() {
        CommerceBridge.UpsellInfo info = new CommerceBridge.UpsellInfo();
        info.packages = new ArrayList<>();
        return info;
    }

    @Override
    public void getBillingAgreement(BillingAgreementRequest request, BillingAgreementCallback callback) {
        callback.error(CreateAccountErrorCode.NP.code("no_billing_agreement").message("no billing agreement"));
    }

    @Override
    public void destroy() {
        JsBridge.getInstance().commerce.setUpsellProvider(null);
        JsBridge.getInstance().commerce.setAmazonPayHandler(null);
    }
}
