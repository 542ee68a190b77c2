/*
 * Clips everything this image view draws, background included, to a rectangle with rounded
 * corners. The radius is 6dp turned into pixels once in init. onSizeChanged rebuilds the path for
 * the new bounds, and draw applies it around super.draw.
 */
package com.ralsarex.mobile72.js.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.ImageView;

/**
 * 圆角图片：the image and its background are cut to a rectangle with rounded corners.
 */
public class RoundImageView extends ImageView {

	private static final int CORNER_RADIUS_DP = 6;

	private final Path mClipPath = new Path();
	private float mRadius;

	public RoundImageView(Context context) {
		super(context);
		init();
	}

	public RoundImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public RoundImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	private void init() {
		mRadius = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, CORNER_RADIUS_DP,
				getResources().getDisplayMetrics());
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		mClipPath.reset();
		mClipPath.addRoundRect(new RectF(0, 0, w, h), mRadius, mRadius, Path.Direction.CW);
	}

	@Override
	public void draw(Canvas canvas) {
		// Saving first lets restoreToCount remove the clip after drawing, so the clip does not
		// reach anything drawn after this view on the same canvas.
		int saveCount = canvas.save();
		canvas.clipPath(mClipPath);
		super.draw(canvas);
		canvas.restoreToCount(saveCount);
	}
}
