/*
 * Keeps a circular clip path sized to the view, rebuilt whenever the size changes, and applies it
 * around the whole draw pass so background and image are cut alike.
 */
package com.ralsarex.mobile72.js.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * 圆形图片(头像)：the image and its background are cut to the largest circle that fits the view.
 */
public class CircularImage extends ImageView {

	private final Path mClipPath = new Path();

	public CircularImage(Context context) {
		super(context);
	}

	public CircularImage(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public CircularImage(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		mClipPath.reset();
		// For a 100 x 60 view the circle is centred at (50, 30) with radius 30; until the first
		// size change the path is empty and nothing is drawn.
		mClipPath.addCircle(w / 2f, h / 2f, Math.min(w, h) / 2f, Path.Direction.CW);
	}

	@Override
	public void draw(Canvas canvas) {
		int saveCount = canvas.save();
		// Overriding draw rather than onDraw makes the clip cover the background as well; save and
		// restoreToCount keep the clip from leaking to later drawing.
		canvas.clipPath(mClipPath);
		super.draw(canvas);
		canvas.restoreToCount(saveCount);
	}
}
