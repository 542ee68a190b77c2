/*
 * Sets the scale type and bound adjustment once in the constructors and overrides nothing else.
 */
package com.ralsarex.mobile72.js.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * 画廊中的图片：shows the whole picture, centred and scaled to fit, keeping its proportions.
 */
public class MyImageView extends ImageView {

	public MyImageView(Context context) {
		super(context);
		init();
	}

	public MyImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	private void init() {
		setScaleType(ScaleType.FIT_CENTER);
		// With wrap_content, the view's size then follows the picture's aspect ratio.
		setAdjustViewBounds(true);
	}
}
