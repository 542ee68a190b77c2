/*
 * Stand-in for PhotoView's PhotoViewAttacher (uk.co.senab.photoview, not served by any registry;
 * this app used a fork that reports long presses through OnLongClickedListner). Attached to an
 * ImageView, it shows the picture fitted to the view, centred, through the image matrix; a double
 * tap zooms in by steps (1x, 2x, 3x, then back to 1x) around the tapped point, and a long press is
 * reported to the OnLongClickedListner.
 */
package uk.co.senab.photoview;

import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

public class PhotoViewAttacher implements View.OnTouchListener, View.OnLayoutChangeListener {

	/** The zoom steps a double tap goes through. */
	private static final float[] ZOOM_STEPS = { 1f, 2f, 3f };

	public interface OnLongClickedListner {
		void onLongClicked();
	}

	private final ImageView imageView;
	private final GestureDetector gestureDetector;
	/** The user's zoom, applied after the fitting. */
	private final Matrix zoomMatrix = new Matrix();
	private final Matrix drawMatrix = new Matrix();
	private int zoomStep;
	private OnLongClickedListner onLongClickedListner;

	public PhotoViewAttacher(ImageView imageView) {
		this.imageView = imageView;
		imageView.setScaleType(ImageView.ScaleType.MATRIX);
		imageView.setOnTouchListener(this);
		imageView.addOnLayoutChangeListener(this);
		gestureDetector = new GestureDetector(imageView.getContext(),
				new GestureDetector.SimpleOnGestureListener() {
					@Override
					public boolean onDown(MotionEvent e) {
						return true;
					}

					@Override
					public boolean onDoubleTap(MotionEvent e) {
						// The zoom jumps straight to the next step here, unlike PhotoView, which
						// animates a double-tap zoom.
						zoomStep = (zoomStep + 1) % ZOOM_STEPS.length;
						zoomMatrix.reset();
						float scale = ZOOM_STEPS[zoomStep];
						zoomMatrix.postScale(scale, scale, e.getX(), e.getY());
						applyMatrix();
						return true;
					}

					@Override
					public void onLongPress(MotionEvent e) {
						if (onLongClickedListner != null) {
							onLongClickedListner.onLongClicked();
						}
					}
				});
		applyMatrix();
	}

	public void setOnLongClickedListner(OnLongClickedListner listener) {
		onLongClickedListner = listener;
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Touches go only to the gesture detector, so there is no pinch zoom or dragging here,
		// unlike PhotoView, whose attacher also runs a scale gesture detector and pans a zoomed
		// picture.
		return gestureDetector.onTouchEvent(event);
	}

	@Override
	public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft,
			int oldTop, int oldRight, int oldBottom) {
		if (right - left != oldRight - oldLeft || bottom - top != oldBottom - oldTop) {
			applyMatrix();
		}
	}

	/** Fits the picture into the view (centred, aspect kept), then applies the zoom. */
	private void applyMatrix() {
		Drawable d = imageView.getDrawable();
		int viewWidth = imageView.getWidth() - imageView.getPaddingLeft() - imageView.getPaddingRight();
		int viewHeight = imageView.getHeight() - imageView.getPaddingTop() - imageView.getPaddingBottom();
		drawMatrix.reset();
		if (d != null && d.getIntrinsicWidth() > 0 && d.getIntrinsicHeight() > 0
				&& viewWidth > 0 && viewHeight > 0) {
			drawMatrix.setRectToRect(new RectF(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight()),
					new RectF(0, 0, viewWidth, viewHeight), Matrix.ScaleToFit.CENTER);
		}
		drawMatrix.postConcat(zoomMatrix);
		imageView.setImageMatrix(drawMatrix);
	}
}
