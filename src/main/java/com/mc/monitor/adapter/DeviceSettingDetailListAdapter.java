/*
 * Binds setting groups and their SetupValueBean children to an ExpandableListView, with each child
 * showing its name and current value. Every child row gets a fresh click listener. The listener
 * builds an intent for DeviceControlActivity from the setting's range, mode, unit, command and
 * current values, together with the id, sid, controller and name of
 * DeviceDetailActivity.instance.mainControlBean. An enabled adapter therefore needs that instance
 * and its mainControlBean to be set by the time a row is tapped.
 */
package com.mc.monitor.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.mc.monitor.DeviceControlActivity;
import com.mc.monitor.DeviceDetailActivity;
import com.mc.monitor.R;
import com.mc.monitor.bean.DeviceBean;
import com.mc.monitor.bean.DeviceDetailGroupBean;
import com.mc.monitor.bean.SetupValueBean;

import java.io.Serializable;
import java.util.List;

/**
 * DeviceDetailActivity's settings tab: setting groups with their settings. Tapping a setting opens
 * DeviceControlActivity for it on the device of DeviceDetailActivity, or, when the adapter was made
 * with isEnable false (device offline), only shows the offline toast.
 */
public class DeviceSettingDetailListAdapter extends BaseExpandableListAdapter {
	private Context context;
	private List<DeviceDetailGroupBean> groupList;
	private List<List<SetupValueBean>> childList;
	/**
	 * Fixed at construction with no setter, so a change in the device's online state needs a new
	 * adapter.
	 */
	private boolean isEnable;

	public DeviceSettingDetailListAdapter(Context context, List<DeviceDetailGroupBean> groupList,
			List<List<SetupValueBean>> childList, boolean isEnable) {
		this.context = context;
		this.groupList = groupList;
		this.childList = childList;
		this.isEnable = isEnable;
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
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.device_detail_list_group_item, parent, false);
		}
		((TextView) convertView.findViewById(R.id.device_detail_group_item_name)).setText(groupList.get(groupPosition).getName());
		((ImageView) convertView.findViewById(R.id.device_detail_group_item_expanded_indicator))
				.setBackgroundResource(isExpanded ? R.drawable.expanded_icon : R.drawable.unexpanded_icon);
		return convertView;
	}

	@Override
	public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.device_detail_list_child_item, parent, false);
		}
		// Declared final so that the click listener created below captures this row's bean.
		final SetupValueBean bean = childList.get(groupPosition).get(childPosition);
		// Non-empty display text wins. Otherwise the raw value and the unit are joined, so 30 and
		// "s" show as "30s".
		boolean hasText = bean.getCurrentValueText() != null && !bean.getCurrentValueText().equals("");
		((TextView) convertView.findViewById(R.id.device_detail_child_item_name)).setText(bean.getUnitName());
		((TextView) convertView.findViewById(R.id.device_detail_child_item_value))
				.setText(hasText ? bean.getCurrentValueText() : bean.getCurrentValue() + bean.getUnit());
		// A new listener replaces the old one on each bind, so a recycled row always opens the
		// setting it currently shows.
		convertView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// When the adapter was built offline, the tap shows the offline toast and opens
				// nothing.
				if (!isEnable) {
					Toast.makeText(context, context.getResources().getString(R.string.device_offline_setting_text), Toast.LENGTH_SHORT).show();
					return;
				}
				// Read when the row is tapped, not when it is bound, so it follows the device
				// currently held by the detail screen. It must be non-null here.
				DeviceBean device = DeviceDetailActivity.instance.mainControlBean;
				Intent intent = new Intent(context, DeviceControlActivity.class);
				// Both lists are cast to Serializable for the extras, so their runtime types must
				// implement Serializable or the cast throws.
				intent.putExtra("rangeList", (Serializable) bean.getRangeList());
				intent.putExtra("modeType", bean.getModeType());
				intent.putExtra("unit", bean.getUnit());
				intent.putExtra("unitName", bean.getUnitName());
				intent.putExtra("setupId", bean.getId());
				intent.putExtra("cmd", bean.getCmd());
				intent.putExtra("valueTextList", (Serializable) bean.getValueTextList());
				intent.putExtra("deviceId", device.getId());
				intent.putExtra("sid", device.getSid());
				intent.putExtra("controllerId", device.getControllerId());
				intent.putExtra("settingName", bean.getUnitName());
				// The current value and its display text are both passed, so the control screen
				// can start from the setting's present state.
				intent.putExtra("setValue", bean.getCurrentValue());
				intent.putExtra("setValueText", bean.getCurrentValueText());
				intent.putExtra("deviceName", device.getName());
				context.startActivity(intent);
			}
		});
		return convertView;
	}
}
