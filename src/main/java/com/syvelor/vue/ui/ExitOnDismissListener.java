/*
 * Dialog dismiss listener that exits the whole application through BaseActivity.exitApplication.
 */
package com.syvelor.vue.ui;

import android.content.DialogInterface;

class ExitOnDismissListener implements DialogInterface.OnDismissListener {

  final BaseActivity activity;

  ExitOnDismissListener(BaseActivity activity) {
    this.activity = activity;
  }

  @Override
  public void onDismiss(DialogInterface dialog) {
    activity.exitApplication();
  }

}
