/*
 * Shows the readings of one value group of a device as a list. onCreate reads the intent extras,
 * including the group position chosen in DeviceDetailGroupActivity, then findView binds the views
 * and init fills the header, attaches the adapter and calls HttpConn. HttpConn posts the user and
 * device ids, and its callback rebuilds childList from the group at groupIndex in the reply. The
 * adapter then redraws from that same list. The home button also closes the group screen through
 * its static instance field.
 */
package com.mc.monitor;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.mc.monitor.adapter.DeviceDetailChildListAdapter;
import com.mc.monitor.bean.DeviceDetailChildBean;
import com.mc.util.StaticMember;
import com.mc.utils.Http.HttpRequest;
import com.mc.utils.Http.HttpRequestCallback;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class DeviceDetailChildActivity extends Activity implements View.OnClickListener{
	private TextView activityTitle;
	private RelativeLayout detailLayout,settingLayout,warningLayout;
	private Button detailBtn,settingBtn,warningBtn;
	private ImageButton backBtn,homeBtn;
	private ListView listView;
	/**
	 * The adapter is built on this exact list object, so updates must clear and refill it in
	 * place; assigning a new list would leave the adapter showing the old one.
	 */
	private List<DeviceDetailChildBean> childList;
	private DeviceDetailChildListAdapter adapter;
	private Context context;
	private String settingNameStr="",deviceNameStr="";
	private TextView deviceName,deviceNumber;
	private int deviceId,deviceIndex,groupIndex;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.device_chid_detail_layout);
		context=this;
		childList=new ArrayList<DeviceDetailChildBean>();
		deviceId=this.getIntent().getIntExtra("deviceId", 0);
		settingNameStr=this.getIntent().getStringExtra("settingName");
		deviceNameStr=this.getIntent().getStringExtra("deviceName");
		deviceIndex=this.getIntent().getIntExtra("index", 0);
		// Grid position tapped in the group screen, used to pick one entry of showValueList in the
		// reply; defaults to 0 when the extra is absent.
		groupIndex=this.getIntent().getIntExtra("groupIndex", 0);
		findView();
		init();
	}

	private void findView(){
		activityTitle=(TextView)this.findViewById(R.id.title_bar_name);
		backBtn=(ImageButton)this.findViewById(R.id.title_top_left);
		homeBtn=(ImageButton)this.findViewById(R.id.title_top_right);
		listView=(ListView)this.findViewById(R.id.value_list_view);
		deviceName=(TextView)this.findViewById(R.id.device_name_text);
		deviceNumber=(TextView)this.findViewById(R.id.device_index_text);
	}
	private void init(){
		activityTitle.setText(this.getResources().getString(R.string.device_detail_text));
		homeBtn.setImageResource(R.drawable.home_icon);
		backBtn.setOnClickListener(this);
		homeBtn.setOnClickListener(this);
		deviceName.setText(deviceNameStr);
		deviceNumber.setText(deviceIndex+"");
		adapter=new DeviceDetailChildListAdapter(context, childList);
		listView.setAdapter(adapter);
		// The request is started only after the adapter is attached, so the notifyDataSetChanged
		// in the callback always has a list to redraw.
		HttpConn();
	}
	@Override
	public void onClick(View v) {
		switch(v.getId()){
			case R.id.title_top_left:
				finish();
				break;	
			case R.id.title_top_right:
				// The group screen clears this static field in its own onDestroy, so the null
				// check covers the case where it has already been destroyed.
				if(DeviceDetailGroupActivity.instance!=null){
					DeviceDetailGroupActivity.instance.finish();
				}
				finish();
				break;	
		}
	}
	
	@SuppressWarnings("unused")
	private void HttpConn(){
		HttpRequest httpRequest = new HttpRequest(context,
				new HttpRequestCallback<String>() {
					@Override
					public void onResult(String result) {
						
						if (result != null) {
							// 请求数据成功
							int resultCode=0;
							try {
								JSONObject resultObj=new JSONObject(result);
								resultCode=resultObj.getInt("code");
								// Only code 1 is treated as success; any other code shows the
								// failure toast and leaves the list as it was.
								if(resultCode==1){
									childList.clear();
									JSONArray showJarray=new JSONObject(result).getJSONArray("showValueList"),
											  valueJarray=showJarray.getJSONObject(groupIndex).getJSONArray("valueList");
									for(int j=0;j<valueJarray.length();j++){
										// Each entry must carry an int id and the string fields
										// name, unit and value; a missing key throws and ends the
										// loop in the catch.
										JSONObject valueJobj=valueJarray.getJSONObject(j);
										DeviceDetailChildBean cBean=new DeviceDetailChildBean();
										cBean.setId(valueJobj.getInt("id"));
										cBean.setName(valueJobj.getString("name"));
										cBean.setUnit(valueJobj.getString("unit"));
										cBean.setValue(valueJobj.getString("value"));
										childList.add(cBean);
									}
									adapter.notifyDataSetChanged();
									
								}else{
									Toast.makeText(context,getResources().getString(R.string.get_data_fail_text), Toast.LENGTH_SHORT).show();
								}
							} catch (Exception e) {
								Toast.makeText(context,"\u6570\u636e\u83b7\u53d6\u5931\u8d25\uff01\uff01", Toast.LENGTH_SHORT).show();
								e.printStackTrace();
							}
							
						} else {
							// 请求数据失败
							Toast.makeText(context,"\u6570\u636e\u83b7\u53d6\u5931\u8d25\uff01\uff01", Toast.LENGTH_SHORT).show();
						}
						
					}

				});
		System.out.println(deviceId+"");
		// Keys and values are paired by position, so userId is sent as a string and deviceId as
		// the int read from the intent.
		httpRequest.postForJSON("http://monitor.example:5017//tools/Device/DeviceInfo.ashx",
				new String[] {"userId","deviceId"
		},			
				new Object[] {StaticMember.userId+"",deviceId},true);
	}
}
