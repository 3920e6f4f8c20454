/*
 * While dragging, scrollBy adds the finger movement to scrollOffset. When the offset passes half
 * an item, it moves currentItem one step through setCurrentItem, which notifies the listeners.
 * Lifting the finger zeroes the offset, so the nearest item stays selected. onDraw puts the
 * current item in the centre between two lines and draws its neighbours at fixed item heights,
 * shifted by the offset.
 */
package com.mc.wheel.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

import com.mc.wheel.widget.adapters.ArrayWheelAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * 竖直滚轮：拖动选择一项，松开时对齐到最近的一项。
 * 当前项改变时（拖动或 setCurrentItem）通知 OnWheelChangedListener。
 */
public class WheelView extends View {
	private ArrayWheelAdapter<?> viewAdapter;
	private int currentItem = 0;
	private int visibleItems = 5;
	private List<OnWheelChangedListener> changingListeners = new ArrayList<OnWheelChangedListener>();

	private Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private Paint linePaint = new Paint();
	private int itemHeight;
	private float scrollOffset;//拖动偏移，正值表示内容下移
	private float lastY;

	public WheelView(Context context) {
		this(context, null);
	}

	public WheelView(Context context, AttributeSet attrs) {
		super(context, attrs);
		float textSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 18, getResources().getDisplayMetrics());
		textPaint.setTextSize(textSize);
		textPaint.setTextAlign(Paint.Align.CENTER);
		linePaint.setColor(Color.rgb(0x1E, 0x78, 0xC8));
		linePaint.setStrokeWidth(2);
		// 2.2 times the 18 sp text height. onMeasure uses it to size the view to visibleItems rows
		// plus padding.
		itemHeight = (int) (textSize * 2.2f);
	}

	public void setViewAdapter(ArrayWheelAdapter<?> adapter) {
		viewAdapter = adapter;
		// currentItem is kept when the adapter changes. Only the drag offset is cleared.
		scrollOffset = 0;
		invalidate();
	}

	public void setVisibleItems(int count) {
		visibleItems = count;
		requestLayout();
	}

	public int getCurrentItem() {
		return currentItem;
	}

	/**
	 * 设为第 index 项（超出范围时取两端），有改变时通知监听者
	 */
	public void setCurrentItem(int index) {
		// With no adapter or no items the call is ignored, and no redraw is requested.
		if (viewAdapter == null || viewAdapter.getItemsCount() == 0) {
			return;
		}
		// Out-of-range indexes are clamped. For example, 12 on a 10-item wheel gives 9.
		index = Math.max(0, Math.min(index, viewAdapter.getItemsCount() - 1));
		scrollOffset = 0;
		// Listeners are called only on a real change, once for each time they were added.
		if (index != currentItem) {
			int old = currentItem;
			currentItem = index;
			for (OnWheelChangedListener listener : changingListeners) {
				listener.onChanged(this, old, currentItem);
			}
		}
		invalidate();
	}

	public void addChangingListener(OnWheelChangedListener listener) {
		changingListeners.add(listener);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec);
		int height = resolveSize(itemHeight * visibleItems + getPaddingTop() + getPaddingBottom(), heightMeasureSpec);
		setMeasuredDimension(width, height);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float centerY = getHeight() / 2f;
		canvas.drawLine(0, centerY - itemHeight / 2f, getWidth(), centerY - itemHeight / 2f, linePaint);
		canvas.drawLine(0, centerY + itemHeight / 2f, getWidth(), centerY + itemHeight / 2f, linePaint);
		if (viewAdapter == null) {
			return;
		}
		// Moves the baseline so the centre of the text lies on the row's y.
		float textOffset = -(textPaint.descent() + textPaint.ascent()) / 2;
		// One extra row on each side fills the edges while the content is scrolled part of an
		// item.
		int half = visibleItems / 2 + 1;
		for (int i = -half; i <= half; i++) {
			CharSequence text = viewAdapter.getItemText(currentItem + i);
			// Null marks positions before the first item or after the last, which are left blank.
			if (text == null) {
				continue;
			}
			float y = centerY + i * itemHeight + scrollOffset;
			textPaint.setColor(i == 0 ? Color.BLACK : Color.GRAY);
			canvas.drawText(text.toString(), getWidth() / 2f, y + textOffset, textPaint);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (!isEnabled() || viewAdapter == null) {
			// Returns true even when disabled, so the touches are consumed here and not passed on.
			return true;
		}
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			lastY = event.getY();
			if (getParent() != null) {
				// Stops scrolling parents from taking over the vertical drag.
				getParent().requestDisallowInterceptTouchEvent(true);
			}
			break;
		case MotionEvent.ACTION_MOVE:
			scrollBy(event.getY() - lastY);
			lastY = event.getY();
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			scrollOffset = 0;
			invalidate();
			break;
		}
		return true;
	}

	/**
	 * 按像素移动内容，越过半项时换到相邻一项
	 */
	private void scrollBy(float dy) {
		scrollOffset += dy;
		int count = viewAdapter.getItemsCount();
		int item = currentItem;
		// For example, with itemHeight 100, a drag of +70 from offset 0 passes 50. The item steps
		// back by one and the offset becomes -30.
		while (scrollOffset > itemHeight / 2f && item > 0) {
			item--;
			scrollOffset -= itemHeight;
		}
		while (scrollOffset < -itemHeight / 2f && item < count - 1) {
			item++;
			scrollOffset += itemHeight;
		}
		// At either end the offset is clamped to half an item, so the wheel stretches at most 50
		// px past the first or last item.
		scrollOffset = Math.max(-itemHeight / 2f, Math.min(itemHeight / 2f, scrollOffset));
		// setCurrentItem zeroes scrollOffset, so the value is saved and restored around the call.
		float offset = scrollOffset;
		setCurrentItem(item);
		scrollOffset = offset;
		invalidate();
	}
}
