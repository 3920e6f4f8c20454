/*
 * Fills each project row with the name, address text and description of the ProjectBean at that
 * position, reading the caller's list on every call so the rows follow its current contents. A
 * ViewHolder kept as the row's tag holds the three TextViews found on first inflation, so binding
 * a recycled row skips the findViewById lookups.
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
 * 我的项目列表：名称、地址与说明。持有传入的列表，不复制
 */
public class ProjectListAdapter extends BaseAdapter {
	private Context context;
	private List<ProjectBean> list;

	public ProjectListAdapter(Context context, List<ProjectBean> list) {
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
			convertView = LayoutInflater.from(context).inflate(R.layout.project_list_item, parent, false);
			holder = new ViewHolder();
			holder.name = (TextView) convertView.findViewById(R.id.project_item_name);
			holder.address = (TextView) convertView.findViewById(R.id.project_item_address);
			holder.content = (TextView) convertView.findViewById(R.id.project_item_content);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		ProjectBean bean = list.get(position);
		holder.name.setText(bean.getName());
		holder.address.setText(bean.getAddress());
		// The description line comes from projectContent; only the address text is shown, not
		// addressId.
		holder.content.setText(bean.getProjectContent());
		return convertView;
	}

	static class ViewHolder {
		TextView name, address, content;
	}
}
