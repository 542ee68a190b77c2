/*
 * onTouchEvent maps the finger's y position to a slot index, stores it in mChoose, reports changes
 * and requests a redraw. onDraw paints all 27 slots from the same layout math and colours the slot
 * at mChoose. Both divide the height inside the padding into equal slots, so the touched slot and
 * the drawn letter always agree.
 */
package com.ralsarex.mobile72.js.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

/**
 * 字母索引条：the letters A-Z and # from top to bottom. Touching or sliding over a letter reports
 * it once through {@link OnLetterClickListener}; the touched letter is highlighted while the
 * finger is down.
 */
public class QuickAlphabeticBar extends View {

	public interface OnLetterClickListener {
		void onItemClick(String s);
	}

	/**
	 * 27 entries; a letter's array index is its slot from the top.
	 */
	private static final String[] LETTERS = { "A", "B", "C", "D", "E", "F", "G", "H", "I", "J",
			"K", "L", "M", "N", "O", "P", "Q", "R", "S", "T", "U", "V", "W", "X", "Y", "Z", "#" };

	private static final int TEXT_COLOR = 0xFF666666;
	private static final int SELECTED_TEXT_COLOR = 0xFF2A9FE8;
	private static final int PRESSED_BACKGROUND = 0x33000000;

	private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private OnLetterClickListener mListener;
	/** index of the letter under the finger, -1 when not touched */
	private int mChoose = -1;

	public QuickAlphabeticBar(Context context) {
		super(context);
		init();
	}

	public QuickAlphabeticBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public QuickAlphabeticBar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	private void init() {
		mPaint.setTextAlign(Paint.Align.CENTER);
		mPaint.setTypeface(Typeface.DEFAULT_BOLD);
	}

	public void setOnItemClickListener(OnLetterClickListener listener) {
		mListener = listener;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (mChoose != -1) {
			// The pressed shade fills the whole view, padding included.
			canvas.drawColor(PRESSED_BACKGROUND);
		}
		int width = getWidth();
		// Slots use only the height inside the padding; horizontally, letters are centred on the
		// full width.
		int height = getHeight() - getPaddingTop() - getPaddingBottom();
		if (height <= 0) {
			return;
		}
		// For example, 540 px of content height gives 540 / 27 = 20 px per slot.
		float itemHeight = height / (float) LETTERS.length;
		float maxTextSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 12,
				getResources().getDisplayMetrics());
		// Text is at most 12 sp and shrinks to 80% of a slot on short bars.
		mPaint.setTextSize(Math.min(maxTextSize, itemHeight * 0.8f));
		Paint.FontMetrics fm = mPaint.getFontMetrics();
		for (int i = 0; i < LETTERS.length; i++) {
			mPaint.setColor(i == mChoose ? SELECTED_TEXT_COLOR : TEXT_COLOR);
			float centerY = getPaddingTop() + itemHeight * i + itemHeight / 2f;
			// ascent is negative, so subtracting the mean of ascent and descent moves the baseline
			// down until the glyphs sit centred in the slot.
			float baseline = centerY - (fm.ascent + fm.descent) / 2f;
			canvas.drawText(LETTERS[i], width / 2f, baseline, mPaint);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		int height = getHeight() - getPaddingTop() - getPaddingBottom();
		// With 540 px of content, a touch 250 px below the top padding gives 250 / 540 * 27 =
		// 12.5, truncated to 12, which is "M".
		int index = height > 0
				? (int) ((event.getY() - getPaddingTop()) / height * LETTERS.length) : -1;
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
		case MotionEvent.ACTION_MOVE:
			// Moving within the same letter reports nothing. Positions past the last slot, or a
			// bar with no usable height, are ignored, but the event is still consumed.
			if (index != mChoose && index >= 0 && index < LETTERS.length) {
				mChoose = index;
				if (mListener != null) {
					mListener.onItemClick(LETTERS[index]);
				}
				invalidate();
			}
			// Returning true on DOWN keeps the following MOVE and UP events coming to this view.
			return true;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			// Resetting to -1 removes the highlight and lets the next press on the same letter
			// report it again.
			mChoose = -1;
			invalidate();
			return true;
		}
		// Other actions, such as a second pointer, go to View's default handling.
		return super.onTouchEvent(event);
	}
}
