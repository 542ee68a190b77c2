/*
 * Stand-in for the byl date-picker's OnWheelScrollListener (com.byl.datepicker.wheelview, not
 * served by any registry): told when a WheelView starts moving under a drag and when it has come to
 * rest on an item (after the drag, the fling and the snap to the nearest item).
 */
package com.byl.datepicker.wheelview;

public interface OnWheelScrollListener {

	void onScrollingStarted(WheelView wheel);

	void onScrollingFinished(WheelView wheel);
}
