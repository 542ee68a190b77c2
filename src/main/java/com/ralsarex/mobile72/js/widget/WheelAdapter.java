/*
 * Gives a wheel its item count, the text for each index and a maximum item length.
 */
package com.ralsarex.mobile72.js.widget;

/**
 * Wheel adapter interface
 */
public interface WheelAdapter {

	int getItemsCount();
		
	String getItem(int index);
	
    int getMaximumLength();
}
