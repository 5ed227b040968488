/*
 * Like the framework, builds one CastContext from the manifest's options provider and listens on
 * the MediaRouter, but sessions here are only simulated by SessionManager.
 */
package com.google.android.gms.cast.framework;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.support.v7.media.MediaRouter;

/**
 * Stand-in for the Cast framework's CastContext (Google Play services, not served): one per
 * application, with the options from the manifest's options provider.
 */
public class CastContext {
    public static final String OPTIONS_PROVIDER_CLASS_NAME = "com.google.android.gms.cast.framework.OPTIONS_PROVIDER_CLASS_NAME";
    public static final int NO_DEVICES_AVAILABLE = 1;
    public static final int NOT_CONNECTED = 2;
    public static final int CONNECTING = 3;
    public static final int CONNECTED = 4;

    private static CastContext instance;

    private final Context context;
    /**
     * The framework hands its options out through getCastOptions(); here they are a public field.
     */
    public final CastOptions options;
    private final SessionManager sessionManager;

    private CastContext(Context context) {
        this.context = context;
        try {
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            String provider = info.metaData == null ? null : info.metaData.getString(OPTIONS_PROVIDER_CLASS_NAME);
            if (provider == null) {
                throw new IllegalStateException("no " + OPTIONS_PROVIDER_CLASS_NAME + " in the manifest");
            }
            options = ((OptionsProvider) Class.forName(provider).getDeclaredConstructor().newInstance()).getCastOptions(context);
        } catch (ReflectiveOperationException | PackageManager.NameNotFoundException e) {
            throw new IllegalStateException(e);
        }
        MediaRouter router = MediaRouter.getInstance(context);
        sessionManager = new SessionManager(options, router);
        router.addCallback(sessionManager);
    }

    public static synchronized CastContext getSharedInstance(Context context) {
        Context app = context.getApplicationContext();
        if (instance == null || instance.context != app) {
            instance = new CastContext(app);
        }
        return instance;
    }

    public SessionManager getSessionManager() {
        return sessionManager;
    }

    public int getCastState() {
        Session session = sessionManager.getCurrentSession();
        if (session != null) {
            return session.isConnected() ? CONNECTED : CONNECTING;
        }
        return MediaRouter.getInstance(context).getRoutes().size() > 1 ? NOT_CONNECTED : NO_DEVICES_AVAILABLE;
    }
}
