/*
 * Feeds an ExpandableListView whose groups are plain strings and whose children are SetupValueBean
 * settings, with childList.get(g) holding the children of groupList.get(g). Group rows show the
 * name and an expanded or collapsed icon. Child rows show only the unit name. Tapping a child
 * shows an offline toast if the adapter was built with isEnable false; otherwise it opens
 * WifiDeviceControlActivity with the setting's fields as extras. The sid extra is read from
 * WifiDeviceDetailActivity.instance at click time, so that activity must already exist and hold a
 * mainControlBean.
 */
package com.mc.monitor.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.mc.monitor.R;
import com.mc.monitor.WifiDeviceControlActivity;
import com.mc.monitor.WifiDeviceDetailActivity;
import com.mc.monitor.bean.SetupValueBean;

import java.io.Serializable;
import java.util.List;

public class WifiDeviceSettingDetailListAdapter extends BaseExpandableListAdapter{
	private Context context;
	private List<String> groupList;
	/**
	 * Must match groupList in size and order: getChildrenCount and getChild index it by group
	 * position, so a group with no matching entry throws IndexOutOfBoundsException.
	 */
	private List<List<SetupValueBean>> childList;
	/**
	 * Set only by the constructor, so changing the online state means building a new adapter.
	 */
	private boolean isEnable = true;
	/**
	 * Both selected positions start at -1 and change only through setSelectedPosition.
	 */
	private int selectedGroupPosition = -1;
	private int selectedChildPosition = -1;
	
	public WifiDeviceSettingDetailListAdapter(Context context, List<String> groupList, 
			List<List<SetupValueBean>> childList, boolean isEnable){
		this.context = context;
		this.groupList = groupList;
		this.childList = childList;
		this.isEnable = isEnable;
	}
	
	
	@Override
	public Object getChild(int groupPosition, int childPosition) {
		return childList.get(groupPosition).get(childPosition);
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		return childPosition;
	}

	@Override
	public View getChildView(final int groupPosition, final int childPosition, boolean isLastChild,
			View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		// Inflate and look up the two TextViews only for a fresh row; a recycled row brings its
		// ViewHolder in its tag, which skips the findViewById calls.
		if(convertView == null){
			holder = new ViewHolder();
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(R.layout.device_detail_list_child_item, parent, false);
			holder.name = (TextView) convertView.findViewById(R.id.device_detail_child_item_name);
			holder.value = (TextView) convertView.findViewById(R.id.device_detail_child_item_value);
			convertView.setTag(holder);
		}else{
			holder = (ViewHolder) convertView.getTag();
		}
		
		holder.name.setText(childList.get(groupPosition).get(childPosition).getUnitName());
		// Hidden on every bind, so no child row ever shows the value view, recycled or not.
		holder.value.setVisibility(View.GONE);
		
		// A new listener replaces the recycled row's old one on each bind, so the captured
		// groupPosition and childPosition are always this row's.
		convertView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				if(!isEnable){
					Toast.makeText(context, context.getResources().getString(R.string.device_offline_setting_text), Toast.LENGTH_SHORT).show();
				} else{
					Intent intent = new Intent();
					intent.setClass(context, WifiDeviceControlActivity.class);
					// The list returned by getRangeList must implement Serializable, or this cast
					// throws ClassCastException when the row is tapped.
					intent.putExtra("rangeList", (Serializable)childList.get(groupPosition).get(childPosition).getRangeList());
					intent.putExtra("modeType", childList.get(groupPosition).get(childPosition).getModeType());
					intent.putExtra("unit", childList.get(groupPosition).get(childPosition).getUnit());
					intent.putExtra("unitName", childList.get(groupPosition).get(childPosition).getUnitName());
					// Read at click time from the static instance; if WifiDeviceDetailActivity has
					// not set it, this line throws NullPointerException.
					intent.putExtra("sid", WifiDeviceDetailActivity.instance.mainControlBean.getSid());
					// The unit name is sent twice, under both "unitName" and "settingName".
					intent.putExtra("settingName", childList.get(groupPosition).get(childPosition).getUnitName());
					intent.putExtra("setValue", childList.get(groupPosition).get(childPosition).getCurrentValue());
					intent.putExtra("FCode", childList.get(groupPosition).get(childPosition).getFCode());
					intent.putExtra("valueText", childList.get(groupPosition).get(childPosition).getValueText());
					intent.putExtra("rangeMin", childList.get(groupPosition).get(childPosition).getRangeMin());
					intent.putExtra("rangeMax", childList.get(groupPosition).get(childPosition).getRangeMax());
					intent.putExtra("address", childList.get(groupPosition).get(childPosition).getAddress());
					context.startActivity(intent);
				}
				
			}
		});
		
		return convertView;
	}

	/**
	 * Replaces both positions together, so the pair never mixes values from two calls.
	 */
	protected void setSelectedPosition(int selectedGroupPosition, int selectedChildPosition) {
		this.selectedGroupPosition = selectedGroupPosition;
		this.selectedChildPosition = selectedChildPosition;
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		return childList.get(groupPosition).size();
	}

	@Override
	public Object getGroup(int groupPosition) {
		return groupList.get(groupPosition);
	}

	@Override
	public int getGroupCount() {
		return groupList.size();
	}

	@Override
	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
		GroupViewHolder gHolder = null;
		if(convertView == null){
			gHolder = new GroupViewHolder();
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(R.layout.device_detail_list_group_item, parent, false);
			gHolder.group = (TextView) convertView.findViewById(R.id.device_detail_group_item_name);
			gHolder.expand = (ImageView) convertView.findViewById(R.id.device_detail_group_item_expanded_indicator);
			convertView.setTag(gHolder);
		}else{
			gHolder = (GroupViewHolder) convertView.getTag();
		}
		
		// The icon is chosen again on every bind, so a recycled group row never keeps the icon of
		// its earlier group.
		if(isExpanded){
			gHolder.expand.setBackgroundResource(R.drawable.expanded_icon);
		}else{
			gHolder.expand.setBackgroundResource(R.drawable.unexpanded_icon);
		}
		gHolder.group.setText(groupList.get(groupPosition));
		
		return convertView;
	}

	@Override
	public boolean hasStableIds() {
		return true;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}
	
	/**
	 * Both holders cache the views of one inflated row, so each row is searched only once.
	 */
	static class ViewHolder{
		TextView name;
		TextView value;
	}
	
	static class GroupViewHolder{
		TextView group;
		ImageView expand;
	}
}
