package com.draratro.snei.np.android.sso.client.internal.service;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.draratro.snei.np.android.sso.share.oauth.exception.SsoServiceException;

/**
 * A helper class to provide Service call. This is helper class to provide simple invoking mechanism.
 */
public class ServiceCallHelper {

    private final ServiceSession session;
    private final String packageName;

    /**
     * Constructor
     *
     * @param intent intent of target Service APK.
     */
    public ServiceCallHelper(final Context context, final Intent intent) {
        this.session = new ServiceSession(context, intent);
        this.packageName = context.getPackageName();
    }

    /**
     * Gets the session instance.
     * @return ServiceSession
     */
    public ServiceSession getSession() {
        return this.session;
    }

    /**
     * Invokes the service with the given options.
     * @return the response bundle.
     * @throws SsoServiceException
     */
    public Bundle invoke(final Bundle options) throws SsoServiceException {
        // Every request goes through the one ServiceSession owned by this helper, which binds on
        // first use.
        return this.session.invoke(this.buildRequest(7, options));
    }

    /**
     * Build request bundle parameter for calling Service.
     * @param type the request type.
     * @param options the bundle.
     * @return the bundle of request value.
     */
    private Bundle buildRequest(final int type, final Bundle options) {
        // The options are copied, so the caller's bundle never gains the added keys. Keys put
        // after the copy replace same-named keys from options.
        Bundle request = new Bundle(options);
        request.putInt("kxl", type);
        request.putString("androidPackageName", this.packageName);
        return request;
    }

    /**
     * Starts the service activity and waits for its result.
     */
    public Bundle startActivity(final Activity activity, final Intent intent) throws SsoServiceException {
        return  this.session.startServiceActivity(activity, intent);
    }

    /**
     * Requests the current account information from the service.
     */
    public Bundle fetchInfo() throws SsoServiceException {
        // An empty bundle, so only the request type and the package name are sent.
        return this.session.invoke(this.buildRequest(4, new Bundle()));
    }

    public Bundle updateAccount(final Bundle options) throws SsoServiceException {
        return this.session.invoke(this.buildRequest(5, options));
    }
}
