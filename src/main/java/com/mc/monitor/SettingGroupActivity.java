/*
 * Lists the setting groups of one device in a grid and opens SettingChildActivity for the tapped
 * group. onCreate stores the static instance, reads the device extras and calls init, which wires
 * the buttons and grid and starts HttpConn. HttpConn posts the device-info request and keeps only
 * each setValueList entry's groupName. The grid position tapped is passed on as groupIndex, which
 * the child screen uses to pick the same entry from its own copy of the response. The detail and
 * warning buttons switch to those screens and finish this one.
 */
package com.mc.monitor;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.mc.monitor.adapter.DeviceDetailGroupListAdapter;
import com.mc.monitor.bean.DeviceDetailGroupBean;
import com.mc.util.StaticMember;
import com.mc.utils.Http.HttpRequest;
import com.mc.utils.Http.HttpRequestCallback;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class SettingGroupActivity extends Activity implements View.OnClickListener {

 
	private Context context;
	private List<DeviceDetailGroupBean> settingGroupList = new ArrayList<DeviceDetailGroupBean>();
	private TextView activityTitle, deviceName, deviceNumber;
	private ImageButton backBtn;
	private ImageButton homeBtn;
	private int deviceId = 0,deviceIndex=0,moduleId=0;
	private String deviceNameStr = "",sid="";
	private GridView gridView;
	
	private DeviceDetailGroupListAdapter adapter;
	private RelativeLayout detailLayout,warningLayout,settingLayout;
	private Button detailBtn,warningBtn,settingBtn;
	private int controllerId=0;
	/**
	 * Set in onCreate so SettingChildActivity's home button can call finish on this screen.
	 */
	public static SettingGroupActivity instance = null;
	/**
	 * Device state ordinal taken from the intent and handed to the child screen, which uses it to
	 * block offline devices.
	 */
	public int state=0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.device_detail_layout);
		instance=this;//取得对本类的实例引用，供子页面返回主页时关闭本页面
		context = this;
		deviceId = getIntent().getIntExtra("deviceId", 0);
		deviceNameStr = getIntent().getStringExtra("deviceName");
		sid = getIntent().getStringExtra("sid");
		moduleId=getIntent().getIntExtra("moduleId", 0);
		deviceIndex = getIntent().getIntExtra("index", 0);
		controllerId = getIntent().getIntExtra("controllerId",0);
		state=getIntent().getIntExtra("state",0);
		findView();
		init();
	}

	private void findView() {
		activityTitle = (TextView) this.findViewById(R.id.title_bar_name);
		backBtn = (ImageButton) this.findViewById(R.id.title_top_left);
		homeBtn = (ImageButton) this.findViewById(R.id.title_top_right);
		deviceName=(TextView)this.findViewById(R.id.device_name_text);
		deviceNumber=(TextView)this.findViewById(R.id.device_index_text);
		gridView=(GridView)this.findViewById(R.id.value_grid_view);
		detailBtn=(Button)this.findViewById(R.id.detail_info_btn);
		settingBtn=(Button)this.findViewById(R.id.setting_btn);
		warningBtn=(Button)this.findViewById(R.id.warning_btn);	
		detailLayout=(RelativeLayout)this.findViewById(R.id.detail_info_layout);
		settingLayout=(RelativeLayout)this.findViewById(R.id.setting_layout);
		warningLayout=(RelativeLayout)this.findViewById(R.id.warning_layout);
	}

	private void init() {
		activityTitle.setText(this.getResources().getString(R.string.set_value));
		homeBtn.setImageResource(R.drawable.home_icon);
		backBtn.setOnClickListener(this);
		homeBtn.setOnClickListener(this);
	    detailBtn.setOnClickListener(this);
	    settingBtn.setOnClickListener(this);
	    warningBtn.setOnClickListener(this);
	    // settingBtn has no case in onClick, so tapping it does nothing.
	    settingLayout.setVisibility(View.GONE);
		deviceName.setText(deviceNameStr);
		deviceNumber.setText(deviceIndex+"");
		adapter = new DeviceDetailGroupListAdapter(context, settingGroupList);
		gridView.setAdapter(adapter);
		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
					long arg3) {
				Intent intent = new Intent();
				intent.setClass(context, SettingChildActivity.class);
				intent.putExtra("deviceId", deviceId);
				intent.putExtra("deviceName", deviceNameStr);
				intent.putExtra("index", deviceIndex);
				intent.putExtra("sid", sid);
				intent.putExtra("controllerId", controllerId);
				intent.putExtra("state", state);
				// arg2 is the tapped grid position, which equals the index of that group in
				// setValueList because HttpConn adds groups in array order.
				intent.putExtra("groupIndex", arg2);
				startActivity(intent);
			}
		});
		HttpConn();
	}

	@Override
	public void onClick(View v) {
		// The intent is only filled and started in the detail and warning cases; home and back
		// just finish.
		Intent intent=new Intent();
		switch (v.getId()) {
		case R.id.detail_info_btn:
			intent.setClass(context, DeviceDetailGroupActivity.class);
			intent.putExtra("sid", sid);
			// The tab screens receive moduleId but not controllerId or state.
			intent.putExtra("moduleId", moduleId);
			intent.putExtra("deviceId", deviceId);
			intent.putExtra("deviceName", deviceNameStr);
			intent.putExtra("index", deviceIndex);
			startActivity(intent);
			// Finishing after starting the other tab replaces this screen instead of stacking it.
			this.finish();
			break;
		case R.id.warning_btn:
			intent.setClass(context, WarningActivity.class);
			intent.putExtra("sid", sid);
			intent.putExtra("moduleId", moduleId);
			intent.putExtra("deviceId", deviceId);
			intent.putExtra("deviceName", deviceNameStr);
			intent.putExtra("index", deviceIndex);
			startActivity(intent);
			this.finish();
			break;
		case R.id.title_top_right:
			finish();
			break;
		case R.id.title_top_left:
			finish();
			break;
		}
	}

	
	/**
	 * Same request as SettingChildActivity, but only groupName is read from each entry; a null
	 * result, a code other than 1, or a parse exception shows a toast.
	 */
	private void HttpConn() {
		HttpRequest httpRequest = new HttpRequest(context,
				new HttpRequestCallback<String>() {

					@Override
					public void onResult(String result) {
						if (result == null) {
							Toast.makeText(context, "数据获取失败！！",
									Toast.LENGTH_SHORT).show();
						} else {
							try {
								JSONObject json = new JSONObject(result);
								int resultCode = json.getInt("code");
								//判断返回的code值，如果code=1则数据成功获取
								if (resultCode == 1) {
									// Clearing only on code 1 keeps the previous grid when the
									// request fails.
									settingGroupList.clear();
								  JSONArray setJarray=new JSONObject(result).getJSONArray("setValueList");
								  for (int i = 0; i < setJarray.length(); i++) {
									    JSONObject setJobj = setJarray.getJSONObject(i);
									    DeviceDetailGroupBean gBean = new DeviceDetailGroupBean();
									    gBean.setName(setJobj.getString("groupName"));
									    // One DeviceDetailGroupBean per setValueList entry keeps
									    // grid positions aligned with array indexes; an empty
									    // array leaves an empty grid.
									    settingGroupList.add(gBean);
								    }
								    
								    adapter.notifyDataSetChanged();
								} else {
									Toast.makeText(
											context,
											SettingGroupActivity.this
											.getResources()
											.getString(
													R.string.get_data_fail_text),
											Toast.LENGTH_SHORT).show();
								}
							} catch (Exception e) {
								Toast.makeText(context, "数据获取失败！！",
										Toast.LENGTH_SHORT).show();
								e.printStackTrace();
							}}
					}

				});
		System.out.println(deviceId + "");
		httpRequest.postForJSON("http://www.monitor.example:5017//tools/Device/DeviceInfo.ashx", new String[] {
				"userId", "deviceId" }, new Object[] { StaticMember.userId + "",
				deviceId }, true);
	}
}
