/*
 * Shows the alarm records for one warehouse. onCreate reads the warehouse name, ID and index, the
 * server session ID and the module ID from the launching Intent, binds the views and hands off to
 * init. init fills the header, wires the buttons and starts a POST request. The request callback
 * turns each returned record into a WarningBean, appends it to the list the adapter already holds,
 * then refreshes the adapter. The settings and detail buttons pass the same five extras on to
 * their pages and close this one.
 */
package com.mc.monitor;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.mc.monitor.adapter.WarningListAdapter;
import com.mc.monitor.bean.WarningBean;
import com.mc.utils.Http.HttpRequest;
import com.mc.utils.Http.HttpRequestCallback;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class WarningActivity extends Activity implements View.OnClickListener{
	
	private Context context;
	private String deviceNameStr="";							//立体库名称描述
	private int deviceId; 								//立体库ID
	private String sid="";								//服务器用户验证ID
	private int moduleId; 								//用户ID
	private int deviceIndex;							//立体库标号
	
	private TextView activityTitle;						//标题文本
	private ImageButton backBtn;						//返回按钮
	private ImageButton homeBtn;						//首页按钮
	
	private TextView deviceName;						//立体库名称文本
	private TextView deviceNumber;						//立体库标号
	private ListView listView ;
	
	private WarningListAdapter adapter;
	
	/**
	 * Shared with the adapter from init onward; the request callback appends to this same
	 * instance, so replacing it after init would leave the ListView showing the old list.
	 */
	private List<WarningBean> list= new ArrayList<WarningBean>();
	
	private Button detailBtn;							//详细信息按钮
	private Button settingBtn;							//设备设置按钮
	private Button warningBtn;							//报警信息按钮
	
	private RelativeLayout detailLayout;				//详细信息按钮布局
	private RelativeLayout settingLayout;				//设备设置按钮布局
	private RelativeLayout warningLayout;				//报警信息按钮底部布局
	
	@Override
	protected void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.warning_list_layout);
		context=this;
		
		// A missing int extra falls back to 0, but getStringExtra returns null for a missing
		// string, which overwrites the empty-string defaults on these fields.
		deviceId=getIntent().getIntExtra("deviceId",0);
		deviceNameStr=getIntent().getStringExtra("deviceName");
		
		sid=getIntent().getStringExtra("sid");
		moduleId=getIntent().getIntExtra("moduleId",0);
		deviceIndex=getIntent().getIntExtra("index", 0);
		
		// findView must run before init, because init dereferences every view field it sets; both
		// depend on setContentView having run first.
		findView();
		init();		
		
	}

	private void findView(){
		activityTitle=(TextView)findViewById(R.id.title_bar_name);
		backBtn=(ImageButton)findViewById(R.id.title_top_left);
		homeBtn=(ImageButton)findViewById(R.id.title_top_right);
		
		deviceName=(TextView)findViewById(R.id.device_name_text);
		deviceNumber=(TextView)findViewById(R.id.device_index_text);
		listView=(ListView)findViewById(R.id.warning_list_view);
		
		detailBtn=(Button)findViewById(R.id.detail_info_btn);
		settingBtn=(Button)findViewById(R.id.setting_btn);
		warningBtn=(Button)findViewById(R.id.warning_btn);
		    
		detailLayout=(RelativeLayout)findViewById(R.id.detail_info_layout);
		settingLayout=(RelativeLayout)findViewById(R.id.setting_layout);
		warningLayout=(RelativeLayout)findViewById(R.id.warning_layout);
	}
	
	private void init(){
		activityTitle.setText(getResources().getString(R.string.warning_text));
		homeBtn.setImageResource(R.drawable.home_icon);
		
		backBtn.setOnClickListener(this);
		homeBtn.setOnClickListener(this);
		detailBtn.setOnClickListener(this);
		settingBtn.setOnClickListener(this);
		warningBtn.setOnClickListener(this);
		
		warningLayout.setVisibility(View.GONE);
		
		deviceName.setText(deviceNameStr);
		// Converted to a String because TextView.setText(int) would treat the number as a string
		// resource ID rather than as text to show.
		deviceNumber.setText(deviceIndex+"");
		
		// The adapter is built on the still-empty list before the request starts, so the page
		// shows no rows until the callback fills the list.
		adapter=new WarningListAdapter(context,list);
		listView.setAdapter(adapter);
		
		HttpConn();
	}

	@Override
	public void onClick(View v) {
		Intent intent = new Intent();
		
		switch(v.getId()){
			// Back and home both just finish this activity, which returns to whatever page
			// launched it.
			case R.id.title_top_left:
				/**返回按钮**/
				finish();
				break;
			case R.id.title_top_right:
				/**首页按钮**/
				finish();
				break;
			case R.id.setting_btn:
				/**设置信息设置按钮**/
				intent.setClass(context, SettingGroupActivity.class);
				
				intent.putExtra("sid", sid);
				intent.putExtra("moduleId", moduleId);
				intent.putExtra("deviceId", deviceId);
				intent.putExtra("deviceName", deviceNameStr);
				intent.putExtra("index", deviceIndex);
				
				startActivity(intent);
				// Finishing right after the launch keeps this page out of the back stack, so
				// pressing back on the settings page skips over it.
				finish();					//关闭本页
				break;
			case R.id.detail_info_btn:
				/**详细信息设置按钮**/
				intent.setClass(context, DeviceDetailGroupActivity.class);
				
				intent.putExtra("sid", sid);
				intent.putExtra("moduleId", moduleId);
				intent.putExtra("deviceId", deviceId);
				intent.putExtra("deviceName", deviceNameStr);
				intent.putExtra("index", deviceIndex);
				
				startActivity(intent);
				finish();					//关闭本页
				break;
			default:break;
		}
	}
	
	/**
	 * Sends sid, moduleId and empty year and month values. A null result, a code other than 1, or
	 * any JSON error, such as a record missing one of its four keys, ends in a failure toast
	 * instead of a refresh.
	 */
	private void HttpConn(){
		HttpRequest httpRequest=new HttpRequest(context,new HttpRequestCallback<String>(){
			public void onResult(String result){
				if(result==null){
					Toast.makeText(context, "数据获取失败！！", Toast.LENGTH_SHORT).show();
				}else{
					try {
						JSONObject json=new JSONObject(result);
						// Expected shape is code 1 plus a list array whose items carry message,
						// date, time and an integer alertType; for example, two items add two
						// beans in that order.
						if(json.getInt("code")==1){
							JSONArray jarray=json.getJSONArray("list");
							for (int i=0;i<jarray.length();i++ ){
									JSONObject jobj=jarray.getJSONObject(i);
									WarningBean bean=new WarningBean();
									bean.setMessage(jobj.getString("message"));
									bean.setDate(jobj.getString("date"));
									bean.setTime(jobj.getString("time"));
									bean.setType(jobj.getInt("alertType"));
									list.add(bean);
								}
								// Called once after the loop, so the ListView redraws all newly
								// appended rows together.
								adapter.notifyDataSetChanged();
							
						}else{
							Toast.makeText(context, getResources().getString(R.string.get_data_fail_text), Toast.LENGTH_SHORT).show();
						}
					}catch(Exception e){
						Toast.makeText(context, "数据获取失败！！", Toast.LENGTH_SHORT).show();
						e.printStackTrace();
					}
				}
			}
		});
		
		httpRequest.postForJSON("http://www.monitor.example:5017//tools/Month/Alert.ashx",
									new String[]{"sid","moduleId","year","month"},new Object[]{sid,moduleId,"",""}, false);
	}
}
