/*
 * Activity that overrides BaseActivity2's doCreate hook with an empty body.
 */
package com.syvelor.vue.ui;

public class LaunchActivity extends BaseActivity2 {
  @Override
  protected void doCreate() {
  }
}
