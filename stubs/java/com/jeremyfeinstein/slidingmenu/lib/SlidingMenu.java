/*
 * Stand-in for the SlidingMenu library's SlidingMenu (com.jeremyfeinstein.slidingmenu.lib, not
 * served by any registry; this app used a fork that adds setAboveCanvasTransformer and
 * setBackgroundImage). A left-side sliding menu: the behind view (the menu) lies under the above
 * view (the content). Opening slides the above view to the right, leaving the behind offset of it
 * in sight, and shows the behind view; closing slides it back and hides the behind view.
 * - showMenu / showContent open and close it, animated or at once; a drag opens or closes it by
 *   hand (touch mode FULLSCREEN: anywhere; MARGIN: from the left edge; NONE: no drag), unless
 *   sliding is disabled or the drag starts on an ignored view. While it is open, a tap on the
 *   content closes it.
 * - The behind view follows with a parallax (behind scroll scale), and can be faded (fade degree).
 * - The canvas transformers draw the behind and above views transformed by how far it is open.
 * - setBackgroundImage sets the drawable shown under both views.
 */
package com.jeremyfeinstein.slidingmenu.lib;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

public class SlidingMenu extends FrameLayout {

	/** A drag from the left edge of the content (when closed) opens the menu. */
	public static final int TOUCHMODE_MARGIN = 0;
	/** A drag anywhere on the content opens the menu. */
	public static final int TOUCHMODE_FULLSCREEN = 1;
	/** The menu does not follow drags. */
	public static final int TOUCHMODE_NONE = 2;

	private static final int MARGIN_DP = 48;
	private static final int ANIMATION_MS = 250;

	/** Transforms the canvas a view is drawn on, by how far the menu is open (0 to 1). */
	public interface CanvasTransformer {
		void transformCanvas(Canvas canvas, float percentOpen);
	}

	private final Layer behind;
	private final Layer above;
	private final List<View> ignoredViews = new ArrayList<View>();
	private final int touchSlop;
	private final int margin;

	private float percentOpen;
	private boolean menuShowing;
	private int behindOffset;
	private float behindScrollScale = 0.33f;
	private boolean fadeEnabled = true;
	private float fadeDegree = 0.33f;
	private boolean slidingEnabled = true;
	private int touchModeAbove = TOUCHMODE_MARGIN;
	private ValueAnimator animator;

	// drag state
	private boolean tracking;
	private boolean dragging;
	private float downX;
	private float downY;
	private float downPercent;

	/** A layer (behind or above) drawn through its canvas transformer. */
	private class Layer extends FrameLayout {
		CanvasTransformer transformer;
		final boolean isBehind;

		Layer(Context context, boolean isBehind) {
			super(context);
			this.isBehind = isBehind;
		}

		@Override
		protected void dispatchDraw(Canvas canvas) {
			int save = canvas.save();
			if (transformer != null) {
				transformer.transformCanvas(canvas, percentOpen);
			}
			super.dispatchDraw(canvas);
			canvas.restoreToCount(save);
			if (isBehind && fadeEnabled) {
				canvas.drawColor((int) (fadeDegree * (1 - percentOpen) * 255) << 24);
			}
		}
	}

	public SlidingMenu(Context context) {
		super(context);
		behind = new Layer(context, true);
		above = new Layer(context, false);
		addView(behind, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		addView(above, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		behind.setVisibility(View.INVISIBLE);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		margin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, MARGIN_DP,
				getResources().getDisplayMetrics());
	}

	/** Puts view in as the content, replacing the earlier one. */
	public void setContent(View view, ViewGroup.LayoutParams params) {
		above.removeAllViews();
		above.addView(view, params);
	}

	/** Puts view in as the menu, replacing the earlier one. */
	public void setMenu(View view) {
		behind.removeAllViews();
		behind.addView(view, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	public void setSlidingEnabled(boolean enabled) {
		slidingEnabled = enabled;
	}

	public void setTouchModeAbove(int touchMode) {
		touchModeAbove = touchMode;
	}

	/** How much of the content stays in sight when the menu is open, from a dimension resource. */
	public void setBehindOffsetRes(int resId) {
		behindOffset = getResources().getDimensionPixelSize(resId);
		requestLayout();
	}

	public void setFadeEnabled(boolean enabled) {
		fadeEnabled = enabled;
		behind.invalidate();
	}

	/** How far the menu's shade darkens it when closed (0 none, 1 black). */
	public void setFadeDegree(float degree) {
		fadeDegree = degree;
		behind.invalidate();
	}

	/** How far the menu moves per distance the content moves (0 it stays, 1 it moves along). */
	public void setBehindScrollScale(float scale) {
		behindScrollScale = scale;
		applyPosition();
	}

	public void setBehindCanvasTransformer(CanvasTransformer transformer) {
		behind.transformer = transformer;
		behind.invalidate();
	}

	public void setAboveCanvasTransformer(CanvasTransformer transformer) {
		above.transformer = transformer;
		above.invalidate();
	}

	/** The drawable shown under the menu and the content. */
	public void setBackgroundImage(int resId) {
		setBackgroundResource(resId);
	}

	/** Drags that start on view are left to it. */
	public void addIgnoredView(View view) {
		if (!ignoredViews.contains(view)) {
			ignoredViews.add(view);
		}
	}

	public boolean isMenuShowing() {
		return menuShowing;
	}

	public void showMenu(boolean animate) {
		menuShowing = true;
		moveTo(1f, animate);
	}

	public void showContent(boolean animate) {
		menuShowing = false;
		moveTo(0f, animate);
	}

	private int menuWidth() {
		return Math.max(0, getWidth() - behindOffset);
	}

	private void moveTo(float target, boolean animate) {
		if (animator != null) {
			animator.cancel();
			animator = null;
		}
		if (!animate || getWidth() == 0) {
			setPercentOpen(target);
			return;
		}
		animator = ValueAnimator.ofFloat(percentOpen, target);
		animator.setDuration(ANIMATION_MS);
		animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				setPercentOpen((Float) animation.getAnimatedValue());
			}
		});
		animator.start();
	}

	private void setPercentOpen(float percent) {
		percentOpen = Math.max(0f, Math.min(1f, percent));
		applyPosition();
	}

	private void applyPosition() {
		int width = menuWidth();
		above.setTranslationX(width * percentOpen);
		behind.setTranslationX(-width * behindScrollScale * (1 - percentOpen));
		behind.setVisibility(percentOpen > 0 ? View.VISIBLE : View.INVISIBLE);
		behind.invalidate();
		above.invalidate();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// the menu is as wide as the part of the screen the content leaves when it is open
		int width = MeasureSpec.getSize(widthMeasureSpec);
		behind.getLayoutParams().width = Math.max(0, width - behindOffset);
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		applyPosition();
	}

	private boolean onIgnoredView(MotionEvent ev) {
		Rect rect = new Rect();
		for (View v : ignoredViews) {
			if (v.isShown() && v.getGlobalVisibleRect(rect)
					&& rect.contains((int) ev.getRawX(), (int) ev.getRawY())) {
				return true;
			}
		}
		return false;
	}

	/** Whether a touch going down at x (in this view) may move the menu. */
	private boolean mayDrag(MotionEvent ev) {
		if (!slidingEnabled || touchModeAbove == TOUCHMODE_NONE || onIgnoredView(ev)) {
			return false;
		}
		if (menuShowing) {
			// when open, only the content's part of the screen takes drags
			return ev.getX() >= menuWidth() * percentOpen;
		}
		return touchModeAbove == TOUCHMODE_FULLSCREEN || ev.getX() <= margin;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			dragging = false;
			tracking = mayDrag(ev);
			downX = ev.getX();
			downY = ev.getY();
			downPercent = percentOpen;
			// while the menu is open, the content gets no touches: a tap or drag there is ours
			return tracking && menuShowing;
		case MotionEvent.ACTION_MOVE:
			if (tracking && startsDrag(ev)) {
				return true;
			}
			return false;
		default:
			return false;
		}
	}

	private boolean startsDrag(MotionEvent ev) {
		float dx = ev.getX() - downX;
		float dy = ev.getY() - downY;
		// a closed menu is dragged open to the right, an open one closed to the left
		boolean towardsChange = menuShowing ? dx < 0 : dx > 0;
		if (!dragging && towardsChange && Math.abs(dx) > touchSlop && Math.abs(dx) > Math.abs(dy)) {
			dragging = true;
			downX = ev.getX();
			if (getParent() != null) {
				getParent().requestDisallowInterceptTouchEvent(true);
			}
		}
		return dragging;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (!tracking) {
			return false;
		}
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			return true;
		case MotionEvent.ACTION_MOVE:
			if (startsDrag(ev) && menuWidth() > 0) {
				if (animator != null) {
					animator.cancel();
					animator = null;
				}
				setPercentOpen(downPercent + (ev.getX() - downX) / menuWidth());
			}
			return true;
		case MotionEvent.ACTION_UP:
			tracking = false;
			if (dragging) {
				dragging = false;
				if (percentOpen > 0.5f) {
					showMenu(true);
				} else {
					showContent(true);
				}
			} else if (menuShowing) {
				showContent(true);
			}
			return true;
		case MotionEvent.ACTION_CANCEL:
			tracking = false;
			dragging = false;
			moveTo(menuShowing ? 1f : 0f, true);
			return true;
		default:
			return true;
		}
	}
}
