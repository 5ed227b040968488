package com.syvelor.vue.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.syvelor.vue.screenState.ScreenService;

/**
 * The launcher's base: it runs doCreate, starts the screen on/off service, then hands the
 * launching intent (action, data and extras) on to MainActivity and finishes.
 */
public abstract class BaseActivity2 extends Activity {

  protected abstract void doCreate();

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    doCreate();
    startService(new Intent(this, ScreenService.class));
    startActivity(new Intent(getIntent()).setClass(this, MainActivity.class));
    finish();
  }
}
