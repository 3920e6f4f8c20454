/*
 * Flat list adapter that binds each DeviceDetailChildBean to a row of name, value and unit text
 * views. It inflates the row only when no recycled view is offered. Item ids are positions, so an
 * id changes when the list is reordered.
 */
package com.mc.monitor.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.mc.monitor.R;
import com.mc.monitor.bean.DeviceDetailChildBean;

import java.util.List;

/** Rows of name, value and unit. The list is held, not copied. */
public class DeviceDetailChildListAdapter extends BaseAdapter {
	private Context context;
	private List<DeviceDetailChildBean> list;

	public DeviceDetailChildListAdapter(Context context, List<DeviceDetailChildBean> list) {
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
			// A row is inflated only when none is recycled. All three texts are rewritten below,
			// so no old value survives reuse.
			convertView = LayoutInflater.from(context).inflate(R.layout.value_list_item, parent, false);
		}
		DeviceDetailChildBean bean = list.get(position);
		((TextView) convertView.findViewById(R.id.value_item_name)).setText(bean.getName());
		((TextView) convertView.findViewById(R.id.value_item_value)).setText(bean.getValue());
		((TextView) convertView.findViewById(R.id.value_item_unit)).setText(bean.getUnit());
		return convertView;
	}
}
