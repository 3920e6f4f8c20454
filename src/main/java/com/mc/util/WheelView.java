package com.mc.util;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * A vertical picker: the items scroll past a middle row, with {@code offset} blank rows above and
 * below. The index reported to {@link OnWheelViewListener#onSelected} counts those blank rows, so
 * with offset 1 the first item is 1. A drag snaps to the nearest item; a tap on an item picks it.
 */
public class WheelView extends ScrollView {

	public interface OnWheelViewListener {
		void onSelected(int selectedIndex, String item);
	}

	private final LinearLayout views;
	private final List<String> items = new ArrayList<String>();
	private int offset = 1;
	private int itemHeight = 0;
	private int selectedIndex = 1;
	private OnWheelViewListener listener;
	private int lastScrollY;
	private boolean pendingSelect;

	public WheelView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setVerticalScrollBarEnabled(false);
		views = new LinearLayout(context);
		views.setOrientation(LinearLayout.VERTICAL);
		addView(views);
	}

	public void setOffset(int offset) {
		this.offset = offset;
	}

	public void setItems(List<String> list) {
		items.clear();
		for (int i = 0; i < offset; i++) {
			items.add("");
		}
		items.addAll(list);
		for (int i = 0; i < offset; i++) {
			items.add("");
		}
		views.removeAllViews();
		for (int i = 0; i < items.size(); i++) {
			final int index = i;
			TextView tv = new TextView(getContext());
			tv.setText(items.get(i));
			tv.setGravity(Gravity.CENTER);
			tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
			int pad = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12, getResources().getDisplayMetrics());
			tv.setPadding(pad, pad, pad, pad);
			if (i >= offset && i < items.size() - offset) {
				tv.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						setSelectPosition(index - offset);
						notifySelected();
					}
				});
			}
			views.addView(tv, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		}
		View first = views.getChildAt(0);
		first.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
		itemHeight = first.getMeasuredHeight();
		ViewGroup.LayoutParams lp = getLayoutParams();
		if (lp != null) {
			lp.height = itemHeight * (offset * 2 + 1);
			setLayoutParams(lp);
		}
		refreshColors();
	}

	/**
	 * position: 0-based index of the item. Before layout the wheel lands on it once laid out, and
	 * reports it to the listener as a pick.
	 */
	public void setSelectPosition(final int position) {
		selectedIndex = position + offset;
		refreshColors();
		if (isLaidOut() && !isLayoutRequested()) {
			smoothScrollTo(0, position * itemHeight);
		} else {
			pendingSelect = true;
		}
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		if (pendingSelect) {
			pendingSelect = false;
			scrollTo(0, (selectedIndex - offset) * itemHeight);
			notifySelected();
		}
	}

	public void setOnWheelViewListener(OnWheelViewListener listener) {
		this.listener = listener;
	}

	private void refreshColors() {
		for (int i = 0; i < views.getChildCount(); i++) {
			((TextView) views.getChildAt(i)).setTextColor(i == selectedIndex ? Color.rgb(0x1E, 0x78, 0xC8) : Color.GRAY);
		}
	}

	private void notifySelected() {
		if (listener != null && selectedIndex >= offset && selectedIndex < items.size() - offset) {
			listener.onSelected(selectedIndex, items.get(selectedIndex));
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (ev.getAction() == MotionEvent.ACTION_UP) {
			lastScrollY = getScrollY();
			postDelayed(settleTask, 50);
		}
		return super.onTouchEvent(ev);
	}

	/** Runs after a drag until the scrolling stops, then snaps to the nearest item. */
	private final Runnable settleTask = new Runnable() {
		@Override
		public void run() {
			if (getScrollY() != lastScrollY) {
				lastScrollY = getScrollY();
				postDelayed(this, 50);
			} else if (itemHeight > 0) {
				int position = Math.max(0, Math.min(items.size() - 2 * offset - 1, Math.round((float) lastScrollY / itemHeight)));
				setSelectPosition(position);
				notifySelected();
			}
		}
	};
}
