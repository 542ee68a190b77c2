/*
 * Stand-in for the byl date-picker's WheelView (com.byl.datepicker.wheelview, not served by any
 * registry): a vertical wheel of numbers. It draws its visible items in rows, with the current item
 * in the middle row between two lines, and moves under a vertical drag, keeps moving after a fling
 * and then snaps to the nearest item. A cyclic wheel runs on from its last item to its first.
 * Scrolling listeners hear when a drag starts the wheel and when it has come to rest.
 */
package com.byl.datepicker.wheelview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Scroller;

import com.byl.datepicker.wheelview.adapter.NumericWheelAdapter_new;

import java.util.ArrayList;
import java.util.List;

public class WheelView extends View {

	/** Row height as a multiple of the largest item text size. */
	private static final float ROW_HEIGHT_FACTOR = 2f;
	private static final int SNAP_DURATION_MS = 200;
	private static final int LINE_COLOR = 0xFFDDDDDD;

	private NumericWheelAdapter_new adapter;
	private int visibleItems = 5;
	private boolean cyclic;
	private int currentItem;
	/** How far (px) the items are moved up from the rest position of the current item. */
	private float offset;
	private boolean scrolling;
	private boolean snapping;
	private int lastScrollerY;

	private final List<OnWheelScrollListener> scrollingListeners = new ArrayList<OnWheelScrollListener>();
	private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint linePaint = new Paint();
	private final Scroller scroller;
	private final GestureDetector gestureDetector;

	private final Runnable scrollStep = new Runnable() {
		@Override
		public void run() {
			boolean more = scroller.computeScrollOffset();
			int y = scroller.getCurrY();
			if (scrollBy(y - lastScrollerY)) {
				// a wheel that is not cyclic stopped at its first or last item
				scroller.forceFinished(true);
				more = false;
			}
			lastScrollerY = y;
			if (more && !scroller.isFinished()) {
				postOnAnimation(this);
			} else if (snapping) {
				snapping = false;
				offset = 0;
				invalidate();
				finishScrolling();
			} else {
				snap();
			}
		}
	};

	public WheelView(Context context, AttributeSet attrs) {
		super(context, attrs);
		textPaint.setTextAlign(Paint.Align.CENTER);
		linePaint.setColor(LINE_COLOR);
		linePaint.setStrokeWidth(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1,
				getResources().getDisplayMetrics()));
		scroller = new Scroller(context);
		gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onDown(MotionEvent e) {
				scroller.forceFinished(true);
				removeCallbacks(scrollStep);
				snapping = false;
				return true;
			}

			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
				startScrolling();
				scrollBy(distanceY);
				return true;
			}

			@Override
			public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
				startScrolling();
				lastScrollerY = 0;
				scroller.fling(0, 0, 0, (int) -velocityY, 0, 0, -Integer.MAX_VALUE / 2,
						Integer.MAX_VALUE / 2);
				postOnAnimation(scrollStep);
				return true;
			}
		});
	}

	public void setViewAdapter(NumericWheelAdapter_new adapter) {
		this.adapter = adapter;
		currentItem = toIndex(currentItem);
		requestLayout();
		invalidate();
	}

	public void setCyclic(boolean cyclic) {
		this.cyclic = cyclic;
		invalidate();
	}

	public void setVisibleItems(int count) {
		visibleItems = count;
		requestLayout();
		invalidate();
	}

	public void addScrollingListener(OnWheelScrollListener listener) {
		scrollingListeners.add(listener);
	}

	public void setCurrentItem(int index) {
		scroller.forceFinished(true);
		removeCallbacks(scrollStep);
		snapping = false;
		offset = 0;
		currentItem = toIndex(index);
		invalidate();
	}

	public int getCurrentItem() {
		return currentItem;
	}

	private int itemsCount() {
		return adapter == null ? 0 : adapter.getItemsCount();
	}

	/** index made valid: wrapped round on a cyclic wheel, kept within the items otherwise. */
	private int toIndex(int index) {
		int count = itemsCount();
		if (count <= 0) {
			return index;
		}
		if (cyclic) {
			return Math.floorMod(index, count);
		}
		return Math.max(0, Math.min(count - 1, index));
	}

	private int rowHeight() {
		return adapter == null ? 0 : (int) Math.ceil(adapter.getMaxTextSize() * ROW_HEIGHT_FACTOR);
	}

	/**
	 * Moves the items up by distance px (down when negative), passing the current item on to its
	 * neighbours as rows go past the middle. Returns true when a wheel that is not cyclic was held
	 * at its first or last item.
	 */
	private boolean scrollBy(float distance) {
		int row = rowHeight();
		int count = itemsCount();
		if (row == 0 || count == 0) {
			return true;
		}
		offset += distance;
		int steps = Math.round(offset / row);
		boolean held = false;
		if (cyclic) {
			offset -= steps * row;
			currentItem = Math.floorMod(currentItem + steps, count);
		} else {
			int target = Math.max(0, Math.min(count - 1, currentItem + steps));
			offset -= (target - currentItem) * row;
			currentItem = target;
			if ((currentItem == 0 && offset < 0) || (currentItem == count - 1 && offset > 0)) {
				offset = 0;
				held = true;
			}
		}
		invalidate();
		return held;
	}

	private void startScrolling() {
		if (!scrolling) {
			scrolling = true;
			for (OnWheelScrollListener l : new ArrayList<OnWheelScrollListener>(scrollingListeners)) {
				l.onScrollingStarted(this);
			}
		}
	}

	/** Moves the nearest item into the middle row, then reports the end of the scrolling. */
	private void snap() {
		int distance = -Math.round(offset);
		if (distance == 0) {
			offset = 0;
			invalidate();
			finishScrolling();
			return;
		}
		snapping = true;
		lastScrollerY = 0;
		scroller.startScroll(0, 0, 0, distance, SNAP_DURATION_MS);
		postOnAnimation(scrollStep);
	}

	private void finishScrolling() {
		if (scrolling) {
			scrolling = false;
			for (OnWheelScrollListener l : new ArrayList<OnWheelScrollListener>(scrollingListeners)) {
				l.onScrollingFinished(this);
			}
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (!isEnabled() || itemsCount() == 0) {
			return false;
		}
		if (event.getActionMasked() == MotionEvent.ACTION_DOWN && getParent() != null) {
			getParent().requestDisallowInterceptTouchEvent(true);
		}
		gestureDetector.onTouchEvent(event);
		int action = event.getActionMasked();
		if ((action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL)
				&& scroller.isFinished()) {
			snap();
		}
		return true;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = getPaddingLeft() + getPaddingRight();
		int count = itemsCount();
		if (count > 0) {
			textPaint.setTextSize(adapter.getMaxTextSize());
			float widest = 0;
			for (int i = 0; i < count; i++) {
				widest = Math.max(widest, textPaint.measureText(adapter.getValueText(i)));
			}
			width += (int) Math.ceil(widest + textPaint.measureText(adapter.getLabel()));
		}
		int height = rowHeight() * visibleItems + getPaddingTop() + getPaddingBottom();
		setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		int count = itemsCount();
		int row = rowHeight();
		if (count == 0 || row == 0) {
			return;
		}
		float centerX = getWidth() / 2f;
		float centerY = getHeight() / 2f;
		int half = visibleItems / 2 + 1;
		for (int i = -half; i <= half; i++) {
			int index = currentItem + i;
			if (cyclic) {
				index = Math.floorMod(index, count);
			} else if (index < 0 || index >= count) {
				continue;
			}
			textPaint.setTextSize(adapter.getTextSize(index));
			textPaint.setColor(adapter.getTextColor(index));
			Paint.FontMetrics fm = textPaint.getFontMetrics();
			float rowCenter = centerY + i * row - offset;
			canvas.drawText(adapter.getItemText(index), centerX, rowCenter - (fm.ascent + fm.descent) / 2,
					textPaint);
		}
		canvas.drawLine(0, centerY - row / 2f, getWidth(), centerY - row / 2f, linePaint);
		canvas.drawLine(0, centerY + row / 2f, getWidth(), centerY + row / 2f, linePaint);
	}
}
