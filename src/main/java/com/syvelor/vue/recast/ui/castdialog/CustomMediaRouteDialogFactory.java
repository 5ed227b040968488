package com.syvelor.vue.recast.ui.castdialog;

import android.support.v7.app.MediaRouteChooserDialogFragment;
import android.support.v7.app.MediaRouteDialogFactory;

/**
 * Factory class for creating the custom media route chooser and controller dialog fragments.
 */


public class CustomMediaRouteDialogFactory extends MediaRouteDialogFactory {
    /**
     * One shared instance for the whole process, returned by getDefault.
     */
    private static final CustomMediaRouteDialogFactory sDefault =
            new CustomMediaRouteDialogFactory();

    /**
     * Gets the shared instance of this dialog factory.
     *
     * @return custom dialog factory
     */
    public static CustomMediaRouteDialogFactory getDefault() {
        return sDefault;
    }

    @Override
    public CustomMediaRouteControllerDialogFragment onCreateControllerDialogFragment() {
        // Returns a new fragment on each call, so no dialog state is shared between showings.
        return new CustomMediaRouteControllerDialogFragment();
    }

    @Override
    public MediaRouteChooserDialogFragment onCreateChooserDialogFragment() {
        return new CustomMediaRouteChooserDialogFragment();
    }
}
