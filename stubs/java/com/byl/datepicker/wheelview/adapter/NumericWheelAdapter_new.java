/*
 * Stand-in for the byl date-picker's NumericWheelAdapter_new (com.byl.datepicker.wheelview.adapter,
 * not served by any registry): the items of a WheelView are the whole numbers min..max, each shown
 * with an optional String.format pattern ("%02d"). The current item is shown larger and darker,
 * followed by the label ("月", "日", ...).
 * Which item is current is read from the wheel the adapter follows: the one given to the
 * constructor, or the one given to updateCurrentItem (which also redraws it).
 */
package com.byl.datepicker.wheelview.adapter;

import android.content.Context;
import android.util.TypedValue;

import com.byl.datepicker.wheelview.WheelView;

public class NumericWheelAdapter_new {

	private static final float TEXT_SIZE_SP = 15f;
	private static final float CURRENT_TEXT_SIZE_SP = 18f;
	private static final int TEXT_COLOR = 0xFF999999;
	private static final int CURRENT_TEXT_COLOR = 0xFF333333;

	private final Context context;
	private final int minValue;
	private final int maxValue;
	private final String format;
	private String label = "";
	private WheelView wheel;

	public NumericWheelAdapter_new(Context context, int minValue, int maxValue, WheelView wheel) {
		this(context, minValue, maxValue, null, wheel);
	}

	public NumericWheelAdapter_new(Context context, int minValue, int maxValue, String format) {
		this(context, minValue, maxValue, format, null);
	}

	public NumericWheelAdapter_new(Context context, int minValue, int maxValue, String format,
			WheelView wheel) {
		this.context = context;
		this.minValue = minValue;
		this.maxValue = maxValue;
		this.format = format;
		this.wheel = wheel;
	}

	/** The text shown after the current item. */
	public void setLabel(String label) {
		this.label = label == null ? "" : label;
	}

	/** Follows wheel from now on and redraws it with its current item marked. */
	public void updateCurrentItem(WheelView wheel) {
		this.wheel = wheel;
		wheel.invalidate();
	}

	public int getItemsCount() {
		return maxValue - minValue + 1;
	}

	public boolean isCurrentItem(int index) {
		return wheel != null && wheel.getCurrentItem() == index;
	}

	/** The number of the item at index, formatted, without the label. */
	public String getValueText(int index) {
		int value = minValue + index;
		return format != null ? String.format(format, value) : Integer.toString(value);
	}

	/** The text shown for the item at index: the current item is followed by the label. */
	public String getItemText(int index) {
		String text = getValueText(index);
		return isCurrentItem(index) ? text + label : text;
	}

	public String getLabel() {
		return label;
	}

	/** Text size in pixels of the item at index. */
	public float getTextSize(int index) {
		return sp(isCurrentItem(index) ? CURRENT_TEXT_SIZE_SP : TEXT_SIZE_SP);
	}

	/** The largest text size of any item, in pixels; the wheel's rows are made to fit it. */
	public float getMaxTextSize() {
		return sp(CURRENT_TEXT_SIZE_SP);
	}

	public int getTextColor(int index) {
		return isCurrentItem(index) ? CURRENT_TEXT_COLOR : TEXT_COLOR;
	}

	private float sp(float sp) {
		return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sp,
				context.getResources().getDisplayMetrics());
	}
}
