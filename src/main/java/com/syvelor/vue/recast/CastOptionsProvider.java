/*
 * Supplies the CastOptions the Cast framework asks for when it builds its context. The receiver
 * application ID is resolved from the app context and build type, and media notification taps and
 * the expanded controller both open the main activity by class name.
 */
package com.syvelor.vue.recast;

import android.content.Context;
import android.content.res.Resources;

import com.google.android.gms.cast.framework.CastOptions;
import com.google.android.gms.cast.framework.OptionsProvider;
import com.google.android.gms.cast.framework.SessionProvider;
import com.google.android.gms.cast.framework.media.CastMediaOptions;
import com.google.android.gms.cast.framework.media.NotificationOptions;
import com.syvelor.vue.res.AppResources;
import com.syvelor.vue.core.util.BuildInfo;
import com.syvelor.vue.recast.util.ApplicationID;

import java.util.ArrayList;
import java.util.List;

public class CastOptionsProvider implements OptionsProvider {

    private static final boolean USE_NATIVE_EXP_CONTROLLER = false;

    /**
     * Simple options provider needed by the CastContext.
     */
    @Override
    public CastOptions getCastOptions(Context appContext) {
        // ApplicationID.get chooses the receiver app ID from the context and the build type.
        String receiverAppId = ApplicationID.get(appContext, BuildInfo.BUILD_TYPE);

        Resources resources = appContext.getResources();
        String[] namespaces = resources.getStringArray(AppResources.array.namespaces);
        List<String> namespaceList = new ArrayList<String>();
        for (String namespace : namespaces) {
            namespaceList.add(namespace);
        }
        new NotificationOptions.Builder().build();
        NotificationOptions notificationOptions =
                new NotificationOptions.Builder()
                        .setTargetActivityClassName("com.syvelor.vue.ui.MainActivity")
                        .setForward30DrawableResId(AppResources.drawable.cast_ic_expanded_controller_mute)
                        .build();
        CastMediaOptions mediaOptions =
                new CastMediaOptions.Builder()
                        .setNotificationOptions(notificationOptions)
                        .setExpandedControllerActivityClassName("com.syvelor.vue.ui.MainActivity")
                        .build();

        return new CastOptions.Builder()
                .setReceiverApplicationId(receiverAppId)
                .setCastMediaOptions(mediaOptions)
                .build();
    }


    @Override
    public List<SessionProvider> getAdditionalSessionProviders(Context context) {
        // Returns null instead of a list, so no session types beyond the framework's own are
        // offered.
        return null;
    }
}
