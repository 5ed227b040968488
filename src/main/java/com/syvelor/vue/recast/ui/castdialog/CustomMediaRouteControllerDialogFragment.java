package com.syvelor.vue.recast.ui.castdialog;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.MediaRouteControllerDialog;
import android.support.v7.app.MediaRouteControllerDialogFragment;

/**
 * Media route controller dialog fragment that shows a
 * {@link CustomMediaRouteControllerDialog} and keeps a reference to it.
 * It is the fragment that is created by {@link CustomMediaRouteDialogFactory}.
 */
public class CustomMediaRouteControllerDialogFragment extends MediaRouteControllerDialogFragment {
	
	/**
	 * Null until onCreateControllerDialog runs, and replaced on each later call.
	 */
	private CustomMediaRouteControllerDialog mControllerDialog;
	
    @Override
    public MediaRouteControllerDialog onCreateControllerDialog(Context context, Bundle savedInstanceState) {
		mControllerDialog = new CustomMediaRouteControllerDialog(context);
        return mControllerDialog;
    }
    
    /**
     * Returns null if the dialog has not been created yet.
     */
    public CustomMediaRouteControllerDialog getControllerDialog(){
    	return mControllerDialog;
    }
}
