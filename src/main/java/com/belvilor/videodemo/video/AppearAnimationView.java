/*
 * Wraps one view with a pair of loaded animations and switches it between VISIBLE and GONE,
 * playing the matching animation on each change. The two setters load the animations that appear
 * and disappear later play. Calls that would not change the visibility return without effect, so
 * repeated calls do not restart an animation.
 */
package com.belvilor.videodemo.video;

import android.content.Context;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

public class AppearAnimationView {
  private Animation appearAnimation;

  private Animation goneAnimation;

  private boolean isInAnimation = false;

  private View mView;

  private Animation.AnimationListener animListener = new Animation.AnimationListener() {
    @Override
    public void onAnimationStart(Animation animation) {
      isInAnimation = true;
    }

    @Override
    public void onAnimationEnd(Animation animation) {
      isInAnimation = false;
    }

    @Override
    public void onAnimationRepeat(Animation animation) {

    }
  };

  public AppearAnimationView(View view) {
    this.mView = view;
  }

  public void setAppearAnimation(Context activity, int animation) {
    appearAnimation = AnimationUtils.loadAnimation(activity, animation);
  }

  public void setGoneAnimation(Context activity, int animation) {
    goneAnimation = AnimationUtils.loadAnimation(activity, animation);
  }

  public void appear() {
    if (mView.getVisibility() != View.VISIBLE) {
      // Clearing first lets the new animation take over, e.g. when disappear interrupts an appear
      // that is still running.
      mView.clearAnimation();
      mView.startAnimation(appearAnimation);
      mView.setVisibility(View.VISIBLE);
    }
  }

  public void disappear() {
    // An INVISIBLE view counts as shown here, so it plays the gone animation and becomes GONE.
    if (mView.getVisibility() != View.GONE) {
      mView.clearAnimation();
      mView.startAnimation(goneAnimation);
      mView.setVisibility(View.GONE);
    }
  }

    public View getView() {
    return mView;
  }
}
