/*
 * Fills each alert row from the WarningBean at that position, reading the caller's list on every
 * call. The type view gets both its text and its colour on each bind from the same preWarning
 * test, so a recycled row never keeps the previous alert's kind. The message, date and time
 * strings are shown as given.
 */
package com.mc.monitor.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.mc.monitor.R;
import com.mc.monitor.bean.WarningBean;

import java.util.List;

/**
 * Rows of an alert: its kind (alertType 0 = pre-warning 预警, else alarm 报警, in its own colour),
 * message, date and time. The list is held, not copied.
 */
public class WarningListAdapter extends BaseAdapter {
	private Context context;
	private List<WarningBean> list;

	public WarningListAdapter(Context context, List<WarningBean> list) {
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
			convertView = LayoutInflater.from(context).inflate(R.layout.warning_list_item, parent, false);
		}
		WarningBean bean = list.get(position);
		TextView type = (TextView) convertView.findViewById(R.id.warning_item_type);
		// Only a type of exactly 0 counts as a pre-warning; 1, 2, -1 or any other value gets the
		// alarm label and colour.
		boolean preWarning = bean.getType() == 0;
		type.setText(preWarning ? R.string.warning_type_pre : R.string.warning_type_alert);
		type.setTextColor(context.getResources().getColor(preWarning ? R.color.warning_pre_color : R.color.warning_alert_color));
		((TextView) convertView.findViewById(R.id.warning_item_message)).setText(bean.getMessage());
		((TextView) convertView.findViewById(R.id.warning_item_date)).setText(bean.getDate());
		((TextView) convertView.findViewById(R.id.warning_item_time)).setText(bean.getTime());
		return convertView;
	}
}
