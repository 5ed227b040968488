package com.syvelor.vue.recast.ui.castdialog;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.MediaRouteChooserDialog;
import android.support.v7.app.MediaRouteChooserDialogFragment;

/**
 * Media route chooser dialog fragment that shows a cancelable
 * {@link CustomMediaRouteChooserDialog}.
 * It is the fragment that is created by {@link CustomMediaRouteDialogFactory}.
 */

public class CustomMediaRouteChooserDialogFragment extends MediaRouteChooserDialogFragment {
	
    /**
     * Builds a new chooser dialog on each call and makes it dismissable by the back key or by a
     * touch outside it.
     */
    @Override
    public MediaRouteChooserDialog onCreateChooserDialog(Context context, Bundle savedInstanceState) {
        final MediaRouteChooserDialog dialog = new CustomMediaRouteChooserDialog(context);
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(true);
        return dialog;
    }

}
