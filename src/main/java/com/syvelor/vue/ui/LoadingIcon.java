/*
 * Loading indicator that draws a horizontal row of five white boxes and fades them in and out in a
 * staggered wave. The boxes are built by a task posted after a layout change and are sized from
 * the view's width. start() does nothing until that task has run and the boxes exist. Detaching
 * cancels any pending build and stops the animation, while reset() only pauses it.
 */
package com.syvelor.vue.ui;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

public class LoadingIcon extends LinearLayout implements Controllable {
  private AnimatorSet mAnimation;
  private Runnable mLayoutTask;

  public LoadingIcon(Context context) {
    this(context, null);
  }

  public LoadingIcon(Context context, AttributeSet attrs) {
    this(context, attrs, 0);
  }

  public LoadingIcon(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
    init();
  }

  @Override
  protected void onDetachedFromWindow() {
    super.onDetachedFromWindow();
    if (mLayoutTask != null) {
      removeCallbacks(mLayoutTask);
      mLayoutTask = null;
    }

    stop();
  }

  private void init() {
    setOrientation(HORIZONTAL);
  }

  @Override
  protected void onLayout(boolean changed, int l, int t, int r, int b) {
    super.onLayout(changed, l, t, r, b);

    // The build is scheduled only on a real layout change with no build already pending, so
    // repeated layout passes don't queue duplicates. The old animation is stopped first because it
    // targets views that are about to be removed.
    if (mLayoutTask == null && changed) {
      stop();

      // Rebuild the five boxes once the new width is known.
      mLayoutTask = new Runnable() {
        @Override
        public void run() {
          removeAllViews();

          // The width is split into 7 units: five boxes plus four half-box gaps. For example, a
          // width of 700 gives boxes 100 wide with 50 margins, and 5*100 + 4*50 = 700.
          int boxWidth = Math.round(getWidth() / 7f);
          int margin = Math.round(boxWidth / 2);
          for (int i = 0; i < 5; i++) {
            View v = new View(getContext());
            LinearLayout.LayoutParams params = new LayoutParams(boxWidth, -1);
            params.leftMargin = (i > 0) ? margin : 0;
            v.setLayoutParams(params);
            // Boxes stay invisible until start() animates them.
            v.setAlpha(0);
            v.setBackgroundColor(Color.WHITE);
            addView(v);
          }

          // Clearing the task lets start() proceed and lets a later layout change schedule a new
          // build.
          mLayoutTask = null;
        }
      };
      postDelayed(mLayoutTask, 0);
    }
  }

  @Override
  public void start() {
    if (mLayoutTask != null || getChildCount() == 0) {
      return;
    }

    // A set that is running and not paused is left alone. A paused set is replaced by a fresh one
    // rather than resumed.
    if (mAnimation != null && mAnimation.isRunning() && !mAnimation.isPaused()) {
      return;
    }

    stop();
    mAnimation = new AnimatorSet();
    AnimatorSet.Builder builder = null;

    int duration = 1000;
    int offset = 100;
    int index = 0;

    ObjectAnimator animation;
    // Each box starts 100 ms after the one before it, so five boxes get delays of 0, 100, 200, 300
    // and 400. Each fades from alpha 0 to 0.5 over 1000 ms and reverses forever.
    for (long offsetTotal = 0; index < getChildCount(); offsetTotal += offset) {
      View v = getChildAt(index);
      v.setAlpha(0f);
      animation = ObjectAnimator.ofFloat(v, "alpha", new float[]{0.5f});
      animation.setDuration(duration);
      animation.setStartDelay(offsetTotal);
      animation.setRepeatCount(ValueAnimator.INFINITE);
      animation.setRepeatMode(ValueAnimator.REVERSE);
      // The first animator anchors the set through play() and the rest join it through with(), so
      // the boxes are offset only by their start delays.
      if (builder != null) {
        builder = builder.with(animation);
      } else {
        builder = mAnimation.play(animation);
      }
      index++;
    }

    mAnimation.start();
  }

  public void pause() {
    if (mAnimation != null) {
      mAnimation.pause();
    }
  }

  @Override
  public void reset() {
    // Boxes keep their current alpha, and the next start() rebuilds the animation because the set
    // is paused.
    pause();
  }

  public void stop() {
    if (mAnimation != null) {
      mAnimation.removeAllListeners();
      mAnimation.cancel();
      mAnimation = null;
    }
  }
}
