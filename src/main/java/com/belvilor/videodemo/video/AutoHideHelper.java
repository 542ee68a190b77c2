/*
 * Shows a set of overlay views and hides them with their animations after five seconds without
 * activity. init wraps each non-null view in an AppearAnimationView and arms a delayed hide on the
 * main handler. show re-arms the timer, hide cancels it, and toggle picks between them using
 * isDisplay. While disabled, show and hide do nothing, and setEnable(false) first forces the views
 * visible. unInit cancels the pending hide and drops the views and activity.
 */
package com.belvilor.videodemo.video;

import android.app.Activity;
import android.os.Handler;
import android.view.View;

import com.belvilor.videodemo.ExtractorThread;
import com.belvilor.videodemo.R;

import java.util.ArrayList;
import java.util.List;

public class AutoHideHelper {

  /**
   * Milliseconds, passed to postDelayed.
   */
  private static final int HIDE_DELAY_TIME = 5000;

  private Activity mActivity;

  /**
   * Starts true, so the first toggle hides the views.
   */
  private boolean isDisplay = true;

  private boolean enable = true;

  private List<AppearAnimationView> views = new ArrayList<>(4);

  private Handler uiHandler = ExtractorThread.getInstance().getMainHandler();

  private Runnable runnable = new Runnable() {
    @Override
    public void run() {
      hide();
    }
  };

  public AutoHideHelper(Activity activity) {
    mActivity = activity;
  }

  public void init(View top, View bottom, View left, View right) {
    addAnimationView(top, R.anim.top_appear, R.anim.top_disappear);
    addAnimationView(bottom, R.anim.bottom_appear, R.anim.bottom_disappear);
    addAnimationView(left, R.anim.left_appear, R.anim.left_disappear);
    addAnimationView(right, R.anim.right_appear, R.anim.right_disappear);
    resetHideDelay();
  }

  private void addAnimationView(View view, int appearAnim, int goneAnim) {
    if (view != null) {
      AppearAnimationView aav = new AppearAnimationView(view);
      aav.setAppearAnimation(mActivity, appearAnim);
      aav.setGoneAnimation(mActivity, goneAnim);
      views.add(aav);
    }
  }

  public void unInit() {
    uiHandler.removeCallbacks(runnable);
    views.clear();
    mActivity = null;
  }

  public void toggle() {
    if (isDisplay) {
      hide();
    } else {
      show();
    }
  }

  public void hide() {
    // When disabled, neither the views nor isDisplay change.
    if (enable) {
      for (AppearAnimationView view : views) {
        view.disappear();
      }

      uiHandler.removeCallbacks(runnable);
      isDisplay = false;
    }
  }

  public void show() {
    if (enable) {
      for (AppearAnimationView view : views) {
        view.appear();
      }

      resetHideDelay();
      isDisplay = true;
    }
  }

  public void resetHideDelay() {
    // Removing before posting keeps at most one hide pending, so each call restarts the full
    // five-second countdown.
    uiHandler.removeCallbacks(runnable);
    uiHandler.postDelayed(runnable, HIDE_DELAY_TIME);
  }

  public void setEnable(boolean enable) {
    if (enable) {
      resetHideDelay();
    } else {
      if (!isDisplay) {
        show();
      }
      uiHandler.removeCallbacks(runnable);
    }
    // Assigned last so the show() call above still runs while enable is true; setting it first
    // would make show a no-op and leave the views hidden.
    this.enable = enable;
  }

  public boolean isEnable() {
    return enable;
  }
}
