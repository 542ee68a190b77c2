/*
 * Touches go to a GestureDetector: drags call doScroll directly, and flings start the Scroller. On
 * each frame, computeScroll feeds the Scroller's movement into doScroll. doScroll is the only
 * place that turns the pixel offset into item changes, so listeners hear of every item passed, not
 * just the final one. scrollerMode tracks whether a fling or a settle is running. A finished fling
 * hands over to justify, and a finished settle zeroes the offset and ends the scroll. justify runs
 * on finger release unless a fling has taken over.
 */
package com.ralsarex.mobile72.js.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.widget.Scroller;

import java.util.ArrayList;
import java.util.List;

/**
 * 滚轮选择器：shows the items of a {@link WheelAdapter} in a vertical wheel with the current item
 * in the middle. Dragging or flinging turns the wheel; when it stops, it settles on the item
 * nearest to the middle. Every change of the current item is reported to the
 * {@link OnWheelChangedListener}s, the start and end of a scroll to the
 * {@link OnWheelScrollListener}s. A cyclic wheel goes round past its last item to the first.
 */
public class WheelView extends View {

	private static final int DEFAULT_VISIBLE_ITEMS = 5;
	private static final int TEXT_SIZE_SP = 18;
	private static final int SCROLL_DURATION_MS = 300;
	private static final int TEXT_COLOR = 0xFF333333;
	private static final int CENTER_LINE_COLOR = 0xFFCCCCCC;

	private WheelAdapter adapter;
	/**
	 * Index into the adapter's items, kept within 0..count-1 by setCurrentItem and doScroll.
	 */
	private int currentItem = 0;
	private int visibleItems = DEFAULT_VISIBLE_ITEMS;
	private boolean isCyclic = false;

	/** pixels the items are moved from their rest position; positive moves them down */
	private float scrollingOffset;
	/**
	 * Guards startScrolling and finishScrolling, so scroll listeners get exactly one started call
	 * and one finished call per scroll, however many drags, flings and settles it contains.
	 */
	private boolean isScrollingPerformed;
	/** what the scroller is doing: nothing, a fling, or settling on an item */
	private static final int SCROLLER_IDLE = 0;
	private static final int SCROLLER_FLING = 1;
	private static final int SCROLLER_JUSTIFY = 2;
	private int scrollerMode = SCROLLER_IDLE;
	/**
	 * The Scroller reports positions counted from 0 at the start of each fling or settle.
	 * computeScroll subtracts this previous value to get the per-frame movement, so it must be
	 * reset to 0 whenever a new fling or settle starts.
	 */
	private int lastScrollY;

	private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint linePaint = new Paint();
	private int itemHeight;

	private GestureDetector gestureDetector;
	private Scroller scroller;

	private final List<OnWheelChangedListener> changingListeners = new ArrayList<OnWheelChangedListener>();
	private final List<OnWheelScrollListener> scrollingListeners = new ArrayList<OnWheelScrollListener>();

	public WheelView(Context context) {
		super(context);
		init(context);
	}

	public WheelView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public WheelView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	private void init(Context context) {
		textPaint.setTextAlign(Paint.Align.CENTER);
		textPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, TEXT_SIZE_SP,
				getResources().getDisplayMetrics()));
		textPaint.setColor(TEXT_COLOR);
		linePaint.setColor(CENTER_LINE_COLOR);
		// The separator lines are one density-scaled pixel thick, and never thinner than one
		// physical pixel.
		linePaint.setStrokeWidth(Math.max(1f, getResources().getDisplayMetrics().density));
		// Each slot is 2.2 times the text size. For example, a text size of 36px gives (int) 79.2
		// = 79px, which also sets the measured height and the scroll step.
		itemHeight = (int) (textPaint.getTextSize() * 2.2f);

		gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onDown(MotionEvent e) {
				// A touch stops any running fling or settle, and IDLE makes computeScroll ignore
				// the scroller until a new one starts.
				scroller.forceFinished(true);
				scrollerMode = SCROLLER_IDLE;
				return true;
			}

			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
				startScrolling();
				// distanceY is the previous y minus the current y, so it is negated: moving the
				// finger down gives a positive offset, which moves the items down and lowers the
				// current item.
				doScroll(-distanceY);
				return true;
			}

			@Override
			public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
				lastScrollY = 0;
				// The bounds are effectively unlimited, because a non-cyclic wheel is stopped by
				// doScroll at its ends rather than by the Scroller.
				int maxY = Integer.MAX_VALUE / 2;
				scrollerMode = SCROLLER_FLING;
				scroller.fling(0, 0, 0, (int) velocityY, 0, 0, -maxY, maxY);
				startScrolling();
				postInvalidateOnAnimation();
				return true;
			}
		});
		// While a long press is in progress, GestureDetector drops move events, so a slow drag
		// after holding still would not reach onScroll.
		gestureDetector.setIsLongpressEnabled(false);
		scroller = new Scroller(context, new DecelerateInterpolator());
	}

	public WheelAdapter getAdapter() {
		return adapter;
	}

	public void setAdapter(WheelAdapter adapter) {
		this.adapter = adapter;
		// Any partial scroll is dropped. currentItem is kept as it was.
		scrollingOffset = 0;
		requestLayout();
		invalidate();
	}

	public void setVisibleItems(int count) {
		visibleItems = count;
		requestLayout();
		invalidate();
	}

	public void setCyclic(boolean isCyclic) {
		this.isCyclic = isCyclic;
		invalidate();
	}

	public int getCurrentItem() {
		return currentItem;
	}

	/** Makes index the current item; an index outside the items is ignored unless the wheel is cyclic. */
	public void setCurrentItem(int index) {
		int count = getItemsCount();
		if (count == 0) {
			return;
		}
		if (index < 0 || index >= count) {
			if (!isCyclic) {
				return;
			}
			// This wraps both directions. With count 5, index -1 gives ((-1 % 5) + 5) % 5 = 4, and
			// index 7 gives 2.
			index = ((index % count) + count) % count;
		}
		if (index != currentItem) {
			int old = currentItem;
			currentItem = index;
			// A jump to another item discards any half-way scroll, so the new item is drawn
			// exactly in the middle.
			scrollingOffset = 0;
			notifyChangingListeners(old, currentItem);
			invalidate();
		}
	}

	public void addChangingListener(OnWheelChangedListener listener) {
		changingListeners.add(listener);
	}

	public void addScrollingListener(OnWheelScrollListener listener) {
		scrollingListeners.add(listener);
	}

	private int getItemsCount() {
		return adapter == null ? 0 : adapter.getItemsCount();
	}

	private void notifyChangingListeners(int oldValue, int newValue) {
		for (OnWheelChangedListener listener : changingListeners) {
			listener.onChanged(this, oldValue, newValue);
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// The width allows for the adapter's longest text plus one character of margin on each
		// side, measured in widths of "0". For example, 10px per character and a maximum length of
		// 4 give 60px plus padding.
		int maxLength = adapter == null ? 0 : Math.max(adapter.getMaximumLength(), 0);
		float charWidth = textPaint.measureText("0");
		int desiredWidth = (int) (charWidth * (maxLength + 2)) + getPaddingLeft() + getPaddingRight();
		int desiredHeight = itemHeight * visibleItems + getPaddingTop() + getPaddingBottom();
		setMeasuredDimension(resolveSize(desiredWidth, widthMeasureSpec),
				resolveSize(desiredHeight, heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		int count = getItemsCount();
		float centerY = getHeight() / 2f;
		float centerX = getWidth() / 2f;
		if (count > 0) {
			Paint.FontMetrics fm = textPaint.getFontMetrics();
			// One item more than half is drawn on each side so items sliding in at the edges
			// during a scroll are already painted. With 5 visible items, i runs from -3 to 3,
			// covering 7 items.
			int half = visibleItems / 2 + 1;
			for (int i = -half; i <= half; i++) {
				int index = currentItem + i;
				if (isCyclic) {
					index = ((index % count) + count) % count;
				} else if (index < 0 || index >= count) {
					continue;
				}
				String text = adapter.getItem(index);
				if (text == null) {
					continue;
				}
				// A positive scrollingOffset shifts every item down by the same amount.
				float itemCenterY = centerY + i * itemHeight + scrollingOffset;
				// Items fade towards the edges of the wheel.
				float distance = Math.min(1f, Math.abs(itemCenterY - centerY) / (getHeight() / 2f));
				// Alpha falls linearly from 255 in the middle to 255 * 0.3 = 76 at the top and
				// bottom edges, and it is clamped there for items beyond them.
				textPaint.setAlpha((int) (255 * (1f - 0.7f * distance)));
				// Subtracting half of ascent plus descent (ascent is negative) moves the baseline
				// so the glyphs are centred vertically on itemCenterY.
				canvas.drawText(text, centerX, itemCenterY - (fm.ascent + fm.descent) / 2f, textPaint);
			}
			// The paint is shared across draws, so its alpha is restored after the per-item
			// fading.
			textPaint.setAlpha(255);
		}
		// The two lines frame the middle slot, which holds the current item when the offset is 0.
		float top = centerY - itemHeight / 2f;
		float bottom = centerY + itemHeight / 2f;
		canvas.drawLine(0, top, getWidth(), top, linePaint);
		canvas.drawLine(0, bottom, getWidth(), bottom, linePaint);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Touches are consumed even when the wheel cannot turn, so they do not pass to views
		// underneath.
		if (!isEnabled() || getItemsCount() == 0) {
			return true;
		}
		if (event.getActionMasked() == MotionEvent.ACTION_DOWN && getParent() != null) {
			// This keeps scrolling parents from taking over a vertical drag once it has started on
			// the wheel.
			getParent().requestDisallowInterceptTouchEvent(true);
		}
		gestureDetector.onTouchEvent(event);
		int action = event.getActionMasked();
		// This check runs after the detector has seen the event, so an UP that produced a fling
		// finds scrollerMode already set to FLING. In that case it leaves settling to
		// computeScroll when the fling ends.
		if ((action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL)
				&& scrollerMode != SCROLLER_FLING) {
			justify();
		}
		return true;
	}

	/**
	 * Moves the items by delta pixels; each whole item height passed changes the current item.
	 * A non-cyclic wheel stops at its first and last item.
	 */
	private void doScroll(float delta) {
		int count = getItemsCount();
		if (count == 0) {
			return;
		}
		scrollingOffset += delta;
		// The division truncates toward zero. For example, with itemHeight 40, currentItem 3 and
		// an offset of 95, steps is 2 and pos is 1. The current item becomes 1, and the offset
		// left over is 95 - 80 = 15.
		int steps = (int) (scrollingOffset / itemHeight);
		int pos = currentItem - steps;
		if (isCyclic) {
			pos = ((pos % count) + count) % count;
		} else {
			// Steps are cut to what reaches the end item. With currentItem 1 and an offset of 95,
			// pos -1 becomes 0 and steps becomes 1. This leaves 55, which the half-item limit
			// below reduces to 20.
			if (pos < 0) {
				steps = currentItem;
				pos = 0;
			} else if (pos >= count) {
				steps = currentItem - count + 1;
				pos = count - 1;
			}
		}
		float offset = scrollingOffset;
		if (pos != currentItem) {
			int old = currentItem;
			currentItem = pos;
			notifyChangingListeners(old, currentItem);
		}
		scrollingOffset = offset - steps * itemHeight;
		if (!isCyclic) {
			// At the ends the wheel can be pulled at most half an item further.
			boolean atEnd = false;
			if (currentItem == 0 && scrollingOffset > itemHeight / 2f) {
				scrollingOffset = itemHeight / 2f;
				atEnd = true;
			} else if (currentItem == count - 1 && scrollingOffset < -itemHeight / 2f) {
				scrollingOffset = -itemHeight / 2f;
				atEnd = true;
			}
			// Ending the fling makes the next computeScroll find the Scroller finished and hand
			// over to justify, so the wheel springs back from the end.
			if (atEnd && scrollerMode == SCROLLER_FLING) {
				scroller.forceFinished(true);
			}
		}
		invalidate();
	}

	/** Settles the wheel on the item nearest to the middle. */
	private void justify() {
		if (getItemsCount() == 0) {
			return;
		}
		lastScrollY = 0;
		// Truncated to whole pixels, because Scroller moves in int steps.
		int offset = (int) scrollingOffset;
		int target = 0;
		// Past half an item, the wheel settles on the neighbour. With itemHeight 40, an offset of
		// 25 gives target 40 and distance 15. An offset of 15 gives target 0 and distance -15.
		if (Math.abs(offset) > itemHeight / 2) {
			target = offset > 0 ? itemHeight : -itemHeight;
			int next = currentItem - (offset > 0 ? 1 : -1);
			// A non-cyclic wheel has no neighbour beyond its ends, so it springs back to the
			// current item instead.
			if (!isCyclic && (next < 0 || next >= getItemsCount())) {
				target = 0;
			}
		}
		int distance = target - offset;
		if (distance != 0) {
			scrollerMode = SCROLLER_JUSTIFY;
			// The settle is driven through computeScroll and doScroll like a fling. Reaching a
			// target of ±itemHeight makes doScroll switch to the neighbour and leave an offset of
			// 0.
			scroller.startScroll(0, 0, 0, distance, SCROLL_DURATION_MS);
			startScrolling();
			postInvalidateOnAnimation();
		} else {
			// The wheel is already in place, so the scroll ends at once without any animation.
			scrollingOffset = 0;
			finishScrolling();
			invalidate();
		}
	}

	@Override
	public void computeScroll() {
		if (scrollerMode == SCROLLER_IDLE) {
			return;
		}
		// computeScroll is called during drawing, and postInvalidateOnAnimation asks for the next
		// frame, so the loop continues until the Scroller finishes.
		if (scroller.computeScrollOffset()) {
			int currY = scroller.getCurrY();
			int delta = currY - lastScrollY;
			lastScrollY = currY;
			if (delta != 0) {
				doScroll(delta);
			}
			postInvalidateOnAnimation();
		} else if (scrollerMode == SCROLLER_FLING) {
			scrollerMode = SCROLLER_IDLE;
			justify();
		} else {
			// The settle has finished, so any sub-pixel offset left over is cleared and the scroll
			// listeners hear that it ended.
			scrollerMode = SCROLLER_IDLE;
			scrollingOffset = 0;
			finishScrolling();
			invalidate();
		}
	}

	private void startScrolling() {
		if (!isScrollingPerformed) {
			isScrollingPerformed = true;
			for (OnWheelScrollListener listener : scrollingListeners) {
				listener.onScrollingStarted(this);
			}
		}
	}

	private void finishScrolling() {
		if (isScrollingPerformed) {
			isScrollingPerformed = false;
			for (OnWheelScrollListener listener : scrollingListeners) {
				listener.onScrollingFinished(this);
			}
		}
	}
}
