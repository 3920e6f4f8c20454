/*
 * Adds a swipe-to-reveal menu to each row of a ListView. setAdapter wraps the adapter in
 * MenuAdapter, which puts every row view inside a MenuRow; the row's menu strip sits just past its
 * right edge and appears as the row scrolls horizontally. dispatchTouchEvent records the down
 * point and row and may swallow the gesture. On each move, onInterceptTouchEvent and onTouchEvent
 * ask startsSwipe whether to begin a swipe, and onTouchEvent then drags the row and settles it on
 * release. openRow marks the row left open and is shared by the touch code, the menu click handler
 * and getView.
 */
package com.mc.swipemenulistview;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.WrapperListAdapter;

/** 左滑一行露出由 {@link SwipeMenuCreator} 生成的菜单，点菜单项回调 {@link OnMenuItemClickListener} */
public class SwipeMenuListView extends ListView {

	public interface OnMenuItemClickListener {
		/**
		 * position is the row's adapter position when clicked, menu is that row's SwipeMenu, and
		 * index is the item's place in it.
		 */
		void onMenuItemClick(int position, SwipeMenu menu, int index);
	}

	/**
	 * Both calls get the position under the down point: start fires once horizontal movement wins,
	 * and end fires on up or cancel.
	 */
	public interface OnSwipeListener {
		void onSwipeStart(int position);

		void onSwipeEnd(int position);
	}

	/**
	 * Per-gesture state, reset on each down: NONE is undecided, SWIPE drags a row, SCROLL leaves
	 * the gesture to vertical scrolling, and EATEN swallows it after closing an open menu.
	 */
	private static final int TOUCH_NONE = 0, TOUCH_SWIPE = 1, TOUCH_SCROLL = 2, TOUCH_EATEN = 3;

	private SwipeMenuCreator menuCreator;
	private OnMenuItemClickListener onMenuItemClickListener;
	private OnSwipeListener onSwipeListener;
	private int touchSlop;
	private float downX, downY;
	private int touchState = TOUCH_NONE;
	private int touchPosition = INVALID_POSITION;
	/**
	 * The row's scrollX when the swipe began, so dragging an open row starts from its open offset.
	 */
	private int startScroll;
	/**
	 * touchRow is the MenuRow under the current down, or null on headers, footers or empty space;
	 * openRow is the row left open, if any.
	 */
	private MenuRow touchRow, openRow;

	public SwipeMenuListView(Context context) {
		this(context, null);
	}

	public SwipeMenuListView(Context context, AttributeSet attrs) {
		this(context, attrs, android.R.attr.listViewStyle);
	}

	public SwipeMenuListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	public void setMenuCreator(SwipeMenuCreator menuCreator) {
		this.menuCreator = menuCreator;
	}

	public void setOnMenuItemClickListener(OnMenuItemClickListener listener) {
		this.onMenuItemClickListener = listener;
	}

	public void setOnSwipeListener(OnSwipeListener listener) {
		this.onSwipeListener = listener;
	}

	@Override
	public void setAdapter(ListAdapter adapter) {
		super.setAdapter(adapter == null ? null : new MenuAdapter(adapter));
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
			downX = ev.getX();
			downY = ev.getY();
			touchState = TOUCH_NONE;
			// On empty space pointToPosition gives INVALID_POSITION, getChildAt returns null, and
			// touchRow stays null.
			touchPosition = pointToPosition((int) downX, (int) downY);
			View child = getChildAt(touchPosition - getFirstVisiblePosition());
			touchRow = child instanceof MenuRow ? (MenuRow) child : null;
			// 已有展开的菜单：点在它的菜单以外只收起菜单
			if (openRow != null && (openRow != touchRow || downX < openRow.getWidth() - openRow.getScrollX())) {
				// The open menu spans x from width minus scrollX up to width. With a 1080-pixel
				// row and a 300-pixel menu, a down at x 500 is left of 780 and closes the menu,
				// while x 900 falls on a menu item.
				openRow.close();
				openRow = null;
				touchState = TOUCH_EATEN;
			}
		}
		// An eaten gesture never reaches ListView, so its moves and release cause no scroll or
		// click until the next down resets touchState.
		return touchState == TOUCH_EATEN || super.dispatchTouchEvent(ev);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (ev.getActionMasked() == MotionEvent.ACTION_MOVE && startsSwipe(ev)) {
			return true;
		}
		return super.onInterceptTouchEvent(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		int action = ev.getActionMasked();
		if (action == MotionEvent.ACTION_MOVE && startsSwipe(ev)) {
			// When the swipe is recognised here rather than in onInterceptTouchEvent, ListView is
			// already tracking this gesture. Sending it a copy marked as cancel makes it drop its
			// pending press or scroll before the row takes over.
			MotionEvent cancel = MotionEvent.obtain(ev);
			cancel.setAction(MotionEvent.ACTION_CANCEL);
			super.onTouchEvent(cancel);
			cancel.recycle();
		}
		if (touchState != TOUCH_SWIPE) {
			return super.onTouchEvent(ev);
		}
		// The offset counts from the down point, not from where the slop was passed. With
		// startScroll 0, a down at 800 and the finger at 650, the row scrolls 150, clamped by
		// scrollMenu.
		touchRow.scrollMenu(startScroll + (int) (downX - ev.getX()));
		if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
			touchState = TOUCH_NONE;
			openRow = touchRow.settle() ? touchRow : null;
			if (onSwipeListener != null) {
				onSwipeListener.onSwipeEnd(touchPosition);
			}
		}
		return true;
	}

	/** 判断这次移动是否开始左右滑动某一行 */
	private boolean startsSwipe(MotionEvent ev) {
		// A swipe needs an undecided gesture and a row with at least one menu item, so rows whose
		// menu stayed empty never swipe.
		if (touchState != TOUCH_NONE || touchRow == null || touchRow.menu.getMenuItems().isEmpty()) {
			return false;
		}
		float dx = Math.abs(ev.getX() - downX), dy = Math.abs(ev.getY() - downY);
		// With touchSlop 16, dx 20 and dy 5 start a swipe, and dx 10 and dy 18 lock the rest of
		// the gesture into scrolling. dx 10 and dy 10 decide nothing and are checked again on the
		// next move.
		if (dy > touchSlop && dy >= dx) {
			touchState = TOUCH_SCROLL;
		} else if (dx > touchSlop && dx > dy) {
			touchState = TOUCH_SWIPE;
			startScroll = touchRow.getScrollX();
			if (onSwipeListener != null) {
				onSwipeListener.onSwipeStart(touchPosition);
			}
			return true;
		}
		return false;
	}

	/** 一行：内容在左，菜单在其右侧，横向滚动露出菜单 */
	private class MenuRow extends ViewGroup {
		private final View content;
		private final LinearLayout menuView;
		private final SwipeMenu menu;
		/**
		 * Adapter position of the row's current item; getView updates it on each bind, so a
		 * recycled row reports its new position on click.
		 */
		private int position;

		MenuRow(Context context, View content, SwipeMenu menu) {
			super(context);
			this.content = content;
			this.menu = menu;
			menuView = new LinearLayout(context);
			for (int i = 0; i < menu.getMenuItems().size(); i++) {
				SwipeMenuItem item = menu.getMenuItems().get(i);
				TextView itemView = new TextView(context);
				itemView.setText(item.getTitle());
				itemView.setTextColor(item.getTitleColor());
				itemView.setTextSize(item.getTitleSize());
				itemView.setGravity(Gravity.CENTER);
				itemView.setBackgroundDrawable(item.getBackground());
				final int index = i;
				itemView.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						close();
						openRow = null;
						if (onMenuItemClickListener != null) {
							onMenuItemClickListener.onMenuItemClick(position, MenuRow.this.menu, index);
						}
					}
				});
				menuView.addView(itemView, new LinearLayout.LayoutParams(item.getWidth(),
						LinearLayout.LayoutParams.MATCH_PARENT));
			}
			addView(content);
			addView(menuView);
		}

		@Override
		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
			boolean unspecified = MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED;
			ViewGroup.LayoutParams lp = content.getLayoutParams();
			// A positive pixel height in the content's layout params is used exactly;
			// match_parent, wrap_content or no params let the content choose its own height.
			int heightSpec = lp != null && lp.height > 0 ? MeasureSpec.makeMeasureSpec(lp.height, MeasureSpec.EXACTLY)
					: MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
			content.measure(unspecified ? widthMeasureSpec
					: MeasureSpec.makeMeasureSpec(MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.EXACTLY), heightSpec);
			int height = content.getMeasuredHeight();
			// The strip measures to the sum of its item widths and exactly the content's height,
			// and adds nothing to the row's own width.
			menuView.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
					MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
			setMeasuredDimension(unspecified ? content.getMeasuredWidth() : MeasureSpec.getSize(widthMeasureSpec), height);
		}

		@Override
		protected void onLayout(boolean changed, int l, int t, int r, int b) {
			int width = getMeasuredWidth(), height = getMeasuredHeight();
			content.layout(0, 0, width, height);
			menuView.layout(width, 0, width + menuView.getMeasuredWidth(), height);
		}

		void scrollMenu(int x) {
			// Clamps to between 0 and the menu width, so with a 300-pixel menu, 350 becomes 300
			// and -20 becomes 0.
			scrollTo(Math.max(0, Math.min(x, menuView.getMeasuredWidth())), 0);
		}

		/** 松手：过半则展开，否则收起；返回是否展开 */
		boolean settle() {
			// Uses integer half-width with a strict comparison, so for 300 pixels a scroll of 151
			// opens and 150 closes.
			boolean open = getScrollX() > menuView.getMeasuredWidth() / 2;
			scrollTo(open ? menuView.getMeasuredWidth() : 0, 0);
			return open;
		}

		void close() {
			scrollTo(0, 0);
		}
	}

	/** 把每一行的内容包进 {@link MenuRow} */
	private class MenuAdapter extends BaseAdapter implements WrapperListAdapter {
		private final ListAdapter adapter;

		MenuAdapter(ListAdapter adapter) {
			this.adapter = adapter;
			// Forwards the wrapped adapter's change notices, so calling notifyDataSetChanged on it
			// refreshes this list.
			adapter.registerDataSetObserver(new DataSetObserver() {
				@Override
				public void onChanged() {
					notifyDataSetChanged();
				}

				@Override
				public void onInvalidated() {
					notifyDataSetInvalidated();
				}
			});
		}

		@Override
		public ListAdapter getWrappedAdapter() {
			return adapter;
		}

		@Override
		public int getCount() {
			return adapter.getCount();
		}

		@Override
		public Object getItem(int position) {
			return adapter.getItem(position);
		}

		@Override
		public long getItemId(int position) {
			return adapter.getItemId(position);
		}

		@Override
		public boolean hasStableIds() {
			return adapter.hasStableIds();
		}

		@Override
		public int getViewTypeCount() {
			return adapter.getViewTypeCount();
		}

		@Override
		public int getItemViewType(int position) {
			return adapter.getItemViewType(position);
		}

		@Override
		public boolean areAllItemsEnabled() {
			return adapter.areAllItemsEnabled();
		}

		@Override
		public boolean isEnabled(int position) {
			return adapter.isEnabled(position);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			MenuRow row = convertView instanceof MenuRow ? (MenuRow) convertView : null;
			View content = adapter.getView(position, row == null ? null : row.content, parent);
			// If nothing was recycled, or the wrapped adapter returned a different view, a new
			// menu is filled and a new row is built around the content; with no creator the menu
			// stays empty.
			if (row == null || content != row.content) {
				SwipeMenu menu = new SwipeMenu();
				if (menuCreator != null) {
					menuCreator.create(menu);
				}
				row = new MenuRow(getContext(), content, menu);
			}
			row.position = position;
			// A recycled row may still be scrolled open from its previous item. Closing it and
			// clearing openRow stops dispatchTouchEvent from treating it as an open menu for the
			// new item.
			row.close();
			if (row == openRow) {
				openRow = null;
			}
			return row;
		}
	}
}
