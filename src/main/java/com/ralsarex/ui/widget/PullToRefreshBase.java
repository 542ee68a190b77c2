/*
 * A touch first passes through onInterceptTouchEvent, which takes it away from the children once
 * checkStartDrag sees a pull starting. onTouchEvent then turns each move into a scroll of this
 * layout through pullEvent. On release, it either opens the loading layout and calls the listener,
 * or scrolls back to 0. Subclasses supply the refreshable view and report whether it is at its top
 * or bottom. mState and mCurrentMode are shared by both touch methods and setState, which uses
 * mCurrentMode to choose whether the header or the footer shows the matching text.
 */
package com.ralsarex.ui.widget;

import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * 下拉刷新/上拉加载的基类。
 * <p>
 * The layout is vertical: a header loading layout, the refreshable view and a footer loading
 * layout. Negative top and bottom padding hide both loading layouts; a pull scrolls this layout
 * so that the header (pull down at the top) or the footer (pull up at the bottom) comes into view.
 * Releasing past the loading layout's height starts a refresh and calls the listener; the view
 * stays open until {@link #onRefreshComplete()}.
 */
public abstract class PullToRefreshBase<T extends View> extends LinearLayout {

	/** 拖动距离与滚动距离之比 */
	private static final float FRICTION = 2.0f;
	/** 加载布局的高度(dp)，也是触发刷新所需的拖动距离 */
	private static final int LOADING_LAYOUT_HEIGHT_DP = 60;
	/**
	 * Duration of the animated scrolls that open the loading layout on release or close it again.
	 */
	private static final int SMOOTH_SCROLL_DURATION_MS = 200;

	/**
	 * mMode holds the pulls a caller allows. mCurrentMode reuses the two single-end values for the
	 * direction actually being pulled.
	 */
	public enum Mode {
		/** 不能拉动 */
		DISABLED,
		/** 只能在顶部下拉 */
		PULL_FROM_START,
		/** 只能在底部上拉 */
		PULL_FROM_END,
		/** 顶部下拉和底部上拉都可以 */
		BOTH;

		boolean permitsPullFromStart() {
			return this == PULL_FROM_START || this == BOTH;
		}

		boolean permitsPullFromEnd() {
			return this == PULL_FROM_END || this == BOTH;
		}
	}

	/**
	 * A drag moves between PULL_TO_REFRESH and RELEASE_TO_REFRESH. A release in RELEASE_TO_REFRESH
	 * goes to REFRESHING, while any other release, or onRefreshComplete, returns to RESET.
	 */
	private enum State {
		RESET, PULL_TO_REFRESH, RELEASE_TO_REFRESH, REFRESHING
	}

	/** 刷新回调 */
	public interface OnRefreshListener<V extends View> {
		void onRefresh(PullToRefreshBase<V> refreshView);
	}

	/** 区分下拉和上拉的刷新回调 */
	public interface OnRefreshListener2<V extends View> {
		void onPullDownToRefresh(PullToRefreshBase<V> refreshView);

		void onPullUpToRefresh(PullToRefreshBase<V> refreshView);
	}

	private T mRefreshableView;
	private LoadingLayout mHeaderLayout;
	private LoadingLayout mFooterLayout;
	private int mLoadingLayoutHeight;
	/**
	 * Minimum vertical move, in pixels, before a touch counts as a pull rather than a tap or a
	 * child's scroll.
	 */
	private int mTouchSlop;

	private Mode mMode = Mode.PULL_FROM_START;
	/** PULL_FROM_START or PULL_FROM_END while a pull or a refresh is in progress */
	private Mode mCurrentMode = Mode.PULL_FROM_START;
	private State mState = State.RESET;

	private boolean mIsBeingDragged = false;
	/**
	 * The y of the DOWN event. pullEvent measures the pull from here, not from the last move, so
	 * the scroll tracks the total finger travel including the slop.
	 */
	private float mInitialMotionY;
	private float mLastMotionX;
	private float mLastMotionY;

	private OnRefreshListener<T> mOnRefreshListener;
	private OnRefreshListener2<T> mOnRefreshListener2;
	/**
	 * The running open or close animation, if any. It is cancelled before a new one starts and
	 * whenever the finger takes over, so the two never fight over scrollY.
	 */
	private ValueAnimator mScrollAnimator;

	public PullToRefreshBase(Context context) {
		super(context);
		init(context, null);
	}

	public PullToRefreshBase(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context, attrs);
	}

	private void init(Context context, AttributeSet attrs) {
		setOrientation(LinearLayout.VERTICAL);
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		mLoadingLayoutHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
				LOADING_LAYOUT_HEIGHT_DP, getResources().getDisplayMetrics());

		mHeaderLayout = new LoadingLayout(context, true);
		mFooterLayout = new LoadingLayout(context, false);
		mRefreshableView = createRefreshableView(context, attrs);

		// super.addView is used because this class's addView redirects children into the
		// refreshable view.
		super.addView(mHeaderLayout, -1, new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, mLoadingLayoutHeight));
		// A height of 0 with weight 1 gives the refreshable view all the height left after the two
		// loading layouts.
		super.addView(mRefreshableView, -1, new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, 0, 1.0f));
		super.addView(mFooterLayout, -1, new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, mLoadingLayoutHeight));
		// With a height H and a loading layout height h, the content area is H + 2h and starts h
		// above the top. The header occupies -h..0 and the footer H..H+h, both out of view, and
		// the refreshable view exactly fills 0..H.
		setPadding(getPaddingLeft(), -mLoadingLayoutHeight, getPaddingRight(), -mLoadingLayoutHeight);
	}

	/**
	 * Children declared inside this view in XML go into the refreshable view.
	 */
	@Override
	public void addView(View child, int index, ViewGroup.LayoutParams params) {
		if (mRefreshableView instanceof ViewGroup) {
			((ViewGroup) mRefreshableView).addView(child, index, params);
		} else {
			throw new UnsupportedOperationException(
					"Refreshable View is not a ViewGroup so can't addView");
		}
	}

	/** 创建被刷新的视图 */
	protected abstract T createRefreshableView(Context context, AttributeSet attrs);

	/** 被刷新的视图是否已滚到顶部 */
	protected abstract boolean isReadyForPullStart();

	/** 被刷新的视图是否已滚到底部 */
	protected abstract boolean isReadyForPullEnd();

	public final T getRefreshableView() {
		return mRefreshableView;
	}

	/**
	 * A null mode is ignored, and the previous mode stays.
	 */
	public final void setMode(Mode mode) {
		if (mode != null) {
			mMode = mode;
		}
	}

	/**
	 * Setting one kind of listener clears the other, so at most one of them is ever called.
	 */
	public final void setOnRefreshListener(OnRefreshListener<T> listener) {
		mOnRefreshListener = listener;
		mOnRefreshListener2 = null;
	}

	public final void setOnRefreshListener(OnRefreshListener2<T> listener) {
		mOnRefreshListener2 = listener;
		mOnRefreshListener = null;
	}

	public final boolean isRefreshing() {
		return mState == State.REFRESHING;
	}

	/** 顶部的刷新布局是否露出(下拉中或下拉刷新中) */
	public boolean isHeaderShown() {
		// A negative scrollY moves the content down, exposing the header above it.
		return getScrollY() < 0;
	}

	/** 底部的加载布局是否露出(上拉中或上拉加载中) */
	public boolean isFooterShown() {
		return getScrollY() > 0;
	}

	/** 刷新结束，收起刷新布局 */
	public final void onRefreshComplete() {
		// Repeated calls do nothing once the state is RESET.
		if (mState != State.RESET) {
			setState(State.RESET);
			smoothScrollTo(0);
		}
	}

	@Override
	public final boolean onInterceptTouchEvent(MotionEvent event) {
		if (mMode == Mode.DISABLED) {
			return false;
		}
		final int action = event.getActionMasked();
		// UP and CANCEL end any drag and are never intercepted, so children still receive their
		// own release.
		if (action == MotionEvent.ACTION_CANCEL || action == MotionEvent.ACTION_UP) {
			mIsBeingDragged = false;
			return false;
		}
		// Once a pull has begun, every later event is taken without checking again.
		if (action != MotionEvent.ACTION_DOWN && mIsBeingDragged) {
			return true;
		}
		switch (action) {
		case MotionEvent.ACTION_DOWN:
			// The start point is only recorded when some pull is possible. Otherwise
			// checkStartDrag returns early, so stale values are never used.
			if (isReadyForPull()) {
				mLastMotionY = mInitialMotionY = event.getY();
				mLastMotionX = event.getX();
				mIsBeingDragged = false;
			}
			break;
		case MotionEvent.ACTION_MOVE:
			// While refreshing the content does not scroll, so the open loading layout stays put.
			if (isRefreshing()) {
				return true;
			}
			checkStartDrag(event);
			break;
		}
		return mIsBeingDragged;
	}

	/**
	 * Starts a pull once the finger has moved vertically past the touch slop towards the open end
	 * of the refreshable view: down at its top, up at its bottom.
	 */
	private void checkStartDrag(MotionEvent event) {
		if (!isReadyForPull()) {
			return;
		}
		final float y = event.getY();
		final float x = event.getX();
		// Before a drag starts, mLastMotionY is still the DOWN position, so diff is the total
		// travel so far.
		final float diff = y - mLastMotionY;
		final float absDiff = Math.abs(diff);
		// The move must be mostly vertical. With a slop of 16, moving 20 down and 5 sideways
		// starts a pull, but moving 20 down and 30 sideways does not.
		if (absDiff > mTouchSlop && absDiff > Math.abs(x - mLastMotionX)) {
			if (mMode.permitsPullFromStart() && diff >= 1f && isReadyForPullStart()) {
				// Only the last position moves. mInitialMotionY stays at the DOWN point, so the
				// first pullEvent already reflects the travel past the slop.
				mLastMotionY = y;
				mLastMotionX = x;
				mIsBeingDragged = true;
				mCurrentMode = Mode.PULL_FROM_START;
			} else if (mMode.permitsPullFromEnd() && diff <= -1f && isReadyForPullEnd()) {
				mLastMotionY = y;
				mLastMotionX = x;
				mIsBeingDragged = true;
				mCurrentMode = Mode.PULL_FROM_END;
			}
		}
	}

	@Override
	public final boolean onTouchEvent(MotionEvent event) {
		if (mMode == Mode.DISABLED) {
			return false;
		}
		// While refreshing, touches are consumed and ignored, so the open loading layout cannot be
		// dragged.
		if (isRefreshing()) {
			return true;
		}
		// A DOWN on a screen edge is left to others.
		if (event.getAction() == MotionEvent.ACTION_DOWN && event.getEdgeFlags() != 0) {
			return false;
		}
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			// Returning true claims the gesture, so the following moves and the release come here.
			if (isReadyForPull()) {
				mLastMotionY = mInitialMotionY = event.getY();
				mLastMotionX = event.getX();
				return true;
			}
			break;
		case MotionEvent.ACTION_MOVE:
			// No child took the touch, so the moves come here without passing the intercept.
			if (!mIsBeingDragged) {
				checkStartDrag(event);
			}
			if (mIsBeingDragged) {
				mLastMotionY = event.getY();
				mLastMotionX = event.getX();
				pullEvent();
				return true;
			}
			break;
		case MotionEvent.ACTION_CANCEL:
		case MotionEvent.ACTION_UP:
			if (mIsBeingDragged) {
				mIsBeingDragged = false;
				// The decision uses the state left by the last pullEvent, that is, whether the
				// whole loading layout was in view.
				if (mState == State.RELEASE_TO_REFRESH) {
					setState(State.REFRESHING);
					// The open position shows exactly one loading layout height, above the content
					// for the header or below it for the footer.
					smoothScrollTo(mCurrentMode == Mode.PULL_FROM_START
							? -mLoadingLayoutHeight : mLoadingLayoutHeight);
					callRefreshListener();
				} else {
					setState(State.RESET);
					smoothScrollTo(0);
				}
				return true;
			}
			break;
		}
		return false;
	}

	private boolean isReadyForPull() {
		return (mMode.permitsPullFromStart() && isReadyForPullStart())
				|| (mMode.permitsPullFromEnd() && isReadyForPullEnd());
	}

	/**
	 * Scrolls by the dragged distance divided by FRICTION, at most twice the loading layout
	 * height, and switches the loading text once the whole loading layout is in view.
	 */
	private void pullEvent() {
		final int maxPull = mLoadingLayoutHeight * 2;
		int newScroll;
		if (mCurrentMode == Mode.PULL_FROM_START) {
			// A downward finger makes initial minus last negative, and movement the other way is
			// cut to 0. With h = 120, a pull of 300px gives -150, which is at least h and so means
			// RELEASE_TO_REFRESH. A pull of 600px gives -300, which is held at -240.
			newScroll = Math.round(Math.min(mInitialMotionY - mLastMotionY, 0) / FRICTION);
			newScroll = Math.max(newScroll, -maxPull);
		} else {
			newScroll = Math.round(Math.max(mInitialMotionY - mLastMotionY, 0) / FRICTION);
			newScroll = Math.min(newScroll, maxPull);
		}
		// The finger overrides any animation still running, for example one closing the layout
		// after an earlier release.
		stopScrollAnimation();
		scrollTo(0, newScroll);
		// At 0 the state is left as it was, so pulling back to the start does not reset the text
		// until the release.
		if (newScroll != 0) {
			if (Math.abs(newScroll) >= mLoadingLayoutHeight) {
				setState(State.RELEASE_TO_REFRESH);
			} else {
				setState(State.PULL_TO_REFRESH);
			}
		}
	}

	private void callRefreshListener() {
		if (mOnRefreshListener != null) {
			mOnRefreshListener.onRefresh(this);
		} else if (mOnRefreshListener2 != null) {
			if (mCurrentMode == Mode.PULL_FROM_START) {
				mOnRefreshListener2.onPullDownToRefresh(this);
			} else {
				mOnRefreshListener2.onPullUpToRefresh(this);
			}
		}
	}

	/**
	 * The target layout is chosen by mCurrentMode, so it must be set for the current pull before
	 * the state changes. RESET clears both layouts whichever end was used.
	 */
	private void setState(State state) {
		mState = state;
		LoadingLayout layout = mCurrentMode == Mode.PULL_FROM_START ? mHeaderLayout : mFooterLayout;
		switch (state) {
		case RESET:
			mHeaderLayout.reset();
			mFooterLayout.reset();
			break;
		case PULL_TO_REFRESH:
			layout.pullToRefresh();
			break;
		case RELEASE_TO_REFRESH:
			layout.releaseToRefresh();
			break;
		case REFRESHING:
			layout.refreshing();
			break;
		}
	}

	private void stopScrollAnimation() {
		if (mScrollAnimator != null) {
			mScrollAnimator.cancel();
			mScrollAnimator = null;
		}
	}

	private void smoothScrollTo(int scrollY) {
		stopScrollAnimation();
		final int oldScrollY = getScrollY();
		// Nothing is animated when already in place. Any earlier animation has still been
		// cancelled above.
		if (oldScrollY == scrollY) {
			return;
		}
		// The animation starts from the current scrollY, so a close that interrupts an open, or an
		// open that interrupts a close, continues smoothly from where the layout is.
		mScrollAnimator = ValueAnimator.ofInt(oldScrollY, scrollY);
		mScrollAnimator.setDuration(SMOOTH_SCROLL_DURATION_MS);
		mScrollAnimator.setInterpolator(new DecelerateInterpolator());
		mScrollAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				scrollTo(0, (Integer) animation.getAnimatedValue());
			}
		});
		mScrollAnimator.start();
	}

	/**
	 * 刷新布局：一个转圈的进度条和一行提示文字
	 */
	private static class LoadingLayout extends FrameLayout {

		/**
		 * Decides whether the pull-down or the pull-up texts are shown.
		 */
		private final boolean mIsHeader;
		private final ProgressBar mProgressBar;
		private final TextView mText;

		LoadingLayout(Context context, boolean isHeader) {
			super(context);
			mIsHeader = isHeader;
			LinearLayout inner = new LinearLayout(context);
			inner.setOrientation(LinearLayout.HORIZONTAL);
			inner.setGravity(Gravity.CENTER_VERTICAL);
			int size = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20,
					getResources().getDisplayMetrics());
			mProgressBar = new ProgressBar(context, null, android.R.attr.progressBarStyleSmall);
			mProgressBar.setIndeterminate(true);
			LinearLayout.LayoutParams pbParams = new LinearLayout.LayoutParams(size, size);
			// The gap between the spinner and the text is half the spinner's 20dp size.
			pbParams.rightMargin = size / 2;
			inner.addView(mProgressBar, pbParams);
			mText = new TextView(context);
			mText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
			mText.setTextColor(0xFF666666);
			inner.addView(mText, new LinearLayout.LayoutParams(
					ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			addView(inner, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
					ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
			// A new layout starts with the idle text and no spinner, the same as after a refresh
			// ends.
			reset();
		}

		void reset() {
			mProgressBar.setVisibility(View.GONE);
			mText.setText(mIsHeader ? "下拉刷新" : "上拉加载更多");
		}

		void pullToRefresh() {
			mProgressBar.setVisibility(View.GONE);
			mText.setText(mIsHeader ? "下拉刷新" : "上拉加载更多");
		}

		void releaseToRefresh() {
			mProgressBar.setVisibility(View.GONE);
			mText.setText(mIsHeader ? "松开刷新" : "松开加载更多");
		}

		void refreshing() {
			mProgressBar.setVisibility(View.VISIBLE);
			mText.setText(mIsHeader ? "正在刷新..." : "正在加载...");
		}
	}
}
