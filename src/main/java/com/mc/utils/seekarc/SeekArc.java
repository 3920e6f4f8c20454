/*
 * onDraw fits a circle inside the view, inset by the wider stroke. It then draws the full arc, the
 * progress part over it, and a thumb dot at the progress end. Canvas angles start at three
 * o'clock, so 90 is subtracted to make 0 the top. Touches are converted back from angle to
 * progress with the same start, rotation and direction. Only setProgress and setMax redraw the
 * view; the other setters take effect at the next redraw.
 */
package com.mc.utils.seekarc;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * An arc gauge: the arc runs sweepAngle degrees from startAngle (0 = top, turned by arcRotation),
 * the progress part of it is drawn over the arc, and a touch on the arc sets the progress.
 */
public class SeekArc extends View {

	public interface OnSeekArcChangeListener {
		void onProgressChanged(SeekArc seekArc, int progress, boolean fromUser);

		void onStartTrackingTouch(SeekArc seekArc);

		void onStopTrackingTouch(SeekArc seekArc);
	}

	private int max = 100;
	private int progress = 0;
	private int arcWidth = 4;
	private int progressWidth = 4;
	private int startAngle = 0;
	private int sweepAngle = 360;
	private int arcRotation = 0;
	private boolean clockwise = true;
	private boolean touchInside = true;
	private final Paint arcPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint progressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint thumbPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final RectF arcRect = new RectF();
	private OnSeekArcChangeListener listener;

	public SeekArc(Context context) {
		this(context, null);
	}

	public SeekArc(Context context, AttributeSet attrs) {
		super(context, attrs);
		arcPaint.setStyle(Paint.Style.STROKE);
		arcPaint.setColor(Color.LTGRAY);
		progressPaint.setStyle(Paint.Style.STROKE);
		progressPaint.setColor(Color.rgb(0x1E, 0x78, 0xC8));
		thumbPaint.setColor(Color.DKGRAY);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// r is 0 or less when the view is no more than twice the stroke width across, and then
		// nothing is drawn.
		float r = Math.min(getWidth(), getHeight()) / 2f - Math.max(arcWidth, progressWidth);
		if (r <= 0) {
			return;
		}
		arcRect.set(getWidth() / 2f - r, getHeight() / 2f - r, getWidth() / 2f + r, getHeight() / 2f + r);
		float start = startAngle + arcRotation - 90;
		// The max > 0 check avoids dividing by zero. For example, sweep 270, progress 50 and max
		// 100 give a 135° progress arc.
		float sweep = max > 0 ? sweepAngle * (float) progress / max : 0;
		arcPaint.setStrokeWidth(arcWidth);
		progressPaint.setStrokeWidth(progressWidth);
		// Counter-clockwise arcs are drawn forward from start minus the sweep, so they end at
		// start.
		canvas.drawArc(arcRect, clockwise ? start : start - sweepAngle, sweepAngle, false, arcPaint);
		canvas.drawArc(arcRect, clockwise ? start : start - sweep, sweep, false, progressPaint);
		double end = Math.toRadians(clockwise ? start + sweep : start - sweep);
		canvas.drawCircle(arcRect.centerX() + (float) (r * Math.cos(end)), arcRect.centerY() + (float) (r * Math.sin(end)),
				progressWidth, thumbPaint);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (!isEnabled()) {
			return false;
		}
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			if (listener != null) {
				listener.onStartTrackingTouch(this);
			}
			updateOnTouch(event);
			break;
		case MotionEvent.ACTION_MOVE:
			updateOnTouch(event);
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			if (listener != null) {
				listener.onStopTrackingTouch(this);
			}
			break;
		}
		// Always true, so the move and up events keep coming to this view.
		return true;
	}

	/** Maps the touch to the angle from the arc's start and from that to a progress. */
	private void updateOnTouch(MotionEvent event) {
		float x = event.getX() - getWidth() / 2f, y = event.getY() - getHeight() / 2f;
		float r = Math.min(getWidth(), getHeight()) / 2f;
		// When touchInside is false, touches nearer the centre than half the radius are ignored.
		// Here the radius is half the smaller side, without any stroke inset.
		if (!touchInside && Math.sqrt(x * x + y * y) < r / 2) {
			return;
		}
		// For example, with startAngle 45, rotation 0 and clockwise, a touch straight right of the
		// centre gives 0 + 90 - 45 = 45°. With sweep 270 and max 100, that makes progress
		// round(16.67) = 17.
		double angle = Math.toDegrees(Math.atan2(y, x)) + 90 - arcRotation - startAngle;
		if (!clockwise) {
			angle = -angle;
		}
		// Normalises the angle into 0 to below 360, even for negative values.
		angle = ((angle % 360) + 360) % 360;
		// Touches in the gap past the sweep change nothing.
		if (angle > sweepAngle) {
			return;
		}
		updateProgress((int) Math.round(max * angle / sweepAngle), true);
	}

	private void updateProgress(int value, boolean fromUser) {
		// The value is clamped to 0..max. The listener is called even when the value is unchanged.
		progress = Math.max(0, Math.min(max, value));
		if (listener != null) {
			listener.onProgressChanged(this, progress, fromUser);
		}
		invalidate();
	}

	public void setProgress(int progress) {
		updateProgress(progress, false);
	}

	public void setMax(int max) {
		this.max = max;
		invalidate();
	}

	/**
	 * These setters store the value without calling invalidate.
	 */
	public void setSweepAngle(int sweepAngle) {
		this.sweepAngle = sweepAngle;
	}

	public void setTouchInSide(boolean touchInside) {
		this.touchInside = touchInside;
	}

	public void setStartAngle(int startAngle) {
		this.startAngle = startAngle;
	}

	public void setArcRotation(int arcRotation) {
		this.arcRotation = arcRotation;
	}

	public void setArcWidth(int arcWidth) {
		this.arcWidth = arcWidth;
	}

	public void setProgressWidth(int progressWidth) {
		this.progressWidth = progressWidth;
	}

	public void setClockwise(boolean clockwise) {
		this.clockwise = clockwise;
	}

	/** 0 hides the thumb. */
	public void setThumbAlpha(int alpha) {
		thumbPaint.setAlpha(alpha);
	}

	public void setProgressColor(int color) {
		progressPaint.setColor(color);
	}

	public void setOnSeekArcChangeListener(OnSeekArcChangeListener listener) {
		this.listener = listener;
	}
}
