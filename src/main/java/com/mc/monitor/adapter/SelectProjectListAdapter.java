/*
 * Shows one project name per row from the caller's list, while getItem returns the whole
 * ProjectBean rather than just the name. A row is inflated only when no recycled view is given;
 * with no holder, the name TextView is looked up again on every bind.
 */
package com.mc.monitor.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.mc.monitor.R;
import com.mc.monitor.bean.ProjectBean;

import java.util.List;

/**
 * 选择项目列表：每行一个项目名称。持有传入的列表，不复制
 */
public class SelectProjectListAdapter extends BaseAdapter {
	private Context context;
	private List<ProjectBean> list;

	public SelectProjectListAdapter(Context context, List<ProjectBean> list) {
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
			convertView = LayoutInflater.from(context).inflate(R.layout.select_project_list_item, parent, false);
		}
		((TextView) convertView.findViewById(R.id.select_project_item_name)).setText(list.get(position).getName());
		return convertView;
	}
}
