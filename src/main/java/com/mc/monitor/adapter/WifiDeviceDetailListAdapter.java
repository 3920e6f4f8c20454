/*
 * Backs an ExpandableListView of live readings. groupList holds each group's title and childList
 * holds that group's readings at the same index, so childList needs at least as many entries as
 * groupList. Group rows show the title and switch the indicator image between its expanded and
 * collapsed forms on every bind. Child rows show a reading's name and its value joined to its
 * unit. Views are inflated only when none is recycled and are looked up again on each bind.
 */
package com.mc.monitor.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.mc.monitor.R;
import com.mc.monitor.bean.DeviceDetailChildBean;

import java.util.List;

/**
 * 实时数据列表：分组名，组内每项名称、数值和单位
 */
public class WifiDeviceDetailListAdapter extends BaseExpandableListAdapter {
	private Context context;
	private List<String> groupList;
	private List<List<DeviceDetailChildBean>> childList;

	public WifiDeviceDetailListAdapter(Context context, List<String> groupList,
			List<List<DeviceDetailChildBean>> childList) {
		this.context = context;
		this.groupList = groupList;
		this.childList = childList;
	}

	@Override
	public int getGroupCount() {
		return groupList.size();
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		return childList.get(groupPosition).size();
	}

	@Override
	public Object getGroup(int groupPosition) {
		return groupList.get(groupPosition);
	}

	@Override
	public Object getChild(int groupPosition, int childPosition) {
		return childList.get(groupPosition).get(childPosition);
	}

	@Override
	public long getGroupId(int groupPosition) {
		// Ids are the positions themselves: a group's id is its index, and a child's id is its
		// index inside its group.
		return groupPosition;
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		return childPosition;
	}

	@Override
	public boolean hasStableIds() {
		return true;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.device_detail_list_group_item, parent, false);
		}
		((TextView) convertView.findViewById(R.id.device_detail_group_item_name)).setText(groupList.get(groupPosition));
		((ImageView) convertView.findViewById(R.id.device_detail_group_item_expanded_indicator))
				.setBackgroundResource(isExpanded ? R.drawable.expanded_icon : R.drawable.unexpanded_icon);
		return convertView;
	}

	@Override
	public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.device_detail_list_child_item, parent, false);
		}
		DeviceDetailChildBean bean = childList.get(groupPosition).get(childPosition);
		((TextView) convertView.findViewById(R.id.device_detail_child_item_name)).setText(bean.getName());
		((TextView) convertView.findViewById(R.id.device_detail_child_item_value)).setText(bean.getValue() + bean.getUnit());
		return convertView;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		// Returning true lets child rows be clicked and selected.
		return true;
	}
}
