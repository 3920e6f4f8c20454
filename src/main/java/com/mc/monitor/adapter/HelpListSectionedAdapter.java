/*
 * Flattens sections into one list. Each section takes one header row followed by its article rows,
 * and every position-based method goes through locate to turn a flat position into a section and
 * an index inside it. headers gives each header's title and children gives the articles, both read
 * at the same section index, so headers needs at least as many entries as children.
 * getViewTypeCount and getItemViewType give headers and articles separate recycling pools, so
 * ListView hands getView a recycled view of the same kind it is about to bind.
 */
package com.mc.monitor.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.mc.monitor.R;
import com.mc.monitor.bean.HelpBean;
import com.mc.utils.pinnedheaderlistview.PinnedHeaderListView;

import java.util.List;

/**
 * 帮助中心分组列表：分组标题为组头，文章标题为行。持有传入的两个列表，不复制，
 * children 的每一项对应 headers 中同一下标的分组。
 */
public class HelpListSectionedAdapter extends BaseAdapter implements PinnedHeaderListView.PinnedSectionedHeaderAdapter {
	private static final int TYPE_HEADER = 0;
	private static final int TYPE_ITEM = 1;
	private Context context;
	private List<String> headers;
	private List<List<HelpBean>> children;

	public HelpListSectionedAdapter(Context context, List<String> headers, List<List<HelpBean>> children) {
		this.context = context;
		this.headers = headers;
		this.children = children;
	}

	@Override
	public int getCount() {
		// The row count comes from children alone: sections sized 2 and 3 give 3 + 4 = 7 rows, and
		// an empty section still adds its header row.
		int count = 0;
		for (int i = 0; i < children.size(); i++) {
			count += 1 + children.get(i).size();
		}
		return count;
	}

	/**
	 * 把整体位置换算成 {分组, 组内位置}，组头的组内位置为 -1
	 */
	private int[] locate(int position) {
		// Walks the sections, subtracting each section's rows (header plus articles). With sizes 2
		// and 3, position 3 becomes 0 in section 1 and gives its header {1, -1}. Position 6
		// becomes 3 and gives {1, 2}. Position 7 runs past the last section and throws.
		for (int section = 0; section < children.size(); section++) {
			int size = children.get(section).size();
			if (position <= size) {
				return new int[] { section, position - 1 };
			}
			position -= size + 1;
		}
		throw new IndexOutOfBoundsException();
	}

	@Override
	public boolean isSectionHeader(int position) {
		return locate(position)[1] == -1;
	}

	@Override
	public int getSectionForPosition(int position) {
		return locate(position)[0];
	}

	@Override
	public int getPositionInSectionForPosition(int position) {
		return locate(position)[1];
	}

	@Override
	public Object getItem(int position) {
		int[] at = locate(position);
		return at[1] == -1 ? headers.get(at[0]) : children.get(at[0]).get(at[1]);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public int getViewTypeCount() {
		return 2;
	}

	@Override
	public int getItemViewType(int position) {
		return isSectionHeader(position) ? TYPE_HEADER : TYPE_ITEM;
	}

	@Override
	public View getSectionHeaderView(int section, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.help_list_section, parent, false);
		}
		((TextView) convertView.findViewById(R.id.help_section_title)).setText(headers.get(section));
		return convertView;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		int[] at = locate(position);
		if (at[1] == -1) {
			return getSectionHeaderView(at[0], convertView, parent);
		}
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.help_list_item, parent, false);
		}
		((TextView) convertView.findViewById(R.id.help_item_title)).setText(children.get(at[0]).get(at[1]).getItem());
		return convertView;
	}
}
