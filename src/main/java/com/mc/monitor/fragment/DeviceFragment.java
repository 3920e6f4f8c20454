/*
 * Shows the user's projects and their monitors in a pull-to-refresh expandable list. The view is
 * inflated once and kept; later onCreateView calls detach it from its old parent and return it
 * again. HttpConn posts StaticMember.userId, parses the JSON reply into the parallel groupList and
 * childList, and tells the shared DeviceCenterListAdapter to redraw. A load runs when the view is
 * first built if StaticMember.NORMAL_FLAG is 1, and again on each pull; the top-right button opens
 * AddProjectActivity.
 */
package com.mc.monitor.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.mc.monitor.AddProjectActivity;
import com.mc.monitor.R;
import com.mc.monitor.adapter.DeviceCenterListAdapter;
import com.mc.monitor.bean.DeviceChildBean;
import com.mc.monitor.bean.DeviceGroupBean;
import com.mc.util.StaticMember;
import com.mc.utils.Http.HttpRequest;
import com.mc.utils.Http.HttpRequestCallback;
import com.mc.utils.Pullrefresh.PullToRefreshBase;
import com.mc.utils.Pullrefresh.PullToRefreshExpandableListView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class DeviceFragment extends Fragment implements View.OnClickListener {
	/**
	 * Cached across onCreateView calls, so the list, adapter and loaded data survive as long as
	 * this fragment object does.
	 */
	View view = null;
	private TextView activityTitle;
	private ImageButton backBtn;
	private ImageButton rightBtn;
	private PullToRefreshExpandableListView listView;
	
	private DeviceCenterListAdapter adapter;
	private Context context;
	
	/**
	 * Both lists are passed by reference to the adapter, so HttpConn edits them in place and calls
	 * notifyDataSetChanged rather than building a new adapter.
	 */
	private List<DeviceGroupBean> groupList = new ArrayList<DeviceGroupBean>();
	private List<List<DeviceChildBean>> childList = new ArrayList<List<DeviceChildBean>>();
	
	
	/**
	 * Set in onCreate and never cleared in this class, so it points at the most recently created
	 * fragment even after that one is destroyed.
	 */
	public static DeviceFragment instance;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		instance = this;
		context = this.getActivity();
	}

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		if(view == null){
			view = inflater.inflate(R.layout.device_center, null);
			initView(view);
		}else{
			// A kept view may still be attached to the previous container; removing it first
			// avoids the IllegalStateException raised when a view that has a parent is added
			// again.
			ViewGroup parent = (ViewGroup) view.getParent();
			if(parent != null){
				parent.removeView(view);
			}
		}
		return view;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
	}

	private void initView(View view){
		activityTitle = (TextView) view.findViewById(R.id.title_bar_name);
		backBtn = (ImageButton) view.findViewById(R.id.title_top_left);
		rightBtn = (ImageButton) view.findViewById(R.id.title_top_right);
		listView = (PullToRefreshExpandableListView) view.findViewById(R.id.device_expanded_list_view);
		
		activityTitle.setText(getResources().getString(R.string.deivce_center_text));
		backBtn.setVisibility(View.GONE);
		rightBtn.setOnClickListener(this);
		
		adapter = new DeviceCenterListAdapter(context, groupList, childList);
		listView.getRefreshableView().setAdapter(adapter);
		listView.getRefreshableView().setGroupIndicator(null);

		listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ExpandableListView>(){

			@Override
			public void onRefresh(PullToRefreshBase<ExpandableListView> refreshView) {
				// Every pull passes true, so a successful reply replaces the lists instead of
				// appending to them.
				HttpConn(true);
			}
			
		});
		
		// Only when NORMAL_FLAG is 1 does the list load by itself; otherwise it stays empty until
		// the user pulls.
		if(StaticMember.NORMAL_FLAG == 1){
			HttpConn(true);
		}
	}

	@Override
	public void onClick(View v) {
		Intent intent = new Intent();
		switch(v.getId()){
		case R.id.title_top_right:
			intent.setClass(context, AddProjectActivity.class);
			intent.putExtra("action", 0);
			intent.putExtra("from", 0);
			startActivity(intent);
			break;
		}
		
	}

	/**
	 * With isUpdate true the lists are cleared only after a code-1 reply arrives, so a failed
	 * request leaves the old data on screen; with false, new projects are appended.
	 */
	public void HttpConn(final boolean isUpdate){
		HttpRequest httpRequest = new HttpRequest(context, new HttpRequestCallback<String>() {

			@Override
			public void onResult(String result) {
				// Called first for every reply, including null and failures, so the pull spinner
				// always stops.
				listView.onRefreshComplete();
				if(result == null){
					Toast.makeText(context, "数据获取失败！！", Toast.LENGTH_SHORT).show();
				}else{
					try{
						JSONObject json = new JSONObject(result);
						int code = json.getInt("code");
						// Any other code shows the failure toast and leaves the lists untouched.
						if(code == 1){
							JSONArray jarray = json.getJSONArray("monitorList");
							
							if(isUpdate){
								groupList.clear();
								childList.clear();
							}
							// An empty monitorList leaves the lists empty (on an update) and shows
							// the no-data toast.
							if(jarray.length() > 0){
								for(int i = 0; i < jarray.length(); i++){
									DeviceGroupBean gBean = new DeviceGroupBean();
									JSONObject jobj = jarray.getJSONObject(i);
									// getInt, getString and getJSONArray throw JSONException on a
									// missing key, which ends parsing and goes to the catch block.
									gBean.setId(jobj.getInt("pId"));
									gBean.setName(jobj.getString("pName"));
									JSONArray childJarray = jobj.getJSONArray("monList");
									List<DeviceChildBean> list = new ArrayList<DeviceChildBean>();
									for(int j = 0; j < childJarray.length(); j++){
										JSONObject childJobj = childJarray.getJSONObject(j);
										DeviceChildBean cBean = new DeviceChildBean();
										cBean.setId(childJobj.getInt("mId"));
										cBean.setName(childJobj.getString("mName"));
										list.add(cBean);
									}
									// groupList and childList are appended in step, after the
									// project's monitors are read. Index i in both lists must
									// describe the same project.
									groupList.add(gBean);
									childList.add(list);
								}
								adapter.notifyDataSetChanged();
							}else{
								adapter.notifyDataSetChanged();
								Toast.makeText(context, getResources().getString(R.string.no_data_text), Toast.LENGTH_SHORT).show();
							}
						}else{
							Toast.makeText(context, getResources().getString(R.string.get_data_fail_text), Toast.LENGTH_SHORT).show();
						}
					}catch(Exception e){
						// The list shows the projects read before the error.
						adapter.notifyDataSetChanged();
						Toast.makeText(context, "数据获取失败！！", Toast.LENGTH_SHORT).show();
						e.printStackTrace();
					}
				}
			}
		});
		String url = "http://monitor.example:5017//tools/Equipment/EquipShow.ashx";
		String[] keys = new String[]{"userId"};
		// keys and values are matched by index, so "userId" pairs with the id converted to a
		// string.
		String[] values = new String[]{StaticMember.userId+""};
		httpRequest.postForJSON(url, keys, values, false);
	}
}
