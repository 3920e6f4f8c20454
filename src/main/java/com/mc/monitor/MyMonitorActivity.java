/*
 * Shows the current user's monitor points in a list. It posts the user id to a server and parses
 * the JSON reply into MonitorBean entries, held in one list that the adapter displays. Tapping an
 * entry opens AddMonitorActivity with that entry's fields for editing and waits for a result; the
 * right title button opens it empty for adding. Every reload goes through HttpConn(true), which
 * clears and refills the list. Other code can request one through the static instance and
 * refreshData, which routes it through a Handler.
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

import com.mc.monitor.adapter.MonitorListAdapter;
import com.mc.monitor.bean.MonitorBean;
import com.mc.util.ApplicationList;
import com.mc.util.StaticMember;
import com.mc.utils.Http.HttpRequest;
import com.mc.utils.Http.HttpRequestCallback;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class MyMonitorActivity extends Activity implements View.OnClickListener, AdapterView.OnItemClickListener {
	/**
	 * Set in onCreate and cleared in onDestroy only while it still points at this activity, so a
	 * newer instance created before an older one is destroyed keeps its reference.
	 */
	public static MyMonitorActivity instance = null;
	private Context context = null;
	private TextView activityTitle = null;
	private ImageButton backBtn = null;
	private ImageButton rightBtn = null;//右侧按钮
	private ListView listView = null;
	private MonitorListAdapter adapter = null;
	/**
	 * Shared with the adapter and only ever mutated in place (cleared, filled, removed from),
	 * never replaced; item-click positions index straight into it.
	 */
	private List<MonitorBean> list = new ArrayList<MonitorBean>();
	private String currentProjectStr = "";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.my_monitor_list);
		instance = this;
		context = this;
		ApplicationList.getInstance().addActivity(this);
		currentProjectStr = getIntent().getStringExtra("currentProject");
		
		// findView must run before init, because init wires listeners onto the views it looks up.
		findView();
		init();
	}

	@Override
	protected void onDestroy() {
		if (instance == this) {
			instance = null;
		}
		super.onDestroy();
	}

	private void findView() {
		activityTitle = (TextView)findViewById(R.id.title_bar_name);
		backBtn = (ImageButton)findViewById(R.id.title_top_left);
		rightBtn = (ImageButton)findViewById(R.id.title_top_right);
		listView = (ListView)findViewById(R.id.my_monitor_list_view);
		adapter = new MonitorListAdapter(context, list);
        listView.setAdapter(adapter);
	}
	
	private void init() {
		activityTitle.setText(getResources().getString(R.string.my_monitor_point_text));
		backBtn.setOnClickListener(this);
		rightBtn.setOnClickListener(this);
		listView.setOnItemClickListener(this);
		
		// A flag of 0 closes the screen at once without sending any request; any other value loads
		// the list.
		if (StaticMember.NORMAL_FLAG == 0) {
			finish();
		} else {
			HttpConn(true);//显示数据
		}
	}

	/**
	 * Opens the editor in edit mode (action 1) with every field of the tapped bean copied into the
	 * extras, plus its list position as "index"; request code 1 is what onActivityResult checks
	 * when it returns.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Intent intent = new Intent();
		intent.setClass(context, AddMonitorActivity.class);
		intent.putExtra("from", 1);
		intent.putExtra("action", 1);//修改
		intent.putExtra("index", position);
		Bundle bundle = new Bundle();
		bundle.putInt("id", list.get(position).getId());
		bundle.putString("name", list.get(position).getName());
		bundle.putInt("projectId", list.get(position).getProjectId());
		bundle.putString("project", list.get(position).getProject());
		bundle.putString("sidCode", list.get(position).getSidCode());
		bundle.putString("keyCode", list.get(position).getKeyCode());
		bundle.putInt("delayTime", list.get(position).getDelayTime());
		bundle.putString("stopSmsTime", list.get(position).getStopSmsTime());
		bundle.putInt("smsLimit", list.get(position).getSmsLimit());
		bundle.putInt("isStart", list.get(position).getIsStart());
		bundle.putString("content", list.get(position).getContent());
		bundle.putInt("monitorType", list.get(position).getMonitorType());
		bundle.putString("monitorTypeName", list.get(position).getMonitorTypeName());
		bundle.putString("phone", list.get(position).getPhone());
		intent.putExtras(bundle);
        startActivityForResult(intent, 1);
	}
	
	/**
	 * The right button opens the editor in add mode (action 0) without requesting a result, so
	 * returning from it never reaches onActivityResult here; the left button just closes the
	 * screen.
	 */
	@Override
	public void onClick(View v) {
		Intent intent = new Intent();
		switch (v.getId()) {
		case R.id.title_top_right://右侧按钮
			intent.setClass(context, AddMonitorActivity.class);
			intent.putExtra("from", 1);
			intent.putExtra("action", 0);//新增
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
		// The callback handles three failure paths with a toast: a null reply, a code other than
		// 1, and any exception from parsing, such as malformed JSON or a missing key.
		HttpRequest httpRequest = new HttpRequest(context, new HttpRequestCallback<String>() {
			@Override
			public void onResult(String result) {
				if (result == null) {
	            	Toast.makeText(context, "数据获取失败！！", Toast.LENGTH_SHORT).show();
				} else {
					try {
						JSONObject json = new JSONObject(result);
						if (json.getInt("code") == 1) {
							JSONArray jarray = json.getJSONArray("monitorList");
							// With isUpdate true the old entries are dropped before parsing, so
							// the reply replaces the list; with false it would be appended.
							if (isUpdate) {
								list.clear();
							}
							if (jarray.length() > 0) {
								// Each JSON object becomes one bean, and server keys differ from
								// bean names: for example, msgQty feeds smsLimit and switches
								// feeds isStart.
								for (int i = 0; i < jarray.length(); i++) {
									MonitorBean bean = new MonitorBean();
									JSONObject jobj = jarray.getJSONObject(i);
									bean.setId(jobj.getInt("mId"));
									bean.setName(jobj.getString("mName"));
									bean.setProjectId(jobj.getInt("pId"));
									bean.setProject(jobj.getString("pName"));
									bean.setSidCode(jobj.getString("sidCode"));
									bean.setKeyCode(jobj.getString("keyCode"));
									bean.setDelayTime(jobj.getInt("delayTime"));
									bean.setStopSmsTime(jobj.getString("stopMsgTime"));
									bean.setSmsLimit(jobj.getInt("msgQty"));
									bean.setIsStart(jobj.getInt("switches"));
									bean.setContent(jobj.getString("content"));
									bean.setMonitorType(jobj.getInt("monitorType"));
									bean.setPhone(jobj.getString("phone"));
									bean.setMonitorTypeName(jobj.getString("monitorTypeName"));
									list.add(bean);
								}
								adapter.notifyDataSetChanged();
							} else {
								// Still notified so that a list just emptied by isUpdate shows as
								// empty, before the no-data message.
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
		// Posts the userId from StaticMember with a fixed projectId of "0".
		httpRequest.postForJSON("http://www.monitor.example:5017//tools/Monitor/UserMonitorV2.ashx",
				new String[] { "userId", "projectId" }, new String[] { StaticMember.userId + "", "0"}, true);
	}
	
	/**
	 * Requests a reload by posting message 1 to the handler rather than calling HttpConn directly.
	 */
	public void refreshData() {
    	Message msg = new Message();
    	msg.what = 1;//刷新数据
    	handler.sendMessage(msg);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	    if (data != null) {
	    	if (requestCode == 1) {
	    		int index = data.getIntExtra("index", -1);
	    		// A missing "index" extra reads as -1 and returns early, before super is called.
	    		if (index == -1) {
	    			return;
	    		}
	    		// The edited entry is removed and shown gone at once; the reload with isUpdate
	    		// true then replaces the whole list from the server.
	    		list.remove(index);//先删除要修改的元素
	    		adapter.notifyDataSetChanged();//刷新数据
	    		HttpConn(true);//刷新数据
	    	}
	        super.onActivityResult(requestCode, resultCode, data);
	    }
	}
	
	/**
	 * The no-argument constructor binds it to the Looper of the thread that constructs the
	 * activity; message 1 triggers a replacing reload and other codes are ignored.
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
