/*
 * Binds each SetupValueBean to a three-column row of name, value and unit, re-reading the caller's
 * list on every call. A row is inflated only when none is recycled, and its views are looked up
 * again on each bind.
 */
package com.mc.monitor.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.mc.monitor.R;
import com.mc.monitor.bean.SetupValueBean;

import java.util.List;

/**
 * Rows of a setting's name and its current value: the value's label when it has one, else the
 * value and unit. The list is held, not copied.
 */
public class SettingChildListAdapter extends BaseAdapter {
	private Context context;
	private List<SetupValueBean> list;

	public SettingChildListAdapter(Context context, List<SetupValueBean> list) {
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
			convertView = LayoutInflater.from(context).inflate(R.layout.value_list_item, parent, false);
		}
		SetupValueBean bean = list.get(position);
		// For example, a currentValueText of On shows On with an empty unit. A null or empty text
		// with currentValue 25 and unit ℃ shows 25 and ℃.
		boolean hasText = bean.getCurrentValueText() != null && !bean.getCurrentValueText().equals("");
		((TextView) convertView.findViewById(R.id.value_item_name)).setText(bean.getUnitName());
		((TextView) convertView.findViewById(R.id.value_item_value)).setText(hasText ? bean.getCurrentValueText() : bean.getCurrentValue());
		((TextView) convertView.findViewById(R.id.value_item_unit)).setText(hasText ? "" : bean.getUnit());
		return convertView;
	}
}
