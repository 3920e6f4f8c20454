/*
 * Fills each monitor row from the MonitorBean at that position, reading the caller's list
 * directly. The first inflation finds the four TextViews and stores them in a ViewHolder as the
 * row's tag, and recycled rows reuse that holder. Only the name, project name, type name and SID
 * code are read here.
 */
package com.mc.monitor.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.mc.monitor.R;
import com.mc.monitor.bean.MonitorBean;

import java.util.List;

/**
 * 我的监控点列表：名称、所属项目、类型与SID。持有传入的列表，不复制
 */
public class MonitorListAdapter extends BaseAdapter {
	private Context context;
	private List<MonitorBean> list;

	public MonitorListAdapter(Context context, List<MonitorBean> list) {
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
		ViewHolder holder;
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.monitor_list_item, parent, false);
			holder = new ViewHolder();
			holder.name = (TextView) convertView.findViewById(R.id.monitor_item_name);
			holder.project = (TextView) convertView.findViewById(R.id.monitor_item_project);
			holder.type = (TextView) convertView.findViewById(R.id.monitor_item_type);
			holder.sid = (TextView) convertView.findViewById(R.id.monitor_item_sid);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		MonitorBean bean = list.get(position);
		holder.name.setText(bean.getName());
		holder.project.setText(bean.getProject());
		holder.type.setText(bean.getMonitorTypeName());
		// The code gets a fixed SID: prefix, so a code of 1001 shows as SID:1001; string
		// concatenation turns a null code into SID:null.
		holder.sid.setText("SID:" + bean.getSidCode());
		return convertView;
	}

	static class ViewHolder {
		TextView name, project, type, sid;
	}
}
