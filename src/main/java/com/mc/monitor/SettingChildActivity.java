/*
 * Shows the settings in one group of a device's settings and opens a control screen for the one
 * that is tapped. onCreate reads the device and group from the launching intent, then init binds
 * the list and calls HttpConn. HttpConn posts the device-info request and rebuilds
 * settingChildList from the setValueList entry at groupIndex. A RefreshValueEvent on EventBus runs
 * HttpConn again, so the list is reloaded when another screen posts that event. Registration in
 * onCreate is matched by unregistration in onDestroy.
 */
package com.mc.monitor;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.mc.monitor.adapter.SettingChildListAdapter;
import com.mc.monitor.bean.DeviceDetailGroupBean;
import com.mc.monitor.bean.SetupValueBean;
import com.mc.monitor.bean.ValueBean;
import com.mc.monitor.bean.ValueTextBean;
import com.mc.monitor.event.NormalEvent;
import com.mc.monitor.event.RefreshValueEvent;
import com.mc.util.EnumUtil;
import com.mc.util.StaticMember;
import com.mc.utils.Http.HttpRequest;
import com.mc.utils.Http.HttpRequestCallback;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONArray;
import org.json.JSONObject;

public class SettingChildActivity extends Activity implements View.OnClickListener {

 
	private Context context;
	private List<DeviceDetailGroupBean> settingGroupList = new ArrayList<DeviceDetailGroupBean>();
	private List<SetupValueBean> settingChildList =new ArrayList<SetupValueBean>();
	
	private TextView activityTitle, deviceName, deviceNumber;
	private ImageButton backBtn;
	private ImageButton homeBtn;
	/**
	 * groupIndex is the grid position tapped in SettingGroupActivity and picks which setValueList
	 * entry HttpConn shows.
	 */
	private int deviceId = 0,deviceIndex=0,groupIndex=0;
	private String deviceNameStr = "",sid="";
	private ListView listView;
	
	private SettingChildListAdapter adapter;
	private RelativeLayout detailLayout,warningLayout,settingLayout;
	private Button detailBtn,warningBtn,settingBtn;
	/**
	 * state holds an EnumUtil.deviceState ordinal from the intent and decides whether rows can be
	 * opened.
	 */
	private int controllerId=0,state=0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.device_chid_detail_layout);
		context = this;
		// Registering here lets onEvent receive refresh events while this screen exists.
		EventBus.getDefault().register(this); 
		deviceId = getIntent().getIntExtra("deviceId", 0);
		deviceNameStr = getIntent().getStringExtra("deviceName");
		deviceIndex = getIntent().getIntExtra("index", 0);
		sid = getIntent().getStringExtra("sid");
		controllerId = getIntent().getIntExtra("controllerId",0);
		state=getIntent().getIntExtra("state",0);
		groupIndex=getIntent().getIntExtra("groupIndex", 0);
		findView();
		init();
	}

	@Override
	protected void onDestroy() {
		// Unregistering before the activity is torn down stops EventBus from holding this instance
		// or calling HttpConn on a destroyed screen.
		EventBus.getDefault().unregister(this);
		super.onDestroy();
	}

	private void findView() {
		activityTitle = (TextView) this.findViewById(R.id.title_bar_name);
		backBtn = (ImageButton) this.findViewById(R.id.title_top_left);
		homeBtn = (ImageButton) this.findViewById(R.id.title_top_right);
		deviceName=(TextView)this.findViewById(R.id.device_name_text);
		listView=(ListView)this.findViewById(R.id.value_list_view);
		deviceNumber=(TextView)this.findViewById(R.id.device_index_text);
	
	}

	private void init() {
		activityTitle.setText(this.getResources().getString(R.string.set_value));
		homeBtn.setImageResource(R.drawable.home_icon);
		backBtn.setOnClickListener(this);
		homeBtn.setOnClickListener(this);
		deviceName.setText(deviceNameStr);
		deviceNumber.setText(deviceIndex+"");
		// The adapter keeps the same list object that HttpConn clears and refills, so
		// notifyDataSetChanged is enough to redraw it.
		adapter = new SettingChildListAdapter(context, settingChildList);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int index,
					long arg3) {
				// Only the offline state blocks opening a setting; normal, warning and any other
				// state value leave isEnable true.
				boolean isEnable=true;
				if((state==EnumUtil.deviceState.normal.ordinal())){
					isEnable=true;
				}else if((state==EnumUtil.deviceState.warning.ordinal())){
					isEnable=true;
				}else if((state==EnumUtil.deviceState.offline.ordinal())){
					isEnable=false;
				}
				
				if(!isEnable){
					Toast.makeText(context, context.getResources().getString(R.string.device_offline_setting_text), Toast.LENGTH_SHORT).show();
				}else{
				Intent intent = new Intent();
				intent.setClass(context, DeviceControlActivity.class);
			
				// The list getters are cast to Serializable so they can be put into the intent;
				// HttpConn fills both lists as ArrayLists.
				intent.putExtra("rangeList", (Serializable)settingChildList.get(index).getRangeList());
				intent.putExtra("modeType",settingChildList.get(index).getModeType());
				intent.putExtra("unit", settingChildList.get(index).getUnit());
				intent.putExtra("unitName", settingChildList.get(index).getUnitName());
				intent.putExtra("setupId", settingChildList.get(index).getId());
				intent.putExtra("cmd", settingChildList.get(index).getCmd());
				intent.putExtra("valueTextList", (Serializable)(settingChildList.get(index).getValueTextList()));
				intent.putExtra("deviceId", deviceId);
				intent.putExtra("sid",sid);
				intent.putExtra("controllerId",controllerId);
				// settingName and unitName both carry the item's unitName, which HttpConn filled
				// from the JSON "name" field, not from "unit".
				intent.putExtra("settingName", settingChildList.get(index).getUnitName());
				intent.putExtra("setValue", settingChildList.get(index).getCurrentValue());
				intent.putExtra("setValueText", settingChildList.get(index).getCurrentValueText());
				intent.putExtra("deviceName", deviceNameStr);
				intent.putExtra("index", deviceIndex);
				context.startActivity(intent);
				}
			}
		});
		HttpConn();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {

		case R.id.title_top_right:
			// Home closes the group screen through its static instance and then this screen, so
			// both pages are left at once.
			SettingGroupActivity.instance.finish();
			finish();
			break;
		case R.id.title_top_left:
			finish();
			break;
		}
	}

	
	/**
	 * Posts the userId from StaticMember and deviceId, then parses the reply on the callback. A
	 * null result, a code other than 1, or any parse exception ends in a toast instead of a list
	 * update.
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
									// The list is cleared only after code is 1, so a failed
									// request keeps the rows already shown.
									settingChildList.clear();
								  // The reply is parsed a second time into jobj; it holds the same
								  // content as json.
								  JSONObject jobj=new JSONObject(result);
								  JSONArray setJarray=jobj.getJSONArray("setValueList");
								    // If groupIndex is past the end of setValueList, getJSONObject
								    // throws and the catch shows the failure toast.
								    JSONObject setJobj = setJarray.getJSONObject(groupIndex);
									    JSONArray valueJarray=setJobj.getJSONArray("valueList");
									    // Each valueList entry becomes one SetupValueBean, so a
									    // group with three entries gives three rows; every field
									    // read here is required, and a missing key throws into the
									    // catch.
									    for(int j=0;j<valueJarray.length();j++){
									    	JSONObject valueJobj=valueJarray.getJSONObject(j);
									    	SetupValueBean cBean=new SetupValueBean();
									    	    cBean.setId(valueJobj.getInt("id"));
									    	    cBean.setUnitName(valueJobj.getString("name"));
									    		cBean.setUnit(valueJobj.getString("unit"));
									    		cBean.setModeType(valueJobj.getInt("modeType"));
									    		cBean.setCmd(valueJobj.getString("cmdList"));
									    		cBean.setCurrentValue(valueJobj.getString("setValue"));
									    		cBean.setCurrentValueText(valueJobj.getString("setValueText"));
									    		JSONArray valueTextChildJarray=valueJobj.getJSONArray("valueTextList");
									    		List<ValueTextBean> valueTextChildList=new ArrayList<ValueTextBean>();
									    		   // Each valueTextList entry gives one ValueTextBean
									    		   // holding its id and value.
									    		   for(int k=0;k<valueTextChildJarray.length();k++){
									    			    JSONObject valueTextChildJson=valueTextChildJarray.getJSONObject(k);
									    			    ValueTextBean valueTextChildBean=new ValueTextBean();
									    			    valueTextChildBean.setId(valueTextChildJson.getInt("id"));
									    			    valueTextChildBean.setValue(valueTextChildJson.getString("value"));
									    			    valueTextChildList.add(valueTextChildBean);
									    		   }
									    		   cBean.setValueTextList(valueTextChildList);
									    		   JSONArray rangeChildJarray=valueJobj.getJSONArray("rangeList");
									    		   List<ValueBean> rangeList=new ArrayList<ValueBean>();
									    		   // Range entries are read as doubles, so a value of 5
									    		   // with a step of 0.5 is stored as 5.0 and 0.5 in the
									    		   // ValueBean.
									    		   for(int k=0;k<rangeChildJarray.length();k++){
									    			   JSONObject rangeChildJobj=rangeChildJarray.getJSONObject(k);
									    			   ValueBean rangeValueBean=new ValueBean();
									    			   rangeValueBean.setName(rangeChildJobj.getString("name"));
									    			   rangeValueBean.setValue(rangeChildJobj.getDouble("value"));
									    			   rangeValueBean.setStep(rangeChildJobj.getDouble("step"));
									    			   rangeList.add(rangeValueBean);
									    		   }
									    		   cBean.setRangeList(rangeList);
									    		settingChildList.add(cBean);
									    }
								    
								    adapter.notifyDataSetChanged();
								} else {
									Toast.makeText(
											context,
											SettingChildActivity.this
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
	
	
	@Subscribe
	public void onEvent(NormalEvent event){
		if(event instanceof RefreshValueEvent){
			// A RefreshValueEvent triggers a full reload with the same request; other NormalEvent
			// types are ignored.
			HttpConn();
		}
	}
}
