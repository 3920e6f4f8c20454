/*
 * Shows a device's readings grouped by category: the grid lists group names, and tapping a cell
 * opens DeviceDetailChildActivity for that group. onCreate stores itself in the static instance
 * field, reads the device extras, then findView and init bind the views, wire the buttons and
 * grid, and call HttpConn. HttpConn fetches showValueList and fills groupList and the parallel
 * childList. The setting and warning buttons forward the same device extras to their screens and
 * close this one. onDestroy clears the static instance so the child screen's home button does not
 * finish a dead activity.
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
import com.mc.monitor.bean.DeviceDetailChildBean;
import com.mc.monitor.bean.DeviceDetailGroupBean;
import com.mc.util.StaticMember;
import com.mc.utils.Http.HttpRequest;
import com.mc.utils.Http.HttpRequestCallback;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class DeviceDetailGroupActivity extends Activity implements View.OnClickListener{
	private TextView activityTitle;
	private RelativeLayout detailLayout,settingLayout,warningLayout;
	private Button detailBtn,settingBtn,warningBtn;
	private ImageButton backBtn,homeBtn;
	private GridView gridView;
	private List<DeviceDetailGroupBean> groupList;
	/**
	 * Parallel to groupList: entry i holds the value beans of group i, so the two lists must be
	 * cleared and filled together to keep their positions aligned.
	 */
	private List<List<DeviceDetailChildBean>> childList;
	private DeviceDetailGroupListAdapter adapter;
	private Context context;
	private String deviceNameStr="",sid="";
	private int deviceId,moduleId,deviceIndex;
	/**
	 * Lets DeviceDetailChildActivity finish this screen from its home button; set in onCreate and
	 * cleared in onDestroy.
	 */
	public static DeviceDetailGroupActivity instance;	
	private TextView deviceName,deviceNumber;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.device_detail_layout);
		instance=this;
		context=this;
		groupList=new ArrayList<DeviceDetailGroupBean>();
		childList=new ArrayList<List<DeviceDetailChildBean>>();
		deviceId=this.getIntent().getIntExtra("deviceId", 0);
		deviceNameStr=this.getIntent().getStringExtra("deviceName");
		sid=this.getIntent().getStringExtra("sid");
		moduleId=this.getIntent().getIntExtra("moduleId", 0);
		deviceIndex=this.getIntent().getIntExtra("index", 0);
		findView();
		init();
	}

	@Override
	protected void onDestroy() {
		// Only clears the field if it still points at this activity, so destroying an older
		// instance does not wipe a newer one that has already registered itself.
		if(instance==this){
			instance=null;
		}
		super.onDestroy();
	}

	private void findView(){
		activityTitle=(TextView)this.findViewById(R.id.title_bar_name);
		backBtn=(ImageButton)this.findViewById(R.id.title_top_left);
		homeBtn=(ImageButton)this.findViewById(R.id.title_top_right);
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
	private void init(){
		activityTitle.setText(this.getResources().getString(R.string.device_detail_text));
		homeBtn.setImageResource(R.drawable.home_icon);
		backBtn.setOnClickListener(this);
		homeBtn.setOnClickListener(this);
		detailBtn.setOnClickListener(this);
		settingBtn.setOnClickListener(this);
		warningBtn.setOnClickListener(this);
		detailLayout.setVisibility(View.GONE);
		deviceName.setText(deviceNameStr);
		deviceNumber.setText(deviceIndex+"");
		adapter=new DeviceDetailGroupListAdapter(context, groupList);
		gridView.setAdapter(adapter);
		// The child screen fetches the same endpoint again and indexes showValueList by the tapped
		// position, so this grid's order must match the reply's order; for example, tapping the
		// third cell sends groupIndex 2 and the child lists showValueList[2].
		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener(){

			@Override
			public void onItemClick(AdapterView<?> arg0, View view, int index,
					long arg3) {
				Intent intent=new Intent();
				intent.setClass(context, DeviceDetailChildActivity.class);
				intent.putExtra("deviceId", deviceId);
				intent.putExtra("settingName", deviceNameStr);
				intent.putExtra("deviceName", deviceNameStr);
				intent.putExtra("index", deviceIndex);
				intent.putExtra("groupIndex", index);
				startActivity(intent);
			}

		});
		HttpConn();
	}
	@Override
	public void onClick(View v) {
		// Built before the switch but only used by the setting and warning cases; the back and
		// home cases just finish.
		Intent intent=new Intent();
		switch(v.getId()){
			case R.id.title_top_left:
				finish();
				break;	
			case R.id.title_top_right:
				finish();
				break;	
			// Both screen switches pass sid, moduleId, deviceId, the name and the index, then
			// finish this screen, so going back from the new screen skips this one.
			case R.id.setting_btn:
				intent.setClass(context, SettingGroupActivity.class);
				intent.putExtra("sid", sid);
				intent.putExtra("moduleId", moduleId);
				intent.putExtra("deviceId", deviceId);
				intent.putExtra("deviceName", deviceNameStr);
				intent.putExtra("index", deviceIndex);
				startActivity(intent);
				finish();
				break;	
			case R.id.warning_btn:
				intent.setClass(context, WarningActivity.class);
				intent.putExtra("sid", sid);
				intent.putExtra("moduleId", moduleId);
				intent.putExtra("deviceId", deviceId);
				intent.putExtra("deviceName", deviceNameStr);
				intent.putExtra("index", deviceIndex);
				startActivity(intent);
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
								// Only code 1 is treated as success; other codes show a toast and
								// keep the current grid.
								if(resultCode==1){
									// Both lists are cleared before the loop, so a refresh never
									// appends to old data and group i always lines up with
									// childList entry i.
									groupList.clear();
									childList.clear();
									JSONArray showJarray=new JSONObject(result).getJSONArray("showValueList");
									for(int i=0;i<showJarray.length();i++){
										JSONObject showJobj=showJarray.getJSONObject(i);
										DeviceDetailGroupBean gBean=new DeviceDetailGroupBean();
										// Each showValueList entry becomes one grid cell from
										// groupName, and its valueList becomes one inner list of
										// childList.
										gBean.setName(showJobj.getString("groupName"));
										groupList.add(gBean);
										JSONArray valueJarray=showJobj.getJSONArray("valueList");
										List<DeviceDetailChildBean> list=new ArrayList<DeviceDetailChildBean>();
										for(int j=0;j<valueJarray.length();j++){
											JSONObject valueJobj=valueJarray.getJSONObject(j);
											DeviceDetailChildBean cBean=new DeviceDetailChildBean();
											cBean.setId(valueJobj.getInt("id"));
											cBean.setName(valueJobj.getString("name"));
											cBean.setUnit(valueJobj.getString("unit"));
											cBean.setValue(valueJobj.getString("value"));
											list.add(cBean);
										}
										childList.add(list);
									}
									// Only groupList is backed by the adapter, so this redraws the
									// grid of group names; childList is filled here but not passed
									// on to the next screen.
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
		// Same endpoint and parameters as the child screen, which lets that screen pick one group
		// from an identical reply.
		httpRequest.postForJSON("http://monitor.example:5017//tools/Device/DeviceInfo.ashx",
				new String[] {"userId","deviceId"
		},			
				new Object[] {StaticMember.userId+"",deviceId},true);
	}
}
