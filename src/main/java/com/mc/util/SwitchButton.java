/*
 * Draws an on/off pill switch and flips its state on each click, reporting the new state with the
 * view id to an optional listener.
 */
package com.mc.util;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * 开关按钮：点击切换开/关，并通知 SwitchChangedListner
 */
public class SwitchButton extends View {

	public interface SwitchChangedListner {
		void switchChanged(Integer viewId, boolean isCheckOn);
	}

	private boolean isCheckOn = false;
	private SwitchChangedListner listener;
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final RectF rect = new RectF();

	public SwitchButton(Context context) {
		this(context, null);
	}

	public SwitchButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		setClickable(true);
	}

	public void setOnSwitchListner(SwitchChangedListner listener) {
		this.listener = listener;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Every touch event is consumed, but only the finger lifting counts as a click.
		if (event.getAction() == MotionEvent.ACTION_UP) {
			performClick();
		}
		return true;
	}

	@Override
	public boolean performClick() {
		// State flips and the listener runs before super.performClick, so any OnClickListener
		// already sees the new state.
		isCheckOn = !isCheckOn;
		invalidate();
		if (listener != null) {
			listener.switchChanged(getId(), isCheckOn);
		}
		return super.performClick();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float h = getHeight(), w = getWidth();
		rect.set(0, 0, w, h);
		paint.setColor(isCheckOn ? 0xFF43A047 : 0xFFBDBDBD);
		// Corner radius h/2 makes the track a pill; e.g. w=100, h=40 puts the knob, radius 18,
		// centred at x=20 when off and x=80 when on.
		canvas.drawRoundRect(rect, h / 2, h / 2, paint);
		paint.setColor(0xFFFFFFFF);
		canvas.drawCircle(isCheckOn ? w - h / 2 : h / 2, h / 2, h / 2 - 2, paint);
	}
}
