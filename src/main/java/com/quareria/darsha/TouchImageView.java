package com.quareria.darsha;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * An ImageView whose picture is fitted to the view, zoomed with a pinch and panned with a drag
 * while zoomed. getCurrentZoom() is 1 when the picture is fitted.
 */
public class TouchImageView extends ImageView {
	/**
	 * Zoom is clamped to 1..4 times the fitted size.
	 */
	private static final float MAX_ZOOM = 4f;

	private final Matrix matrix = new Matrix();
	/**
	 * Reused for every read of the matrix, so no array is made per touch event.
	 */
	private final float[] values = new float[9];
	private final ScaleGestureDetector scaleDetector;
	private float currentZoom = 1f;
	private float lastX, lastY;

	public TouchImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// setImageMatrix only takes effect with the MATRIX scale type.
		setScaleType(ScaleType.MATRIX);
		scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
			@Override
			public boolean onScale(ScaleGestureDetector detector) {
				// The scale is relative to the current zoom. For example, zoom 3.5 with factor 1.5
				// gives 5.25, clamped to 4, so the post-scale is 4/3.5 ≈ 1.14.
				float zoom = Math.min(MAX_ZOOM, Math.max(1f, currentZoom * detector.getScaleFactor()));
				// Scaling about the focus keeps the point between the fingers still.
				matrix.postScale(zoom / currentZoom, zoom / currentZoom, detector.getFocusX(), detector.getFocusY());
				currentZoom = zoom;
				keepInView();
				return true;
			}
		});
	}

	public float getCurrentZoom() {
		return currentZoom;
	}

	// Fits the whole picture into the view, centred, at zoom 1.
	public void resetZoom() {
		currentZoom = 1f;
		matrix.reset();
		Drawable drawable = getDrawable();
		// Drawables without an intrinsic size, which report -1, keep the identity scale.
		if (drawable != null && drawable.getIntrinsicWidth() > 0 && drawable.getIntrinsicHeight() > 0) {
			// The smaller ratio fits both sides. For example, 640x480 in a 320x470 view gives
			// min(0.5, 0.98) = 0.5, i.e. 320x240, which keepInView centres at y 115.
			float scale = Math.min((float) getWidth() / drawable.getIntrinsicWidth(), (float) getHeight() / drawable.getIntrinsicHeight());
			matrix.setScale(scale, scale);
		}
		keepInView();
	}

	// Centres the picture on an axis where it is smaller than the view, else keeps its edges
	// outside the view's.
	private void keepInView() {
		Drawable drawable = getDrawable();
		if (drawable != null) {
			matrix.getValues(values);
			float imageWidth = drawable.getIntrinsicWidth() * values[Matrix.MSCALE_X];
			float imageHeight = drawable.getIntrinsicHeight() * values[Matrix.MSCALE_Y];
			// When wider than the view, the x offset stays in [width - imageWidth, 0], so no gap
			// opens at either edge.
			float x = imageWidth <= getWidth() ? (getWidth() - imageWidth) / 2 : Math.min(0, Math.max(getWidth() - imageWidth, values[Matrix.MTRANS_X]));
			float y = imageHeight <= getHeight() ? (getHeight() - imageHeight) / 2 : Math.min(0, Math.max(getHeight() - imageHeight, values[Matrix.MTRANS_Y]));
			matrix.postTranslate(x - values[Matrix.MTRANS_X], y - values[Matrix.MTRANS_Y]);
		}
		setImageMatrix(matrix);
	}

	@Override
	public void setImageDrawable(Drawable drawable) {
		super.setImageDrawable(drawable);
		// Before layout the width is 0, so the scale is 0 until onSizeChanged resets again.
		resetZoom();
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		resetZoom();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// The detector sees every event first, so isInProgress below is current.
		scaleDetector.onTouchEvent(event);
		// Panning follows the highest-index pointer.
		int last = event.getPointerCount() - 1;
		switch (event.getActionMasked()) {
			case MotionEvent.ACTION_MOVE:
				// No panning at zoom 1 or during a pinch.
				if (currentZoom > 1f && !scaleDetector.isInProgress()) {
					matrix.postTranslate(event.getX(last) - lastX, event.getY(last) - lastY);
					keepInView();
				}
				break;
			case MotionEvent.ACTION_POINTER_UP:
				// Go on from the finger that stays down.
				last = event.getActionIndex() == last ? last - 1 : last;
				break;
		}
		// Updated on every event, including DOWN, so each MOVE delta is measured from the previous
		// event.
		lastX = event.getX(last);
		lastY = event.getY(last);
		// True keeps the rest of the gesture coming to this view.
		return true;
	}
}
