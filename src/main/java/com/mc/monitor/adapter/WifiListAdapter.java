/*
 * Lists ScanResult entries from the caller's list, one network per row, and getItem returns the
 * ScanResult itself. A row is inflated only when none is recycled, and both TextViews are found
 * again on each bind.
 */
package com.mc.monitor.adapter;

import android.content.Context;
import android.net.wifi.ScanResult;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.mc.monitor.R;

import java.util.List;

/**
 * WiFi 扫描结果列表，一行一个网络
 */
public class WifiListAdapter extends BaseAdapter {
	private Context context;
	private List<ScanResult> list;

	public WifiListAdapter(Context context, List<ScanResult> list) {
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
			convertView = LayoutInflater.from(context).inflate(R.layout.wifi_list_item, parent, false);
		}
		ScanResult result = list.get(position);
		((TextView) convertView.findViewById(R.id.wifi_ssid_text)).setText(result.SSID);
		((TextView) convertView.findViewById(R.id.wifi_info_text)).setText(result.level + " dBm  " + result.capabilities);
		return convertView;
	}
}
