/*
 * Lists the current user's projects, fetched by posting the user id to a server and turning the
 * reply's projectList into ProjectBean entries in a list shared with the adapter. Tapping an entry
 * opens AddProjectActivity in edit mode with that project's fields, and the right title button
 * opens it in add mode. Neither launch asks for a result, so a reload goes through refreshData.
 * That posts message 1 to a Handler, which calls HttpConn(true) to clear and refill the list.
 */
package com.mc.monitor;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.mc.monitor.adapter.ProjectListAdapter;
import com.mc.monitor.bean.ProjectBean;
import com.mc.util.ApplicationList;
import com.mc.util.StaticMember;
import com.mc.utils.Http.HttpRequest;
import com.mc.utils.Http.HttpRequestCallback;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class MyProjectActivity extends Activity implements View.OnClickListener, AdapterView.OnItemClickListener {
	/**
	 * Set to this activity in onCreate, giving other code a way to reach refreshData.
	 */
	public static MyProjectActivity instance = null;
	private Context context = null;
	private TextView activityTitle = null;
	private ImageButton backBtn = null;
	private ImageButton rightBtn = null;//右侧按钮
	private ListView listView = null;
	private ProjectListAdapter adapter = null;
	/**
	 * Mutated in place and handed to the adapter in init, so the adapter always reads its current
	 * contents.
	 */
	private List<ProjectBean> list = new ArrayList<ProjectBean>();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.my_project_list);
		instance = this;
		context = this;
		ApplicationList.getInstance().addActivity(this);
		
		findView();
		init();
	}

	private void findView() {
		activityTitle = (TextView)findViewById(R.id.title_bar_name);
		backBtn = (ImageButton)findViewById(R.id.title_top_left);
		rightBtn = (ImageButton)findViewById(R.id.title_top_right);
		listView = (ListView)findViewById(R.id.my_project_list_view);
	}
	
	private void init() {
		activityTitle.setText(getResources().getString(R.string.my_project_text));
		backBtn.setOnClickListener(this);
		rightBtn.setOnClickListener(this);
		// Attached before the first load so that notifyDataSetChanged in the callback has an
		// adapter to refresh.
		adapter = new ProjectListAdapter(context, list);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);
        
		// A flag of 0 closes the screen without loading anything.
		if (StaticMember.NORMAL_FLAG == 0) {
			finish();
		} else {
			HttpConn(true);//显示数据
		}
	}
	
	/**
	 * Copies the tapped project's id, name, address id, address and content into the extras; the
	 * position indexes list directly, matching the adapter's order.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Intent intent = new Intent();
		intent.setClass(context, AddProjectActivity.class);
		intent.putExtra("action", 1);//修改
		intent.putExtra("from", 1);
		Bundle bundle = new Bundle();
		bundle.putInt("id", list.get(position).getId());
		bundle.putString("name", list.get(position).getName());
		bundle.putInt("addressId", list.get(position).getAddressId());
		bundle.putString("address", list.get(position).getAddress());
		bundle.putString("content", list.get(position).getProjectContent());
		intent.putExtras(bundle);
        startActivity(intent);
	}
	
	@Override
	public void onClick(View v) {
		Intent intent = new Intent();
		switch (v.getId()) {
		case R.id.title_top_right://右侧按钮
			intent.setClass(context, AddProjectActivity.class);
			intent.putExtra("action", 0);	//新增
			intent.putExtra("from", 1);
			startActivity(intent);
			break;
		case R.id.title_top_left://返回
			finish();
			break;
		default:
			break;
		}
	}
	
	/**
	 * 
	 * @param isUpdate	是否更新，true，更新
	 */
	public void HttpConn(final boolean isUpdate) {
		// A null reply, a code other than 1, or any exception from parsing (bad JSON, missing key)
		// each end in a toast.
		HttpRequest httpRequest = new HttpRequest(context, new HttpRequestCallback<String>() {
			@Override
			public void onResult(String result) {
				if (result == null) {
	            	Toast.makeText(context, "数据获取失败！！", Toast.LENGTH_SHORT).show();
				} else {
					try {
						JSONObject json = new JSONObject(result);
						if (json.getInt("code") == 1) {
							JSONArray jarray = json.getJSONArray("projectList");
							// With isUpdate true the list is emptied first, so the reply replaces
							// the entries rather than adding to them.
							if (isUpdate) {
								list.clear();
							}
							if (jarray.length() > 0) {
								for (int i = 0; i < jarray.length(); i++) {
									ProjectBean bean = new ProjectBean();
									JSONObject jobj = jarray.getJSONObject(i);
									// Server keys map as pId to id, pName to name, pAddressId to
									// addressId, pAddressName to address and pContent to
									// projectContent.
									bean.setId(jobj.getInt("pId"));
									bean.setName(jobj.getString("pName"));
									bean.setAddressId(jobj.getInt("pAddressId"));
									bean.setAddress(jobj.getString("pAddressName"));
									bean.setProjectContent(jobj.getString("pContent"));
									list.add(bean);
								}
								adapter.notifyDataSetChanged();
							} else {
								// Notified even with no rows, so a list just cleared by isUpdate
								// shows as empty.
								adapter.notifyDataSetChanged();
								Toast.makeText(context, getResources().getString(R.string.no_data_text), Toast.LENGTH_SHORT).show();
							}
							
						} else {
							Toast.makeText(context, getResources().getString(R.string.get_data_fail_text), Toast.LENGTH_SHORT).show();
						}
					} catch (Exception e) {
						Toast.makeText(context, "数据获取失败！！", Toast.LENGTH_SHORT).show();
						e.printStackTrace();
					}
				}
			}
		});
		httpRequest.postForJSON("http://www.monitor.example:5017//tools/Project/UserProject.ashx", new String[] { "userId" }, new String[] { StaticMember.userId + "" }, true);
	}
	
	public void refreshData() {
    	Message msg = new Message();
    	msg.what = 1;//刷新数据
    	handler.sendMessage(msg);
	}
	
	/**
	 * Bound to the Looper of the thread that constructs the activity; only message 1 is acted on.
	 */
	Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            switch(msg.what) {
            case 1://数据刷新
            	HttpConn(true);//显示数据
                break;
            }
            super.handleMessage(msg);
        }
    };
}
