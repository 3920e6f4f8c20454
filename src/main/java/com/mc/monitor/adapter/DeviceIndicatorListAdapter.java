package com.mc.monitor.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.mc.monitor.R;
import com.mc.monitor.bean.DeviceBean;

import java.util.List;

/**
 * Home's row of device numbers under the pages, one 64 dp cell per device; the cell of the device
 * shown is marked. The list is held, not copied.
 */
public class DeviceIndicatorListAdapter extends BaseAdapter {
	private Context context;
	private List<DeviceBean> list;
	private int selectedIndex = 0;

	public DeviceIndicatorListAdapter(Context context, List<DeviceBean> list) {
		this.context = context;
		this.list = list;
	}

	/** Marks the device at selectedIndex. */
	public void refreshData(int selectedIndex) {
		this.selectedIndex = selectedIndex;
		notifyDataSetChanged();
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
			convertView = LayoutInflater.from(context).inflate(R.layout.device_indicator_item, parent, false);
		}
		TextView number = (TextView) convertView.findViewById(R.id.device_indicator_number);
		number.setText((position + 1) + "");
		number.setSelected(position == selectedIndex);
		return convertView;
	}
}
