/*
 * Wraps both of ViewPager's touch entry points in the same catch, so a bad pointer index from
 * either path only prints a stack trace.
 */
package com.ralsarex.mobile72.js.widget;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * ViewPager for zoomable pictures. A multi-touch zoom on a page can leave the pager with a
 * pointer index that no longer exists, and ViewPager then throws IllegalArgumentException from
 * its touch handling; such an event is dropped instead of ending the app.
 */
public class CustomViewPager extends ViewPager {

	public CustomViewPager(Context context) {
		super(context);
	}

	public CustomViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		try {
			return super.onInterceptTouchEvent(ev);
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
			// Returning false here lets the child keep the event; in onTouchEvent it reports the
			// event as not consumed.
			return false;
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		try {
			return super.onTouchEvent(ev);
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
			return false;
		}
	}
}
