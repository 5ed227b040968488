/*
 * Main activity that only adds a log tag to HostActivityFragment.
 */
package com.syvelor.vue.ui;

public class MainActivity extends HostActivityFragment {
  private static final String TAG = MainActivity.class.getSimpleName();
}
