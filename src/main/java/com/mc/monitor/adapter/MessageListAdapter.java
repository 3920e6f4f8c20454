/*
 * Binds the MessageBean at each position to a row, reading the caller's list on every call, so the
 * list shows that list's current size and contents. getView inflates a row only when nothing is
 * recycled and keeps its three TextViews in a ViewHolder set as the view's tag. On reuse it takes
 * the holder back from the tag instead of searching the layout again.
 */
package com.mc.monitor.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.mc.monitor.R;
import com.mc.monitor.bean.MessageBean;

import java.util.List;

/** 消息中心列表：标题、内容、时间 */
public class MessageListAdapter extends BaseAdapter {
	private Context context;
	private List<MessageBean> list;

	public MessageListAdapter(Context context, List<MessageBean> list) {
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
			convertView = LayoutInflater.from(context).inflate(R.layout.message_list_item, parent, false);
			holder = new ViewHolder();
			holder.title = (TextView) convertView.findViewById(R.id.message_title_text);
			holder.content = (TextView) convertView.findViewById(R.id.message_content_text);
			holder.time = (TextView) convertView.findViewById(R.id.message_time_text);
			convertView.setTag(holder);
		} else {
			// Recycled rows come from this adapter's own inflation, so their tag holds the
			// ViewHolder set above.
			holder = (ViewHolder) convertView.getTag();
		}
		MessageBean bean = list.get(position);
		holder.title.setText(bean.getTitle());
		holder.content.setText(bean.getContent());
		holder.time.setText(bean.getTime());
		return convertView;
	}

	static class ViewHolder {
		TextView title, content, time;
	}
}
