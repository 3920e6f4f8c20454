/*
 * Flat adapter for a grid that shows one cell per DeviceDetailGroupBean with its name. It reuses
 * recycled cells and uses the position as the item id.
 */
package com.mc.monitor.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.mc.monitor.R;
import com.mc.monitor.bean.DeviceDetailGroupBean;

import java.util.List;

/** Grid cells with the group names. The list is held, not copied. */
public class DeviceDetailGroupListAdapter extends BaseAdapter {
	private Context context;
	private List<DeviceDetailGroupBean> list;

	public DeviceDetailGroupListAdapter(Context context, List<DeviceDetailGroupBean> list) {
		this.context = context;
		this.list = list;
	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public Object getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			// A cell is inflated only when the grid has none to recycle. The name is always
			// rewritten, so reused cells show no stale text.
			convertView = LayoutInflater.from(context).inflate(R.layout.device_detail_group_cell, parent, false);
		}
		((TextView) convertView.findViewById(R.id.group_cell_name)).setText(list.get(position).getName());
		return convertView;
	}
}
