/*
 * The constructor stacks header, refreshable view and footer, with the header and footer inflated
 * from one layout and starting hidden at height 0. onInterceptTouchEvent records the down position
 * and takes over the gesture once checkStartDrag sees a pull at the list's edge. onTouchEvent then
 * turns finger travel into a pulled height, and on release either starts a refresh or resets.
 * While mRefreshing is set, every touch is swallowed until onRefreshComplete clears it. mMode
 * picks both the pull direction and whether the header or the footer is used.
 */
package com.mc.utils.Pullrefresh;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.mc.monitor.R;

/**
 * A vertical layout holding a refreshable view between a header and a footer. Pulling the view
 * down at its top (PULL_FROM_START) or up at its end (PULL_FROM_END) by more than the header's
 * height and letting go starts a refresh: the listener is called and the header or footer stays
 * shown until onRefreshComplete.
 */
public abstract class PullToRefreshBase<T extends View> extends LinearLayout {

	public enum Mode {
		PULL_FROM_START, PULL_FROM_END
	}

	public interface OnRefreshListener<V extends View> {
		void onRefresh(PullToRefreshBase<V> refreshView);
	}

	/**
	 * The pulled height is the finger distance divided by this. A 250 px drag shows 125 px.
	 */
	private static final float FRICTION = 2.0f;

	private T mRefreshableView;
	private View mHeader, mFooter;
	private Mode mMode = Mode.PULL_FROM_START;
	private OnRefreshListener<T> mOnRefreshListener;
	private boolean mRefreshing = false;
	private boolean mBeingDragged = false;
	private float mInitialY;
	/**
	 * The last pulled height. It is compared with mThreshold on release.
	 */
	private int mPulled = 0;
	private final int mTouchSlop;
	private final int mThreshold;

	public PullToRefreshBase(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		// 60 dp in pixels; on a density-2 screen this is 120 px. It is also the height the header
		// or footer keeps while refreshing.
		mThreshold = (int) (60 * getResources().getDisplayMetrics().density);
		mRefreshableView = createRefreshableView(context);
		LayoutInflater inflater = LayoutInflater.from(context);
		mHeader = inflater.inflate(R.layout.pull_to_refresh_header_vertical, this, false);
		mFooter = inflater.inflate(R.layout.pull_to_refresh_header_vertical, this, false);
		addView(mHeader, new LayoutParams(LayoutParams.MATCH_PARENT, 0));
		// Weight 1 lets the list take all the height the header and footer leave.
		addView(mRefreshableView, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f));
		addView(mFooter, new LayoutParams(LayoutParams.MATCH_PARENT, 0));
		reset();
	}

	protected abstract T createRefreshableView(Context context);

	public final T getRefreshableView() {
		return mRefreshableView;
	}

	public final void setMode(Mode mode) {
		mMode = mode;
		// pullView depends on the mode, so a view shown for the old mode must be hidden here.
		reset();
	}

	public final void setOnRefreshListener(OnRefreshListener<T> listener) {
		mOnRefreshListener = listener;
	}

	/** Ends the refresh started by a pull and hides the header or footer again. */
	public final void onRefreshComplete() {
		mRefreshing = false;
		reset();
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// Returning true during a refresh keeps touches from the list, and onTouchEvent consumes
		// them too.
		if (mRefreshing) {
			return true;
		}
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			mInitialY = ev.getY();
			mBeingDragged = false;
			break;
		case MotionEvent.ACTION_MOVE:
			checkStartDrag(ev);
			break;
		}
		// Once a drag starts, true steals the gesture from the list, and the rest of it arrives in
		// onTouchEvent.
		return mBeingDragged;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (mRefreshing) {
			return true;
		}
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			mInitialY = ev.getY();
			mBeingDragged = false;
			// The down event is claimed only when the list sits at the pull edge, so later moves
			// reach this view only in that case.
			return isReadyForPull();
		case MotionEvent.ACTION_MOVE:
			checkStartDrag(ev);
			if (mBeingDragged) {
				// Distance is positive in the pull direction. Movement the other way is clamped to
				// 0 in the next line.
				float distance = mMode == Mode.PULL_FROM_START ? ev.getY() - mInitialY : mInitialY - ev.getY();
				showPull((int) (Math.max(0, distance) / FRICTION));
			}
			return true;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			if (mBeingDragged) {
				mBeingDragged = false;
				// For example, with mThreshold at 120, a drag of 250 px gives 125 and starts a
				// refresh, while 200 px gives 100 and resets.
				if (mPulled >= mThreshold) {
					startRefresh();
				} else {
					reset();
				}
			}
			return true;
		}
		return false;
	}

	/**
	 * A drag begins only when the list is at the edge and the finger has moved more than the touch
	 * slop in the pull direction. Once set, the flag stays on until up, cancel or reset.
	 */
	private void checkStartDrag(MotionEvent ev) {
		float dy = ev.getY() - mInitialY;
		if (!mBeingDragged && isReadyForPull()
				&& (mMode == Mode.PULL_FROM_START ? dy : -dy) > mTouchSlop) {
			mBeingDragged = true;
		}
	}

	/**
	 * A view that is not a list is always ready, and so is an empty list. For PULL_FROM_START, the
	 * first item must be shown and its top must not sit above the top padding. Otherwise, the last
	 * item must be shown with its bottom inside the bottom padding.
	 */
	private boolean isReadyForPull() {
		if (!(mRefreshableView instanceof AbsListView)) {
			return true;
		}
		AbsListView list = (AbsListView) mRefreshableView;
		int count = list.getCount();
		if (count == 0 || list.getChildCount() == 0) {
			return true;
		}
		if (mMode == Mode.PULL_FROM_START) {
			return list.getFirstVisiblePosition() == 0
					&& list.getChildAt(0).getTop() >= list.getPaddingTop();
		}
		View last = list.getChildAt(list.getChildCount() - 1);
		return list.getLastVisiblePosition() >= count - 1
				&& last.getBottom() <= list.getHeight() - list.getPaddingBottom();
	}

	private View pullView() {
		return mMode == Mode.PULL_FROM_START ? mHeader : mFooter;
	}

	/**
	 * Switches the label to "release" once the height reaches the threshold.
	 */
	private void showPull(int height) {
		mPulled = height;
		boolean fromEnd = mMode == Mode.PULL_FROM_END;
		int label;
		if (height >= mThreshold) {
			label = fromEnd ? R.string.pull_to_refresh_from_bottom_release_label : R.string.pull_to_refresh_release_label;
		} else {
			label = fromEnd ? R.string.pull_to_refresh_from_bottom_pull_label : R.string.pull_to_refresh_pull_label;
		}
		setPullView(height, label, false);
	}

	/**
	 * mRefreshing and the header or footer are set before the listener runs. An onRefreshComplete
	 * called from inside the listener therefore still hides them afterwards.
	 */
	private void startRefresh() {
		mRefreshing = true;
		setPullView(mThreshold, mMode == Mode.PULL_FROM_END ? R.string.pull_to_refresh_from_bottom_refreshing_label
				: R.string.pull_to_refresh_refreshing_label, true);
		if (mOnRefreshListener != null) {
			mOnRefreshListener.onRefresh(this);
		}
	}

	private void setPullView(int height, int label, boolean progress) {
		View v = pullView();
		((TextView) v.findViewById(R.id.pull_to_refresh_text)).setText(label);
		((ProgressBar) v.findViewById(R.id.pull_to_refresh_progress)).setVisibility(progress ? VISIBLE : GONE);
		// The height is changed through the layout params, so requestLayout is needed for it to
		// take effect.
		v.getLayoutParams().height = height;
		v.setVisibility(VISIBLE);
		v.requestLayout();
	}

	/**
	 * Clears the drag and hides both views, whichever mode is set.
	 */
	private void reset() {
		mPulled = 0;
		mBeingDragged = false;
		for (View v : new View[] { mHeader, mFooter }) {
			v.getLayoutParams().height = 0;
			v.setVisibility(GONE);
			v.requestLayout();
		}
	}
}
