/*
 * Shows a sectioned help list loaded from the server, sends the user to the device detail,
 * settings and warning screens with the device extras it was started with, and offers a service
 * phone number for the user's district. onCreate reads the extras, wires the views, attaches the
 * adapter over the still-empty headerList and childList, and fires HttpConn, which fills both
 * lists and refreshes the adapter. It then starts a location client; each non-null fix runs a
 * reverse geocode, and the resulting district is stored in currentDistrict. The telephone button
 * sends that district to the service lookup, and a successful reply opens a dialog that can place
 * the call. onDestroy releases the geocoder and stops the location client.
 */
package com.mc.monitor;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.core.SearchResult;
import com.baidu.mapapi.search.geocode.GeoCodeResult;
import com.baidu.mapapi.search.geocode.GeoCoder;
import com.baidu.mapapi.search.geocode.OnGetGeoCoderResultListener;
import com.baidu.mapapi.search.geocode.ReverseGeoCodeOption;
import com.baidu.mapapi.search.geocode.ReverseGeoCodeResult;
import com.mc.monitor.adapter.HelpListSectionedAdapter;
import com.mc.monitor.bean.HelpBean;
import com.mc.utils.Http.HttpRequest;
import com.mc.utils.Http.HttpRequestCallback;
import com.mc.utils.pinnedheaderlistview.PinnedHeaderListView;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/*
 * 帮助中心
 */
public class HelpCenterActivity extends Activity implements View.OnClickListener {
	private Context context;
	private ImageButton backBtn;
	private ImageButton homeBtn;
	private TextView activityTitle;
	private Button detailBtn;
	private Button settingBtn;
	private Button warningBtn;
	private RelativeLayout detailLayout;
	private RelativeLayout settingLayout;
	private RelativeLayout warningLayout;
	private PinnedHeaderListView listView;
	private HelpListSectionedAdapter adapter;
	private Button telephoneBtn;
	private Dialog dialog;

	/**
	 * The adapter holds these two lists by reference, and they grow in step: headerList.get(i) is
	 * the title of the section whose items are childList.get(i). Item clicks index childList with
	 * the same section and position.
	 */
	private List<String> headerList = new ArrayList<String>();
	private List<List<HelpBean>> childList = new ArrayList<List<HelpBean>>();

	private int deviceId;
	private int moduleId;
	private int deviceIndex;
	private String deviceNameStr = "";
	private String sid = "";
	/**
	 * Holds the district from the latest successful reverse geocode. It stays empty until one
	 * arrives, so a tap on the telephone button before that sends an empty cityName.
	 */
	private String currentDistrict = "";

	/**
	 * These are static, so the last fix is readable without this instance; every non-null fix
	 * overwrites them.
	 */
	public static double latitude = 0.0;
	public static double longitude = 0.0;
	public MyLocationListenner myListener = new MyLocationListenner();

	LocationClient mLocClient;
	GeoCoder geoCoder;
	boolean isFirstLoc = true;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.help_center_layout);
		context = this;
		Intent intent = getIntent();
		// The int extras default to 0 when absent, and the string extras may be null; onClick
		// forwards all five unchanged to the three device screens.
		deviceId = intent.getIntExtra("deviceId", 0);
		deviceNameStr = intent.getStringExtra("deviceName");
		sid = intent.getStringExtra("sid");
		moduleId = intent.getIntExtra("moduleId", 0);
		deviceIndex = intent.getIntExtra("index", 0);

		findView();
		init();

		// The GeoCoder is created before the client starts, so parseGeoCode has it when the first
		// fix arrives.
		geoCoder = GeoCoder.newInstance();
		mLocClient = new LocationClient(context);
		mLocClient.registerLocationListener(myListener);
		LocationClientOption option = new LocationClientOption();
		option.setOpenGps(true);// 打开gps
		option.setCoorType("bd09ll"); // 设置坐标类型
		// A scan span of 60000 ms asks for a fresh fix about once a minute, and each one ends in
		// another reverse geocode.
		option.setScanSpan(60000);
		mLocClient.setLocOption(option);
		mLocClient.start();
	}

	private void findView() {
		activityTitle = (TextView) findViewById(R.id.title_bar_name);
		backBtn = (ImageButton) findViewById(R.id.title_top_left);
		homeBtn = (ImageButton) findViewById(R.id.title_top_right);

		detailBtn = (Button) findViewById(R.id.detail_info_btn);
		settingBtn = (Button) findViewById(R.id.setting_btn);
		warningBtn = (Button) findViewById(R.id.warning_btn);

		detailLayout = (RelativeLayout) findViewById(R.id.detail_info_layout);
		settingLayout = (RelativeLayout) findViewById(R.id.setting_layout);
		warningLayout = (RelativeLayout) findViewById(R.id.warning_layout);

		listView = (PinnedHeaderListView) findViewById(R.id.help_list_view);
		telephoneBtn = (Button) findViewById(R.id.telephone_btn);
	}

	private void init() {
		activityTitle.setText(getResources().getString(R.string.help_center));
		homeBtn.setImageResource(R.drawable.home_icon);
		backBtn.setOnClickListener(this);
		homeBtn.setOnClickListener(this);

		detailBtn.setOnClickListener(this);
		settingBtn.setOnClickListener(this);
		warningBtn.setOnClickListener(this);
		telephoneBtn.setOnClickListener(this);

		// The adapter starts over empty lists; HttpConn appends to these same instances and then
		// calls notifyDataSetChanged.
		adapter = new HelpListSectionedAdapter(context, headerList, childList);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new PinnedHeaderListView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> adapterView, View view,
					int section, int position, long id) {
				Intent intent = new Intent();
				intent.setClass(context, WebViewActivity.class);
				// 此处表示从帮助中心跳转到web页面，传递的标志为1
				intent.putExtra("from", 1);
				// The section and position index childList directly, and the item's url and title
				// are passed on to WebViewActivity.
				intent.putExtra("url", childList.get(section).get(position)
						.getUrl());
				intent.putExtra("title", childList.get(section).get(position)
						.getItem());
				startActivity(intent);
			}

			@Override
			public void onSectionClick(AdapterView<?> adapterView, View view,
					int section, long id) {

			}
		});

		// The request is sent last, so the adapter is already attached when the reply fills the
		// lists.
		HttpConn();
	}

	@Override
	public void onClick(View v) {
		Intent intent = new Intent();
		switch (v.getId()) {
		case R.id.detail_info_btn:
			intent.setClass(context, DeviceDetailGroupActivity.class);
			intent.putExtra("sid", sid);
			intent.putExtra("moduleId", moduleId);
			intent.putExtra("deviceId", deviceId);
			intent.putExtra("deviceName", deviceNameStr);
			intent.putExtra("index", deviceIndex);
			startActivity(intent);
			break;
		case R.id.setting_btn:
			intent.setClass(context, SettingGroupActivity.class);
			intent.putExtra("sid", sid);
			intent.putExtra("moduleId", moduleId);
			intent.putExtra("deviceId", deviceId);
			intent.putExtra("deviceName", deviceNameStr);
			intent.putExtra("index", deviceIndex);
			startActivity(intent);
			break;
		case R.id.warning_btn:
			intent.setClass(context, WarningActivity.class);
			intent.putExtra("sid", sid);
			intent.putExtra("moduleId", moduleId);
			intent.putExtra("deviceId", deviceId);
			intent.putExtra("deviceName", deviceNameStr);
			intent.putExtra("index", deviceIndex);
			startActivity(intent);
			break;
		case R.id.telephone_btn:
			// Uses whatever district the last geocode stored, which may still be empty.
			getTelephoneHttpConn(currentDistrict);
			break;
		case R.id.title_top_right:
			finish();
			break;
		case R.id.title_top_left:
			finish();
			break;
		default:
			break;
		}
	}

	public void showTelephoneDialog(final String telephoneNumber) {
		dialog = new AlertDialog.Builder(context).create();
		// The window type is set before show(). setContentView on the window after show() replaces
		// the dialog's default content, so the views below must be looked up through the window.
		dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
		dialog.show();
		Window window = dialog.getWindow();
		window.setContentView(R.layout.telephone_dialog);

		TextView tipText = (TextView) window
				.findViewById(R.id.telephone_text);
		tipText.setText(telephoneNumber);
		Button confirmBtn = (Button) window.findViewById(R.id.confirm_btn);
		Button cancelBtn = (Button) window.findViewById(R.id.cancel_btn);

		confirmBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// ACTION_CALL places the call directly instead of opening the dialer, using the
				// number exactly as the server returned it.
				Intent telIntent = new Intent(Intent.ACTION_CALL, Uri
						.parse("tel:" + telephoneNumber));
				startActivity(telIntent);
				dialog.dismiss();
			}
		});

		cancelBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				dialog.dismiss();
			}
		});
	}

	// 经纬度对应的地址
	private void parseGeoCode(LatLng llo) {
		// Geo搜索
		OnGetGeoCoderResultListener listener = new OnGetGeoCoderResultListener() {
			// 反地理编码查询结果回调函数
			@Override
			public void onGetReverseGeoCodeResult(ReverseGeoCodeResult result) {
				// A null or failed result leaves currentDistrict as it was, so the last good
				// district is kept.
				if (result == null
						|| result.error != SearchResult.ERRORNO.NO_ERROR) {
					return;
				}
				ReverseGeoCodeResult.AddressComponent addressComponet = result
						.getAddressDetail();
				if (addressComponet == null) {
					return;
				}
				String district = addressComponet.district;
				System.out.println("district=" + district);
				currentDistrict = district;
				Toast.makeText(
						context,
						getResources().getString(R.string.locate_success)
								+ district, Toast.LENGTH_SHORT).show();
			
			}

			@Override
			public void onGetGeoCodeResult(GeoCodeResult result) {
				if (result != null
						&& result.error != SearchResult.ERRORNO.NO_ERROR) {
				}
			}
		};

		// Each fix installs a new listener on the shared geoCoder before issuing the reverse
		// request.
		geoCoder.setOnGetGeoCodeResultListener(listener);

		geoCoder.reverseGeoCode(new ReverseGeoCodeOption().location(llo));
	}

	/**
	 * Posts with no parameters. When the reply has code 1, each entry of "list" becomes a header
	 * plus a list of HelpBean built from its "contentList", and every bean also carries its group
	 * title as its header. A missing key throws, and the catch shows the failure toast. Groups
	 * appended before the failure stay in the lists, and notifyDataSetChanged is skipped. Any
	 * other code does nothing.
	 */
	private void HttpConn() {
		HttpRequest httpRequest = new HttpRequest(context, new HttpRequestCallback<String>() {

			@Override
			public void onResult(String result) {
				if (result == null) {
					Toast.makeText(context, "数据获取失败！！", Toast.LENGTH_SHORT).show();
				} else {

					try {
						JSONObject json = new JSONObject(result);
						int resultCode = json.getInt("code");
						if (resultCode == 1) {
							JSONArray groupJarray = json.getJSONArray("list");

							for (int i = 0; i < groupJarray.length(); i++) {
								JSONObject groupJobj = groupJarray
										.getJSONObject(i);

								// The header is appended before its items are parsed, and
								// childList gets the group only after every item has parsed.
								headerList.add(groupJobj.getString("title"));
								JSONArray jarray = groupJobj
										.getJSONArray("contentList");

								List<HelpBean> contentList = new ArrayList<HelpBean>();
								for (int j = 0; j < jarray.length(); j++) {
									JSONObject jobj = jarray.getJSONObject(j);
									HelpBean bean = new HelpBean();
									bean.setId(jobj.getInt("id"));
									bean.setHeader(groupJobj
											.getString("title"));
									bean.setItem(jobj.getString("title"));
									bean.setItemContent(jobj
											.getString("content"));
									bean.setUrl(jobj.getString("url"));
									bean.setParentId(jobj.getInt("parentId"));

									contentList.add(bean);
								}
								childList.add(contentList);
							}

							adapter.notifyDataSetChanged();
						}
					} catch (Exception e) {
						Toast.makeText(context, "数据获取失败！！", Toast.LENGTH_SHORT)
								.show();
						e.printStackTrace();
					}
				}
			}
		});
		httpRequest.postForJSON("http://www.monitor-service.example:5017//tools/Article/Help.ashx",
				new String[0], new Object[0], true);
	}

	/**
	 * The city is URL-encoded as UTF-8 and sent as cityName; if encoding throws, an empty string
	 * is sent. A code-1 reply passes its "phone" value to showTelephoneDialog, while other codes
	 * do nothing.
	 */
	private void getTelephoneHttpConn(String city) {
		HttpRequest httpRequest = new HttpRequest(context, new HttpRequestCallback<String>() {

			@Override
			public void onResult(String result) {
				if (result == null) {
					Toast.makeText(context, "数据获取失败！！", Toast.LENGTH_SHORT).show();
				} else {

					try {
						JSONObject json = new JSONObject(result);
						int resultCode = json.getInt("code");
						if (resultCode == 1) {
							String phone = json.getString("phone");
							showTelephoneDialog(phone);
						}
					} catch (Exception e) {
						Toast.makeText(context, "数据获取失败！！", Toast.LENGTH_SHORT)
								.show();
						e.printStackTrace();
					}
				}
			}
		});

		String cityEnStr = "";

		try {
			cityEnStr = URLEncoder.encode(city, "utf-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

		httpRequest.postForJSON("http://www.monitor-service.example:5017//tools/Article/Service.ashx",
				new String[] { "cityName" }, new Object[] { cityEnStr }, true);
	}

	@Override
	public void onDestroy() {
		// Both are released before super.onDestroy(), so later fixes do not reach parseGeoCode on
		// a destroyed geocoder.
		geoCoder.destroy();
		mLocClient.stop();
		super.onDestroy();
	}

	public class MyLocationListenner implements BDLocationListener {
		@Override
		public void onReceiveLocation(BDLocation location) {
			// A null fix is ignored. Otherwise the static coordinates are overwritten and a
			// reverse geocode is requested for the new point.
			if (location == null)
				return;
			latitude = location.getLatitude();
			longitude = location.getLongitude();
			if (isFirstLoc) {
				isFirstLoc = false;
				LatLng ll = new LatLng(location.getLatitude(),
						location.getLongitude());
			}

			System.out.println("location=" + latitude + "/" + longitude);
			parseGeoCode(new LatLng(latitude, longitude));
		}

		public void onReceivePoi(BDLocation poiLocation) {

		}
	}
}
