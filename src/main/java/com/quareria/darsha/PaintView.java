/*
 * Implements a finger-drawing surface. Touch events build a smoothed Path that dispatchDraw shows
 * over an offscreen bitmap. Each finished stroke, tap dot or eraser segment is drawn into that
 * bitmap, and eraser mode clears pixels to transparent. Text labels are separate TextViews added
 * to the parent view; the user can drag them, and a touch in eraser mode removes them. saveToFile
 * renders the whole parent to a PNG. The view needs a ViewGroup parent, and the bitmap it draws
 * into exists only after the first onSizeChanged.
 */
package com.quareria.darsha;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathEffect;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.quareria.darsha.hashtomRiazi.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

@SuppressLint("ViewConstructor")
public class PaintView extends RelativeLayout {
	/**
	 * strokeActive is true from ACTION_DOWN until ACTION_UP. changed is set by strokes, dots and
	 * added text, and is cleared only through setChanged.
	 */
	private boolean strokeActive = false, enabled, iconVisible, eraser,
			changed;
	private Bitmap bitmap, penIcon, eraserIcon, squareIcon;
	private Canvas canvas;
	private Path path;
	private Paint bitmapPaint, penPaint;
	/**
	 * penWidth keeps the pen's width apart from the fixed eraser width, so leaving eraser mode can
	 * restore it.
	 */
	private float lastX, lastY, startX, startY, penWidth, lastTextSize;
	private ArrayList<TextView> textViews;
	/**
	 * penColor mirrors penPaint's color so new text labels use it; width and height come from the
	 * parent, not from this view.
	 */
	private int width, height, penColor;

	public PaintView(Context context) {
		super(context, null, 0);
		this.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		init();
	}

	/**
	 * Renders v at its current size into a new ARGB_8888 bitmap; a view with zero width or height
	 * makes createBitmap throw.
	 */
	private Bitmap captureView(View v) {
		Bitmap b = Bitmap.createBitmap(v.getWidth(), v.getHeight(),
				Bitmap.Config.ARGB_8888);
		Canvas c = new Canvas(b);
		v.draw(c);
		return b;
	}

	private void startStroke(float startAtX, float startAtY) {
		strokeActive = true;
		// Resetting drops any leftover path. startX and startY are kept so that endStroke can tell
		// a tap from a drag.
		path.reset();
		path.moveTo(startAtX, startAtY);
		lastX = startAtX;
		lastY = startAtY;

		startX = startAtX;
		startY = startAtY;
	}

	private void continueStroke(float throughX, float throughY) {
		float dx = Math.abs(throughX - lastX);
		float dy = Math.abs(throughY - lastY);
		// Moves under 4 pixels on both axes are skipped. Otherwise the curve bends through the
		// previous point and ends at the midpoint: last (0,0) and new (10,2) add quadTo(0,0,5,1),
		// which rounds off corners.
		if (dx >= 4 || dy >= 4) {
			path.quadTo(lastX, lastY, (throughX + lastX) / 2,
					(throughY + lastY) / 2);
			lastX = throughX;
			lastY = throughY;
		}

		// Set even when the move was skipped.
		changed = true;
	}

	private void init() {
		this.setSaveEnabled(true);
		enabled = true;
		changed = false;
		path = new Path();
		bitmapPaint = new Paint(Paint.DITHER_FLAG);

		penPaint = new Paint();
		penPaint.setAntiAlias(true);
		penPaint.setDither(true);
		penColor = Color.BLACK;
		penPaint.setColor(penColor);
		penPaint.setStyle(Paint.Style.STROKE);
		penPaint.setPathEffect(null);
		penPaint.setStrokeJoin(Paint.Join.ROUND);
		penPaint.setStrokeCap(Paint.Cap.ROUND);
		penPaint.setStrokeWidth(10);

		eraser = false;

		penWidth = penPaint.getStrokeWidth();
		// 18 is the text size reported until addText is first called.
		lastTextSize = 18;

		textViews = new ArrayList<TextView>();

		BitmapFactory.Options opt = new BitmapFactory.Options();
		opt.inPreferredConfig = Bitmap.Config.ARGB_8888;
		eraserIcon = BitmapFactory.decodeResource(getResources(),
				R.drawable.ic_paint_erase, opt);
		penIcon = BitmapFactory.decodeResource(getResources(),
				R.drawable.ic_paint_pen, opt);
		squareIcon = BitmapFactory.decodeResource(getResources(),
				R.drawable.ic_paint_sq, opt);
		iconVisible = false;
	}

	private void endStroke(float endAtX, float endAtY) {
		strokeActive = false;

		// A touch that ends within 4 pixels of its start on both axes is a tap. It draws a filled
		// dot of radius penWidth/2, which is 5 for the default width of 10, then restores STROKE
		// style for later strokes.
		if (Math.abs(endAtX - startX) < 4 && Math.abs(endAtY - startY) < 4) {
			penPaint.setStyle(Paint.Style.FILL);
			canvas.drawCircle(endAtX, endAtY, penWidth / 2, penPaint);
			penPaint.setStyle(Paint.Style.STROKE);
			changed = true;
		} else {
			// A drag is finished with a line to the last accepted point and drawn into the bitmap.
			// The path is then cleared so dispatchDraw stops drawing it separately.
			path.lineTo(lastX, lastY);
			canvas.drawPath(path, penPaint);
			path.reset();
		}
	}

	public void clearCanvas() {
		// Labels live in the parent, so they are removed from there. The bitmap is null before the
		// first onSizeChanged, hence the check; clearing does not reset changed.
		for (TextView tv_ : textViews) {
			((ViewGroup) getParent()).removeView(tv_);
		}
		textViews.clear();
		
		if (bitmap != null) {
			bitmap.eraseColor(Color.TRANSPARENT);
		}
		invalidate();
		System.gc();
	}

	public void addText(final String text, final float size) {
		TextView tv = new TextView(getContext());
		tv.setText(text);
		tv.setTextSize(size);
		lastTextSize = size;
		tv.setTextColor(penColor);
		tv.setBackgroundColor(Color.TRANSPARENT);
		Rect bounds = new Rect();
		Paint textPaint = tv.getPaint();
		textPaint.getTextBounds(text, 0, text.length(), bounds);
		int textWidth = bounds.width();
		// Centres the label horizontally using integer division: a parent width of 1080 and text
		// 200 wide give x = 540 - 100 = 440. The y position stays at its default.
		tv.setX(width / 2 - textWidth / 2);

		tv.setOnTouchListener(new OnTouchListener() {
			float newX, newY, offsetX, offsetY;

			@Override
			public boolean onTouch(View view, MotionEvent event) {
				boolean retValue = false;

				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					// In eraser mode a touch removes the label from the list and from the parent.
					// Otherwise the touch stores the offset between the label's position and the
					// raw screen touch, so the drag keeps that grab point.
					if (eraser) {
						textViews.remove(view);
						((ViewGroup) getParent()).removeView(view);
					} else {
						offsetX = view.getX() - event.getRawX();
						offsetY = view.getY() - event.getRawY();
					}
					retValue = true;
					break;
				case MotionEvent.ACTION_MOVE:
					newX = event.getRawX() + offsetX;
					newY = event.getRawY() + offsetY;
					// A move applies only if the label stays strictly inside the parent's bounds;
					// otherwise the label does not move for that event.
					if (newX <= 0
							|| newX >= width - view.getWidth() || newY <= 0
							|| newY >= height - view.getHeight()) {

					} else {
						// A zero-duration animation moves the label at once.
						view.animate().x(event.getRawX() + offsetX)
								.y(event.getRawY() + offsetY).setDuration(0)
								.start();
					}

					retValue = true;
					break;
				default:
					break;
				}
				return retValue;
			}
		});

		textViews.add(tv);
		((ViewGroup) getParent()).addView(tv);
		changed = true;
	}

	public boolean saveToFile(File imagePath) {
		boolean success = false;

		FileOutputStream fos;
		try {
			fos = new FileOutputStream(imagePath);
			// The parent is captured, not just this view, and PNG ignores the quality value of
			// 100. An IOException is swallowed and gives false, as does a failed compress.
			success = captureView((View) getParent()).compress(Bitmap.CompressFormat.PNG, 100, fos);
			fos.close();
		} catch (IOException e) {
		}

		return success;
	}

	public boolean isChanged() {
		return changed;
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		// Drawing order matters: the committed bitmap goes first, then the stroke in progress on
		// top, then the tool icon while a stroke is active.
		canvas.drawBitmap(bitmap, 0, 0, bitmapPaint);
		canvas.drawPath(path, penPaint);

		if (strokeActive && iconVisible) {
			// The eraser icon is centred on the touch point, since lastX - w + w/2 is lastX - w/2:
			// a 40-pixel icon at x 100 starts at 80. The pen and square icons have their
			// bottom-left corner at the touch point, since lastX - w + w is lastX.
			if (eraser)
				canvas.drawBitmap(eraserIcon, lastX - eraserIcon.getWidth()
						+ eraserIcon.getWidth() / 2, lastY
						- eraserIcon.getHeight() + eraserIcon.getHeight() / 2,
						penPaint);
			else if (penPaint.getStrokeCap() == Paint.Cap.ROUND)
				canvas.drawBitmap(penIcon, lastX - penIcon.getWidth()
						+ penIcon.getWidth(), lastY - penIcon.getHeight(),
						penPaint);
			else if (penPaint.getStrokeCap() == Paint.Cap.SQUARE)
				canvas.drawBitmap(squareIcon, lastX - squareIcon.getWidth()
						+ squareIcon.getWidth(),
						lastY - squareIcon.getHeight(), penPaint);
		}
	}

	public float getLastTextSize() {
		return lastTextSize;
	}

	public int getPenColor() {
		return penPaint.getColor();
	}

	public float getPenWidth() {
		return this.penWidth;
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);

		// The bitmap is created only once, so later size changes keep the first bitmap and its
		// drawing.
		width = ((ViewGroup) getParent()).getWidth();
		height = ((ViewGroup) getParent()).getHeight();
		if (bitmap == null) {
			bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
			canvas = new Canvas(bitmap);
		}
	}

	@SuppressLint("ClickableViewAccessibility")
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// When disabled, returning false lets the touch pass to other handlers.
		if (!enabled)
			return false;

		float x = event.getX(), y = event.getY();

		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			// The mode is chosen once per gesture at ACTION_DOWN: CLEAR makes the pen erase bitmap
			// pixels to transparent, and null restores normal drawing. Toggling the eraser
			// mid-stroke therefore takes effect at the next touch.
			if (eraser)
				penPaint.setXfermode(new PorterDuffXfermode(
						PorterDuff.Mode.CLEAR));
			else
				penPaint.setXfermode(null);
			startStroke(x, y);
			invalidate();
			break;
		case MotionEvent.ACTION_MOVE:
			continueStroke(x, y);

			// In eraser mode each move segment is written into the bitmap at once and the path
			// restarts at the finger, so erased pixels appear during the drag.
			if (eraser) {
				path.lineTo(lastX, lastY);
				canvas.drawPath(path, penPaint);
				path.reset();
				path.moveTo(x, y);
			}

			invalidate();
			break;
		case MotionEvent.ACTION_UP:
			endStroke(x, y);
			invalidate();
			break;
		}
		// Returning true keeps the later move and up events of the gesture coming to this view.
		return true;
	}

	public void setCapStyle(Paint.Cap capStyle) {
		penPaint.setStrokeCap(capStyle);
	}

	public void setChanged(boolean changed) {
		this.changed = changed;
	}

	@Override
	public void setEnabled(boolean enabled) {
		// Only this view's own flag changes, and onTouchEvent checks it.
		this.enabled = enabled;
	}

	public void setEraser(boolean eraser) {
		this.eraser = eraser;
		if (eraser) {
			// The eraser uses a fixed width of 50, while penWidth stays unchanged so it can be
			// restored.
			penPaint.setStrokeWidth(50);
		} else {
			penPaint.setStrokeWidth(penWidth);
		}
	}

	public void setPathType(PathEffect effect) {
		penPaint.setPathEffect(effect);
	}

	public void setPenColor(int color) {
		this.penColor = color;
		penPaint.setColor(color);
	}

	public void setPenWidth(float pixels) {
		penPaint.setStrokeWidth(pixels);
		// penWidth is read back from the paint so it matches the width the paint actually holds.
		penWidth = penPaint.getStrokeWidth();
	}
}
