/*
 * Controller dialog with no behavior of its own: the constructor and onCreate only call through to
 * MediaRouteControllerDialog, so it can stand in wherever that dialog is expected.
 */
package com.syvelor.vue.recast.ui.castdialog;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.MediaRouteControllerDialog;

public class CustomMediaRouteControllerDialog extends MediaRouteControllerDialog {
	 public CustomMediaRouteControllerDialog(Context context) {
	        super(context);
	    }
	    @Override
	    protected void onCreate(Bundle savedInstanceState) {
	        super.onCreate(savedInstanceState);
	    }
	   
}
