/*
 * Fixed two-entry wheel adapter with labels for morning and afternoon. Indexes outside 0..1 return
 * null, and the maximum length is always 4.
 */
package com.ralsarex.mobile72.js.widget;

/**
 * The simple Array wheel adapter
 * 
 */
public class TimeLabelWheelAdapter implements WheelAdapter {
	private String[] datas = new String[]{"上午", "下午"};

	public TimeLabelWheelAdapter() {
	}

	@Override
	public int getItemsCount() {
		return datas.length;
	}

	@Override
	public String getItem(int index) {
		if (index >= 0 && index < getItemsCount()) {
			return datas[index];
		}
		return null;
	}

	@Override
	public int getMaximumLength() {
		return 4;
	}
}
