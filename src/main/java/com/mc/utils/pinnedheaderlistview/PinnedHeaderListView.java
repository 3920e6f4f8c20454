/*
 * The view is its own scroll listener. Each onScroll asks the adapter for the header of the first
 * visible row's section. It then measures and lays out that header outside the view tree and works
 * out how far the next section header pushes it up. dispatchDraw paints it over the children at
 * that offset. The pinned header and the section clicks work only when the adapter implements
 * PinnedSectionedHeaderAdapter. Positions passed to the adapter never count list header views.
 */
package com.mc.utils.pinnedheaderlistview;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;

/**
 * 分组列表：当前分组的标题固定在顶部，下一分组的标题到来时把它顶上去。
 * 适配器需实现 PinnedSectionedHeaderAdapter；点击回调给出分组号与组内位置。
 */
public class PinnedHeaderListView extends ListView implements AbsListView.OnScrollListener {

	public interface PinnedSectionedHeaderAdapter {
		boolean isSectionHeader(int position);

		int getSectionForPosition(int position);

		int getPositionInSectionForPosition(int position);

		View getSectionHeaderView(int section, View convertView, ViewGroup parent);
	}

	private PinnedSectionedHeaderAdapter mAdapter;
	private View mCurrentHeader;
	private float mHeaderOffset;

	public PinnedHeaderListView(Context context) {
		super(context);
		// super is called directly because this view is the listener. The pinned header updates
		// only while this remains the list's scroll listener.
		super.setOnScrollListener(this);
	}

	public PinnedHeaderListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		super.setOnScrollListener(this);
	}

	@Override
	public void setAdapter(ListAdapter adapter) {
		mAdapter = adapter instanceof PinnedSectionedHeaderAdapter ? (PinnedSectionedHeaderAdapter) adapter : null;
		// Dropped so that a header view built by the old adapter is not passed to the new one as
		// convertView.
		mCurrentHeader = null;
		super.setAdapter(adapter);
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		// Makes positions match the adapter's data by removing list header views from the count.
		firstVisibleItem -= getHeaderViewsCount();
		// No pinned header is shown while a list header or footer view is the first visible row.
		if (mAdapter == null || visibleItemCount == 0 || firstVisibleItem < 0 || firstVisibleItem >= totalItemCount - getHeaderViewsCount()) {
			mCurrentHeader = null;
			return;
		}
		int section = mAdapter.getSectionForPosition(firstVisibleItem);
		// 每次都重新绑定标题，数据刷新后标题文字随之更新
		mCurrentHeader = mAdapter.getSectionHeaderView(section, mCurrentHeader, this);
		int widthSpec = MeasureSpec.makeMeasureSpec(getWidth() - getPaddingLeft() - getPaddingRight(), MeasureSpec.EXACTLY);
		ViewGroup.LayoutParams lp = mCurrentHeader.getLayoutParams();
		// A fixed layout height is used exactly. Otherwise the header is measured with no height
		// limit and takes its own height.
		int heightSpec = lp != null && lp.height > 0 ? MeasureSpec.makeMeasureSpec(lp.height, MeasureSpec.EXACTLY)
				: MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
		mCurrentHeader.measure(widthSpec, heightSpec);
		// The view is never attached, so it is placed at 0,0 by hand. dispatchDraw moves it with a
		// translate.
		mCurrentHeader.layout(0, 0, mCurrentHeader.getMeasuredWidth(), mCurrentHeader.getMeasuredHeight());
		// 下一分组的标题进入顶部区域时，把固定标题向上推
		mHeaderOffset = 0;
		// Stops at the first section header below the top row. For example, with the pinned header
		// 40 px tall and the next header's top at 25 px, the offset is -15, and the pinned header
		// is drawn 15 px higher.
		for (int i = 1; i < visibleItemCount; i++) {
			int pos = firstVisibleItem + i;
			if (pos < totalItemCount - getHeaderViewsCount() && mAdapter.isSectionHeader(pos)) {
				// Child index i is the row i places below the first visible one.
				View next = getChildAt(i);
				if (next != null && next.getTop() < mCurrentHeader.getMeasuredHeight()) {
					mHeaderOffset = next.getTop() - mCurrentHeader.getMeasuredHeight();
				}
				break;
			}
		}
		invalidate();
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		if (mCurrentHeader == null || mAdapter == null) {
			return;
		}
		int saved = canvas.save();
		canvas.translate(getPaddingLeft(), mHeaderOffset);
		// Clipping to the header's height keeps the view from drawing outside its own bounds.
		canvas.clipRect(0, 0, getWidth(), mCurrentHeader.getMeasuredHeight());
		mCurrentHeader.draw(canvas);
		canvas.restoreToCount(saved);
	}

	/**
	 * 点击回调：普通行给出分组号与组内位置，标题行给出分组号
	 */
	public static abstract class OnItemClickListener implements AdapterView.OnItemClickListener {

		@Override
		public void onItemClick(AdapterView<?> adapterView, View view, int rawPosition, long id) {
			PinnedHeaderListView listView = (PinnedHeaderListView) adapterView;
			// Clicks on list header views give a negative position and, like clicks with an
			// adapter that is not sectioned, are dropped.
			int position = rawPosition - listView.getHeaderViewsCount();
			PinnedSectionedHeaderAdapter adapter = listView.mAdapter;
			if (adapter == null || position < 0) {
				return;
			}
			int section = adapter.getSectionForPosition(position);
			if (adapter.isSectionHeader(position)) {
				onSectionClick(adapterView, view, section, id);
			} else {
				onItemClick(adapterView, view, section, adapter.getPositionInSectionForPosition(position), id);
			}
		}

		public abstract void onItemClick(AdapterView<?> adapterView, View view, int section, int position, long id);

		public abstract void onSectionClick(AdapterView<?> adapterView, View view, int section, long id);
	}
}
