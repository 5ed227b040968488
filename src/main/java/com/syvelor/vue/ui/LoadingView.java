/*
 * Overlay that inflates loading_view, drives the Controllable icon inside it, and shows or hides
 * itself with an optional 300 ms alpha fade. mIsHidden is null until the first show or hide, so
 * either call acts the first time, and after that a repeat of the current state is ignored. The
 * icon is started 100 ms after the first layout, and detaching drops both the fade animator and
 * that pending start.
 */
package com.syvelor.vue.ui;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.FrameLayout;

import com.syvelor.vue.atv.R;

public class LoadingView extends FrameLayout {
  private Controllable mLoadingIcon;
  private ObjectAnimator mAnimator;
  private Runnable mStartTask;
  private Boolean mIsHidden;

  public LoadingView(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
    mIsHidden = null;
    init();
  }

  public LoadingView(Context context) {
    this(context, null);
  }

  public LoadingView(Context context, AttributeSet attrs) {
    this(context, attrs, 0);
  }

  private void init() {
    LayoutInflater inflater = LayoutInflater.from(getContext());
    inflater.inflate(R.layout.loading_view, this, true);
    mLoadingIcon = (Controllable)findViewById(R.id.loading_icon);
  }

  @Override
  protected void onLayout(boolean changed, int l, int t, int r, int b) {
    super.onLayout(changed, l, t, r, b);

    // mStartTask stays set after it runs, so later layouts don't reschedule it. Only detaching
    // clears it.
    if (mStartTask == null) {
      mStartTask = new Runnable() {
        @Override
        public void run() {
          mLoadingIcon.start();
        }
      };
      // LoadingIcon posts its box build during the child layout that super.onLayout has just run,
      // so after 100 ms that build has had its chance to run.
      postDelayed(mStartTask, 100);
    }
  }

  @Override
  protected void onDetachedFromWindow() {
    super.onDetachedFromWindow();

    if (mAnimator != null) {
      mAnimator.removeAllListeners();
      mAnimator.setTarget(null);
      mAnimator = null;
    }

    if (mStartTask != null) {
      removeCallbacks(mStartTask);
      mStartTask = null;
    }
  }

  public void hide(final HideListener l, boolean animate) {
    // Acts on the first call or while the view is shown.
    if (mIsHidden == null || !mIsHidden) {
      if (animate) {
        animate(l, false);
      } else {
        mIsHidden = true;
        mLoadingIcon.reset();
        setVisibility(GONE);
        // The listener is called here without a null check, so callers passing animate=false must
        // supply one.
        l.onHide();
      }
    }
  }

  public void show(boolean animate) {
    if (mIsHidden == null || mIsHidden) {
      if (animate) {
        animate(null, true);
      } else {
        bringToFront();
        mIsHidden = false;
        if (mAnimator != null) {
          mAnimator.removeAllListeners();
          // Its listeners are removed before the cancel, so a fade-out in progress cannot reach
          // its end callback and set GONE after this show.
          mAnimator.cancel();
        }
        setAlpha(1f);
        mLoadingIcon.start();
        setVisibility(VISIBLE);
      }
    }
  }

  private void animate(final HideListener l, boolean show) {
    if (mAnimator != null) {
      // Dropping the old listeners keeps a superseded fade-out from hiding the view when it
      // finishes.
      mAnimator.removeAllListeners();
    }

    bringToFront();

    // Only the end value is given, so the fade starts from the current alpha. For example, a show
    // during a half-done fade-out goes from 0.5 to 1.
    mAnimator = ObjectAnimator.ofFloat(this, "alpha", new float[]{show ? 1f : 0f});
    mAnimator.setDuration(300);
    if (!show) {
      // The state flips at once rather than at the end of the fade, so a show() during the
      // fade-out is accepted.
      mIsHidden = true;
      mAnimator.addListener(new AnimatorListenerAdapter() {
        @Override
        public void onAnimationEnd(Animator animation) {
          mLoadingIcon.reset();
          setVisibility(GONE);
          if (l != null) {
            l.onHide();
          }
        }
      });
    } else {
      mIsHidden = false;
      mLoadingIcon.start();
      setVisibility(VISIBLE);
    }

    mAnimator.start();
  }

  public interface HideListener {
    public void onHide();
  }
}
