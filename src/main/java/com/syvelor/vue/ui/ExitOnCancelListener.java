/*
 * Dialog cancel listener that exits the whole application through BaseActivity.exitApplication.
 */
package com.syvelor.vue.ui;

import android.content.DialogInterface;

class ExitOnCancelListener implements DialogInterface.OnCancelListener {

  final BaseActivity activity;

  ExitOnCancelListener(BaseActivity activity) {
    this.activity = activity;
  }

  @Override
  public void onCancel(DialogInterface dialog) {
    activity.exitApplication();
  }

}
