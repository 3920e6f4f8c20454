/*
 * Binds value groups and their rows to an ExpandableListView for display only. Group headers show
 * the name and the expand icon. Child rows show the name and the value joined with its unit. Ids
 * are positions, and isChildSelectable returns false, so children do not react to clicks.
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
import com.mc.monitor.bean.DeviceDetailGroupBean;

import java.util.List;

/**
 * Read-only detail list of a device: value groups, each with rows of name and value plus unit.
 * The lists are held, not copied; childList has one entry per index of groupList.
 */
public class DeviceDetailListAdapter extends BaseExpandableListAdapter {
	private Context context;
	private List<DeviceDetailGroupBean> groupList;
	private List<List<DeviceDetailChildBean>> childList;

	public DeviceDetailListAdapter(Context context, List<DeviceDetailGroupBean> groupList,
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
		// Position ids shift when groups are inserted or removed. hasStableIds returns false to
		// match.
		return groupPosition;
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		return childPosition;
	}

	@Override
	public boolean hasStableIds() {
		return false;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.device_detail_list_group_item, parent, false);
		}
		((TextView) convertView.findViewById(R.id.device_detail_group_item_name))
				.setText(groupList.get(groupPosition).getName());
		((ImageView) convertView.findViewById(R.id.device_detail_group_item_expanded_indicator))
				.setBackgroundResource(isExpanded ? R.drawable.expanded_icon : R.drawable.unexpanded_icon);
		return convertView;
	}

	@Override
	public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView,
			ViewGroup parent) {
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.device_detail_list_child_item, parent, false);
		}
		// Read from the caller's list on each bind, so updated values appear once the adapter is
		// notified.
		DeviceDetailChildBean bean = childList.get(groupPosition).get(childPosition);
		((TextView) convertView.findViewById(R.id.device_detail_child_item_name)).setText(bean.getName());
		TextView value = (TextView) convertView.findViewById(R.id.device_detail_child_item_value);
		// DeviceCenterListAdapter hides this field in the same child layout, so this adapter makes
		// it visible itself instead of relying on the layout default. Value and unit are joined
		// with no space, so "12.5" and "V" show as "12.5V".
		value.setVisibility(View.VISIBLE);
		value.setText(bean.getValue() + bean.getUnit());
		return convertView;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		// Returning false keeps child taps from being delivered, so this list is read-only.
		return false;
	}
}
