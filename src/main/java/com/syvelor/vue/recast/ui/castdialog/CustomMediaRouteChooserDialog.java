/*
 * Chooser dialog that only passes its context to MediaRouteChooserDialog; its fragment sets the
 * cancel behavior.
 */
package com.syvelor.vue.recast.ui.castdialog;

import android.content.Context;
import android.support.v7.app.MediaRouteChooserDialog;

public class CustomMediaRouteChooserDialog extends MediaRouteChooserDialog {
	
    public CustomMediaRouteChooserDialog(Context context) {
        super(context);
    }

}
