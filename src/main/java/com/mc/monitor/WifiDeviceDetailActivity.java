/*
 * Shows one device reached over the shared socket in StaticMember and lets the user read and
 * change its settings. Each reply frame arrives as hex text in socketHandler. The first frame is
 * parsed for address, sid and time, and starts the protocol lookup: a stored file name per sid, a
 * version check with the web service, then either the local file or a download. Once localProtocol
 * is loaded, every frame is decoded by initMainBean (the main control card, drawn by UIHandler)
 * and by initData (the two expandable lists), and a timer polls for new frames once a minute.
 * Button clicks turn shown values back into raw values through rangeMap1 and rangeMap2 and send
 * set orders.
 */
package com.mc.monitor;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.mc.monitor.adapter.WifiDeviceDetailListAdapter;
import com.mc.monitor.adapter.WifiDeviceSettingDetailListAdapter;
import com.mc.monitor.bean.DeviceBean;
import com.mc.monitor.bean.DeviceDetailChildBean;
import com.mc.monitor.bean.DeviceDetailGroupBean;
import com.mc.monitor.bean.SetupValueBean;
import com.mc.monitor.bean.ValueBean;
import com.mc.util.ApplicationList;
import com.mc.util.EnumUtil;
import com.mc.util.StaticMember;
import com.mc.utils.Download.Download;
import com.mc.utils.Download.DownloadCallback;
import com.mc.utils.Download.DownloadingCallback;
import com.mc.utils.Http.HttpRequest;
import com.mc.utils.Http.HttpRequestCallback;
import com.mc.wifi.CommunicationUtil;
import com.mc.wifi.DataBean;
import com.mc.wifi.HEXUtil;
import com.mc.wifi.ProtocolBean;
import com.mc.wifi.ProtocolXMLParser;
import com.mc.wifi.ReturnOrderBean;
import com.mc.wifi.SetupBean;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

/**
 * Serves as the click listener for the title, indicator, refresh and main control buttons; dialog
 * buttons get their own anonymous listeners.
 */
public class WifiDeviceDetailActivity extends Activity implements
		View.OnClickListener {
	/**
	 * Set in onCreate so other classes can reach the live screen; onDestroy does not clear it.
	 */
	public static WifiDeviceDetailActivity instance = null;
	private Context context;

	private TextView activityTitle;
	private ImageButton backBtn, rightBtn;

	private ExpandableListView detailListView, settingDetailListView;
	private List<View> viewList = new ArrayList<View>();
	/**
	 * groupList and childList are parallel: childList.get(i) holds the rows of group
	 * groupList.get(i). The adapter holds these same list objects, so initData refills them in
	 * place rather than replacing them.
	 */
	private List<String> groupList = new ArrayList<String>();
	private List<List<DeviceDetailChildBean>> childList = new ArrayList<List<DeviceDetailChildBean>>();
	private WifiDeviceDetailListAdapter detailAdapter;
	private WifiDeviceSettingDetailListAdapter settingDetailAdapter;
	/**
	 * Parallel to settingGroupList in the same way as childList is to groupList, and also refilled
	 * in place for its adapter.
	 */
	private List<List<SetupValueBean>> settingList = new ArrayList<List<SetupValueBean>>();
	private List<String> settingGroupList = new ArrayList<String>();
	private View detailIndicator, settingDetailIndicator;
	private RelativeLayout detailRelative, settingDetailRelative;
	/**
	 * Taken from the "deviceId" intent extra, 0 when absent.
	 */
	private int deviceId;// 设备索引ID
	private TextView deviceName, showValue, setValue;
	private ImageView deviceImage, runningState;// 主控区域
	private LinearLayout contentLayout, controlLayout;
	private RelativeLayout titleLayout;
	private Button setValueBtn, valueDownBtn, valueUpBtn, startBtn, refreshBtn;// 主控功能按钮
	/**
	 * Rebuilt from each decoded frame by initMainBean; UIHandler draws it and the click handlers
	 * read its range list, current value and start/stop values.
	 */
	public DeviceBean mainControlBean = new DeviceBean();// 主控功能
	private DisplayImageOptions options;

	private Dialog dialog;
	private RadioGroup modeRadioGroup;// 设置多模式选择多选组
	private EditText lowestEdit, highestEdit;

	/**
	 * -1 means no radio button picked yet; the mode dialog resets it to -1 and its confirm button
	 * refuses to send while it is still -1.
	 */
	private double currentMode = -1;// 当前多选值
	private String currentName = "";// 当前多选值内容
	/**
	 * Seeded from the device-reported state on each full refresh; UIHandler message 3 flips it
	 * between stop and running without asking the device.
	 */
	private int currentRunningState = 0;// 当前系统状态

	/**
	 * Holds the header of the first frame (address, sid, time). Until then it is a fresh bean,
	 * which is why refresh falls back to address "01" when its address is null.
	 */
	private ReturnOrderBean returnOrderBean = new ReturnOrderBean();
	private Handler socketHandler, UIHandler;
	/**
	 * Maps a shown value back to its raw integer as a string, for the first (map 1) and second
	 * (map 2) setup item. For raw value j whose shown text parses to d, the entry is d ->
	 * String.valueOf(j). Entries are added on every frame and never removed here.
	 */
	private Map<Double, String> rangeMap1 = new HashMap<Double, String>();
	private Map<Double, String> rangeMap2 = new HashMap<Double, String>();
	/**
	 * Function codes that pick which setup item a set order writes; filled by initMainBean, empty
	 * until a frame has been decoded with a protocol.
	 */
	private String setupFcode1 = "", setupFcode2 = "", startStopFcode = "";

	ViewPager viewPager;
	ProtocolBean localProtocol;
	SharedPreferences sp;
	/**
	 * True until the first frame starts the protocol lookup; the protocol loaders also clear it
	 * once a file is parsed.
	 */
	private boolean isFirst = true;
	
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.device_detail);
		instance = this;
		context = this;

		// Registers the activity in the shared ApplicationList.
		ApplicationList.getInstance().addActivity(this);
		deviceId = getIntent().getIntExtra("deviceId", 0);
		// Every load, empty-URI or failure case shows the default device picture; pictures are
		// cached in memory and on disk and decoded as RGB_565.
		options = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.default_device_image)
				.showImageForEmptyUri(R.drawable.default_device_image)
				.showImageOnFail(R.drawable.default_device_image)
				.imageScaleType(ImageScaleType.IN_SAMPLE_INT).cacheInMemory(true)
				.cacheOnDisk(true).bitmapConfig(Bitmap.Config.RGB_565).build();
		// findView must come first: init dereferences every view field it fills.
		findView();
		init();
	}

	/**
	 * Binds the views of the device_detail layout: the title bar, the main control card, the two
	 * page indicators and the ViewPager.
	 */
	private void findView() {
		activityTitle = (TextView) findViewById(R.id.title_bar_name);
		backBtn = (ImageButton) findViewById(R.id.title_top_left);
		rightBtn = (ImageButton) findViewById(R.id.title_top_right);

		deviceName = (TextView) findViewById(R.id.device_list_item_name);
		showValue = (TextView) findViewById(R.id.device_list_item_digit);
		setValue = (TextView) findViewById(R.id.device_list_item_current_digit);
		runningState = (ImageView) findViewById(R.id.running_state);
		deviceImage = (ImageView) findViewById(R.id.device_list_item_image);
		setValueBtn = (Button) findViewById(R.id.device_list_item_set_value_btn);
		valueDownBtn = (Button) findViewById(R.id.device_list_item_digit_down_btn);
		valueUpBtn = (Button) findViewById(R.id.device_list_item_digit_up_btn);
		startBtn = (Button) findViewById(R.id.device_list_item_start_btn);
		refreshBtn = (Button) findViewById(R.id.refresh_btn);
		
		viewPager = (ViewPager) findViewById(R.id.viewPager);
		detailRelative = (RelativeLayout) findViewById(R.id.device_detail_indicator);
		settingDetailRelative = (RelativeLayout) findViewById(R.id.device_detail_set_indicatior);
		detailIndicator = findViewById(R.id.select_view_detail);
		settingDetailIndicator = findViewById(R.id.select_view_set_detail);

		titleLayout = (RelativeLayout) findViewById(R.id.device_list_item_title_relativeLayout);
		contentLayout = (LinearLayout) findViewById(R.id.device_list_item_content_linearLayout);
		controlLayout = (LinearLayout) findViewById(R.id.device_list_item_control_linearLayout);
	}

	/**
	 * Wires the click listeners, builds the two pages, creates both handlers and only then
	 * registers with the socket and sends the first reads.
	 */
	private void init() {
		activityTitle.setText(getResources().getString(R.string.device_detail_text));

		backBtn.setOnClickListener(this);
		rightBtn.setVisibility(View.GONE);

		setValueBtn.setOnClickListener(this);
		valueDownBtn.setOnClickListener(this);
		valueUpBtn.setOnClickListener(this);
		startBtn.setOnClickListener(this);
		
		refreshBtn.setOnClickListener(this);
		
		detailRelative.setOnClickListener(this);
		settingDetailRelative.setOnClickListener(this);

		// Page 0 is the data list and page 1 the setting list; onClick and onPageSelected use
		// these same indices.
		View detailView = getLayoutInflater().inflate(R.layout.device_detail_expand_list, null);
		View setDetailView = getLayoutInflater().inflate(R.layout.device_setting_detail_expand_list, null);
		viewList.add(detailView);
		viewList.add(setDetailView);
		viewPager.setAdapter(new ViewPagerAdapter(viewList));
		viewPager.setOnPageChangeListener(new ViewPagerPageChangeListener());
		// The adapters are bound to the shared list fields here, so later updates in initData only
		// need notifyDataSetChanged.
		initDetailList(detailView);
		initSetDetailList(setDetailView);
		// 初始化主控信息
		UIHandler = new Handler() {
			// Message 1 redraws the whole card from mainControlBean, message 2 only the setpoint
			// text, and message 3 toggles the run state icons.
			public void handleMessage(Message msg) {
				if (msg.what == 1) {
					ImageLoader.getInstance().displayImage(
							mainControlBean.getImageUrl(), deviceImage,
							options);
					deviceName.setText(mainControlBean.getName());
					// parseDouble only tests whether the value is numeric. A numeric value gets
					// its unit and is cut to 9 characters plus "..", for example "123.456789" with
					// a one-character unit becomes "123.45678..". Text values skip the unit and
					// are cut to 6 characters.
					try {
						Double
								.parseDouble(mainControlBean.getDigit());
						String digitShow = mainControlBean.getDigit()
								+ mainControlBean.getUnit();
						if (digitShow.length() > 9) {
							digitShow = digitShow.substring(0, 9) + "..";
						}
						showValue.setText(digitShow);
					} catch (Exception e) {
						// 字段，需截取字符
						String digitShow = mainControlBean.getDigit();
						if (digitShow.length() > 6) {
							digitShow = digitShow.substring(0, 6) + "..";
						}
						showValue.setText(digitShow);
					}
					// In the two-setpoint mode the current digit is "low~high", so the unit lands
					// after the high value only.
					setValue.setText(mainControlBean.getCurrentDigit()
							+ mainControlBean.getUnit());
					// initMainBean sets state 0 on every decode, so which branch runs depends on
					// how that value compares with the EnumUtil.deviceState ordinals.
					if (mainControlBean.getState() == EnumUtil.deviceState.normal.ordinal()) {
						titleLayout.setBackgroundResource(R.drawable.device_normal_title_bg);
						contentLayout.setBackgroundResource(R.drawable.device_normal_content_bg);
					} else if (mainControlBean.getState() == EnumUtil.deviceState.warning.ordinal()) {
						titleLayout.setBackgroundResource(R.drawable.device_warning_title_bg);
						contentLayout.setBackgroundResource(R.drawable.device_warning_content_bg);
					} else if (mainControlBean.getState() == EnumUtil.deviceState.offline.ordinal()) {
						titleLayout.setBackgroundResource(R.drawable.device_offline_title_bg);
						contentLayout.setBackgroundResource(R.drawable.device_offline_content_bg);
						// Only the offline branch touches the enabled flags; none of the other
						// branches here turns the buttons back on.
						setValueBtn.setEnabled(false);
						valueDownBtn.setEnabled(false);
						valueUpBtn.setEnabled(false);
						startBtn.setEnabled(false);
					}
					// modeType is the 0, 1 or 2 chosen in initMainBean, matched against
					// EnumUtil.modeType ordinals: the mode and two-setpoint types open a dialog
					// from the set button, the single-value type uses the up and down buttons.
					if (mainControlBean.getModeType() == EnumUtil.modeType.modeValue
							.ordinal()) {
						setValueBtn.setVisibility(View.VISIBLE);
						valueDownBtn.setVisibility(View.GONE);
						valueUpBtn.setVisibility(View.GONE);
						// 多模式
					} else if (mainControlBean.getModeType() == EnumUtil.modeType.singleValue
							.ordinal()) {
						setValueBtn.setVisibility(View.GONE);
						valueDownBtn.setVisibility(View.VISIBLE);
						valueUpBtn.setVisibility(View.VISIBLE);
						// 单值
					} else if (mainControlBean.getModeType() == EnumUtil.modeType.rangeValue
							.ordinal()) {
						// 多值
						setValueBtn.setVisibility(View.VISIBLE);
						valueDownBtn.setVisibility(View.GONE);
						valueUpBtn.setVisibility(View.GONE);
					}
					// 需初始化启停按钮
					currentRunningState = mainControlBean.getSysState();
					// Stop shows the off icons, -1 hides the run indicator, and any other value is
					// drawn as running.
					if (mainControlBean.getSysState() == EnumUtil.systemState.stop
							.ordinal()) {
						Drawable startIconDrawable = context.getResources()
								.getDrawable(R.drawable.start_icon_off);
						startIconDrawable.setBounds(0, 0, startIconDrawable.getMinimumWidth(), startIconDrawable.getMinimumHeight());
						runningState.setImageResource(R.drawable.stop_icon);
						startBtn.setCompoundDrawables(null, null, startIconDrawable, null);
					} else if (mainControlBean.getSysState() == -1) {
						runningState.setVisibility(View.GONE);
					} else {
						Drawable startIconDrawable = context.getResources()
								.getDrawable(R.drawable.start_icon_on);
						startIconDrawable.setBounds(0, 0, startIconDrawable.getMinimumWidth(), startIconDrawable.getMinimumHeight());
						runningState.setImageResource(R.drawable.running_icon);
						startBtn.setCompoundDrawables(null, null, startIconDrawable, null);
					}
					// A protocol that lists no setup items hides the whole control row.
					if (mainControlBean.getSetupCount() == 0) {
						controlLayout.setVisibility(View.GONE);
					} else {
						controlLayout.setVisibility(View.VISIBLE);
					}
					// The power button follows the isShow flag of the start/stop setup item;
					// INVISIBLE keeps its space in the row.
					if (mainControlBean.getIsShowPower() == 1) {
						startBtn.setVisibility(View.VISIBLE);
					} else {
						startBtn.setVisibility(View.INVISIBLE);
					}
				} else if (msg.what == 2) {
					// Refreshes only the setpoint text, leaving the rest of the card as it is.
					setValue.setText(mainControlBean
							.getCurrentDigit()
							+ mainControlBean.getUnit());
				} else if (msg.what == 3) {
					// 启停
					if (currentRunningState == EnumUtil.systemState.stop.ordinal()) {
						Drawable startIconDrawable = context.getResources()
								.getDrawable(R.drawable.start_icon_on);
						startIconDrawable.setBounds(0, 0, startIconDrawable.getMinimumWidth(), startIconDrawable.getMinimumHeight());
						runningState.setImageResource(R.drawable.running_icon);
						startBtn.setCompoundDrawables(null, null, startIconDrawable, null);
						currentRunningState = EnumUtil.systemState.running.ordinal();
					} else if (currentRunningState == -1) {
						runningState.setVisibility(View.GONE);
					} else {
						Drawable startIconDrawable = context.getResources()
								.getDrawable(R.drawable.start_icon_off);
						startIconDrawable.setBounds(0, 0, startIconDrawable.getMinimumWidth(), startIconDrawable.getMinimumHeight());
						runningState.setImageResource(R.drawable.stop_icon);
						startBtn.setCompoundDrawables(null, null, startIconDrawable, null);
						currentRunningState = EnumUtil.systemState.stop.ordinal();
					}
				}
				super.handleMessage(msg);
			};
		};
		socketHandler = new Handler() {
			// Message 1 carries one frame as a hex string under "order"; messages 2 and 3 report a
			// reconnect attempt and a failed reconnect.
			public void handleMessage(Message msg) {
				if (msg.what == 1) {
					String order = msg.getData().getString("order");
					// The lookup finishes later in an HTTP or download callback, so localProtocol
					// is still null while this first frame is handled.
					if(isFirst) {
						isFirst = false;// 只查一次协议：两帧先后到达时不重复下载
						returnOrderBean = CommunicationUtil
								.getReturnOrder(HEXUtil.hexStringToBytes(order));
						checkProtocol();
					}
					// Both decoders return at once while localProtocol is null, so frames that
					// arrive before the protocol is loaded are dropped. initMainBean must run
					// before initData, because initData reads the system state it writes into
					// mainControlBean.
					initMainBean(order, localProtocol);
					initData(order, localProtocol);
				} else if (msg.what == 2) {
					// 连接异常，尝试重连
					Toast.makeText(context, "连接异常，正在尝试重连", Toast.LENGTH_SHORT).show();
				} else if (msg.what == 3) {
					Toast.makeText(context, "重连失败，请重新连接", Toast.LENGTH_SHORT).show();
				}
				super.handleMessage(msg);
			};
		};
		// The handler is registered before the reads go out so their replies reach it; address
		// "01" is used because the real device address is not known until the first reply.
		try {
			StaticMember.socketConnect.SocketReceive(socketHandler);
			sendSocketData(CommunicationUtil.readRealTimeDataOrder("01"));
			sendSocketData(CommunicationUtil.readSetDataOrder("01"));
		} catch (Exception e) {
			Toast.makeText(context, "连接异常", Toast.LENGTH_SHORT).show();
		}
	}

	// 初始化主控信息
	private void initMainBean(String order, ProtocolBean protocol) {
		// Protocol ids are 1-based, hence every "- 1" below. An id that falls outside its list
		// makes get throw; the catch at the end only logs it, so mainControlBean keeps part of
		// this decode and no redraw message is sent.
		if (protocol != null) {
			try {
				String name = protocol.getDeviceName();
				int dataShowId = protocol.getDataShowId();
				DataBean dataShow = protocol.getDataList().get(dataShowId - 1);
				int dataSetupId1 = protocol.getSetupShowId1();
				int dataSetupId2 = protocol.getSetupShowId2();

				SetupBean setupShow1 = protocol.getSetupList().get(
						dataSetupId1 - 1);
				setupFcode1 = setupShow1.getFCode();
				// The three mode numbers set below are 2 for two setpoints, 1 for a numeric range
				// and 0 for named modes; UIHandler and onClick compare them with EnumUtil.modeType
				// ordinals.
				int modeType = 2;
				int currentValue1 = 0;
				int currentValue2 = 0;
				List<ValueBean> rangeList = new ArrayList<ValueBean>();
				// A second setup id turns the card into a low/high pair. rangeList then holds
				// min1, max1, min2, max2 in that order, which is the order showSetRangeValueDialog
				// reads them in.
				if (dataSetupId2 != 0) {
					// 多值类型
					modeType = 2;
					SetupBean setupShow2 = protocol.getSetupList().get(
							dataSetupId2 - 1);
					setupFcode2 = setupShow2.getFCode();
					currentValue1 = CommunicationUtil.getDataValue(setupShow1
							.getByteAddress(), setupShow1.getDataType(),
							setupShow1.getBitAddress(), order);
					currentValue2 = CommunicationUtil.getDataValue(setupShow2
							.getByteAddress(), setupShow2.getDataType(),
							setupShow2.getBitAddress(), order);
					// The current digit becomes "low~high", which the up and down buttons cannot
					// parse as a number.
					mainControlBean
							.setCurrentDigit(CommunicationUtil
									.getShowValue(currentValue1,
											setupShow1.getValueText())
									+ "~"
									+ CommunicationUtil.getShowValue(
											currentValue2, setupShow2
													.getValueText()));
					ValueBean valueBean1 = new ValueBean();
					valueBean1.setName(setupShow1.getDataName());
					int min = setupShow1.getMin();
					valueBean1.setValue(Double.parseDouble(CommunicationUtil
							.getShowValue(min, setupShow1.getValueText())));
					valueBean1.setStep(1);
					rangeList.add(valueBean1);

					ValueBean valueBean2 = new ValueBean();
					valueBean2.setName(setupShow1.getDataName());
					int max = setupShow1.getMax();
					valueBean2.setValue(Double.parseDouble(CommunicationUtil
							.getShowValue(max, setupShow1.getValueText())));
					valueBean2.setStep(1);
					rangeList.add(valueBean2);
					// Walks every raw value from min to max inclusive so any shown value in range
					// maps back to its raw string. If two raw values show as the same double, the
					// larger j wins because it is put last.
					for (int j = min; j <= max; j++) {
						double tempDouble = Double.parseDouble(CommunicationUtil
								.getShowValue(j, setupShow1.getValueText()));
						rangeMap1.put(tempDouble, j + "");
					}

					ValueBean valueBean3 = new ValueBean();
					valueBean3.setName(setupShow2.getDataName());
					min = setupShow2.getMin();
					valueBean3.setValue(Double.parseDouble(CommunicationUtil
							.getShowValue(min, setupShow2.getValueText())));
					valueBean3.setStep(1);
					rangeList.add(valueBean3);

					ValueBean valueBean4 = new ValueBean();
					valueBean4.setName(setupShow2.getDataName());
					max = setupShow2.getMax();
					valueBean4.setValue(Double.parseDouble(CommunicationUtil
							.getShowValue(max, setupShow2.getValueText())));
					valueBean4.setStep(2);
					rangeList.add(valueBean4);
					for (int j = min; j <= max; j++) {
						double tempDouble = Double.parseDouble(CommunicationUtil
								.getShowValue(j, setupShow2.getValueText()));
						rangeMap2.put(tempDouble, j + "");
					}
				} else {
					// Only one setup item drives the card, so only rangeMap1 is filled on this
					// path.
					currentValue1 = CommunicationUtil.getDataValue(setupShow1
							.getByteAddress(), setupShow1.getDataType(),
							setupShow1.getBitAddress(), order);
					mainControlBean.setCurrentDigit(CommunicationUtil
							.getShowValue(currentValue1,
									setupShow1.getValueText()));
					System.out.println(CommunicationUtil.getShowValue(currentValue1,
							setupShow1.getValueText()));
					if (setupShow1.getValueText().contains("x")
							|| setupShow1.getValueText().equals("")) {
						// 范围类型:valuetext含有x或为空
						modeType = 1;
						// rangeList.get(0) and get(1) become the bounds the up and down buttons
						// check, and the step of get(0), 1 here, is what they add or subtract.
						ValueBean valueBean = new ValueBean();
						valueBean.setName(setupShow1.getDataName());
						int min = setupShow1.getMin();
						String minStr = CommunicationUtil.getShowValue(min, setupShow1.getValueText());
						valueBean.setValue(Double.parseDouble(minStr));
						valueBean.setStep(1);
						rangeList.add(valueBean);
						ValueBean valueBean2 = new ValueBean();
						valueBean2.setName(setupShow1.getDataName());
						int max = setupShow1.getMax();
						String maxStr = CommunicationUtil.getShowValue(max, setupShow1.getValueText());
						valueBean2.setValue(Double
								.parseDouble(maxStr));
						valueBean2.setStep(1);
						rangeList.add(valueBean2);
						for (int j = min; j <= max; j++) {
							double tempDouble = Double.parseDouble(CommunicationUtil.getShowValue(j, setupShow1.getValueText()));
							System.out.println(tempDouble+"---"+j);
							rangeMap1.put(tempDouble,j+"");
						}
					} else {
						// 多值类型
						modeType = 0;
						// Each value-text entry becomes one named mode: the key is parsed as the
						// numeric mode value and the value is the label. The list order is the
						// map's iteration order, and the radio dialog uses it as is.
						Map<String, String> map = CommunicationUtil.getValueTextMap(setupShow1.getValueText());
						for(Map.Entry<String, String> set : map.entrySet()) {
							ValueBean valueBean = new ValueBean();
							valueBean.setName(set.getValue());
							valueBean.setValue(Double.parseDouble(set.getKey()));
							valueBean.setStep(1);
							rangeList.add(valueBean);
						}
					}
				}
				mainControlBean.setRangeList(rangeList);

				// 启停
				int startStopShowId = protocol.getStartStopShowId();
				DataBean startStopShow = protocol.getDataList().get(
						startStopShowId - 1);
				int startStopSetupId = protocol.getStartStopSetupId();
				SetupBean startStopSetup = protocol.getSetupList().get(
						startStopSetupId - 1);
				startStopFcode = startStopSetup.getFCode();
				mainControlBean.setName(name);
				// The value of the data item picked as the card's headline.
				int v = CommunicationUtil.getDataValue(dataShow
						.getByteAddress(), dataShow.getDataType(), dataShow
						.getBitAddress(), order);
				String digitStr = CommunicationUtil.getShowValue(v,
						dataShow.getValueText());
				// A numeric text goes through Double, so "25" is stored as "25.0". Text longer
				// than 3 characters keeps its first 2 plus "...", for example "abcd" becomes
				// "ab...".
				try {
					double mainShowDigit = Double.parseDouble(digitStr);
					mainControlBean.setDigit(mainShowDigit + "");
				} catch (Exception e) {
					if (digitStr.length() > 3) {
						digitStr = digitStr.substring(0, 2) + "...";
					}
					mainControlBean.setDigit(digitStr);
				}
				mainControlBean.setModeType(modeType);
				mainControlBean.setState(0);// 默认正常
				mainControlBean.setUnit(dataShow.getUnit());
				mainControlBean.setIsShowPower(startStopSetup.getIsShow());
				int sysStateValue = CommunicationUtil.getDataValue(
						startStopShow.getByteAddress(), startStopShow
								.getDataType(), startStopShow.getBitAddress(),
						order);
				mainControlBean.setSysState(sysStateValue);
				mainControlBean.setSid(returnOrderBean.getSid());
				mainControlBean.setStartOn(startStopSetup.getStartOn());
				mainControlBean.setStartOff(startStopSetup.getStartOff());
				mainControlBean.setSetupCount(protocol.getSetupCount());
				System.out.println(name+"/"+modeType+"/"+setupShow1.getValueText()+"/"+sysStateValue+"/"+rangeList
						.get(0).getValue()+"/"+rangeList.get(1)
						.getValue());
				// Queues the full redraw; UIHandler runs it after this decode has finished filling
				// mainControlBean.
				Message UIMsg = new Message();
				UIMsg.what = 1;
				UIHandler.sendMessage(UIMsg);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	// 初始化数据信息
	private void initData(String order,ProtocolBean protocol) {
		// Rebuilds both lists from one frame. Groups keep the order in which their names first
		// appear, and each new name triggers a scan of the whole list for its members, so cost
		// grows with the square of the list size. A group whose items all have isShow other than 1
		// still gets an empty child list, which keeps the indices of the two lists in step.
		if (protocol != null) {
			try {
				groupList.clear();
				childList.clear();
				for (int i = 0; i < protocol.getDataList().size(); i++) {
					DataBean bean = protocol.getDataList().get(i);
					DeviceDetailGroupBean gBean = new DeviceDetailGroupBean();
					gBean.setName(bean.getGroupName());
					if (!groupList.contains(bean.getGroupName())) {
						groupList.add(bean.getGroupName());
						List<DeviceDetailChildBean> list = new ArrayList<DeviceDetailChildBean>();
						for (int j = 0; j < protocol.getDataList().size(); j++) {
							if (bean
									.getGroupName()
									.equals(
											protocol.getDataList().get(j)
													.getGroupName())) {
								// 获得子项目
								if (protocol.getDataList().get(j).getIsShow() == 1) {
									DeviceDetailChildBean cBean = new DeviceDetailChildBean();
									cBean.setName(protocol.getDataList().get(j)
											.getDataName());
									cBean.setUnit(protocol.getDataList().get(j)
											.getUnit());
									int v = CommunicationUtil.getDataValue(
											protocol.getDataList().get(j)
													.getByteAddress(), protocol
													.getDataList().get(j)
													.getDataType(), protocol
													.getDataList().get(j)
													.getBitAddress(), order);
									cBean
											.setValue(CommunicationUtil
													.getShowValue(
															v,
															protocol
																	.getDataList()
																	.get(j)
																	.getValueText()));
									list.add(cBean);
								}
							}
						}
						childList.add(list);
					}
				}
				// The adapter already holds groupList and childList, so a notify is all it needs.
				detailAdapter.notifyDataSetChanged();

				settingGroupList.clear();
				settingList.clear();
				// Groups the setup items in the same first-seen way, but builds editable rows with
				// their choices and raw bounds.
				for (int i = 0; i < protocol.getSetupList().size(); i++) {
					SetupBean bean = protocol.getSetupList().get(i);
					if (!settingGroupList.contains(bean.getGroupName())) {
						settingGroupList.add(bean.getGroupName());
						List<SetupValueBean> list = new ArrayList<SetupValueBean>();
						for (int j = 0; j < protocol.getSetupList().size(); j++) {
							if (bean.getGroupName().equals(
									protocol.getSetupList().get(j)
											.getGroupName())) {
								// 获得子项目
								if (protocol.getSetupList().get(j).getIsShow() == 1) {
									SetupValueBean cBean = new SetupValueBean();
									cBean.setUnitName(protocol.getSetupList()
											.get(j).getDataName());
									cBean.setUnit(protocol.getSetupList()
											.get(j).getUnit());
									int v = CommunicationUtil
											.getDataValue(protocol
													.getSetupList().get(j)
													.getByteAddress(), protocol
													.getSetupList().get(j)
													.getDataType(), protocol
													.getSetupList().get(j)
													.getBitAddress(), order);
									cBean.setCurrentValue(CommunicationUtil
											.getShowValue(
													v,
													protocol.getSetupList()
															.get(j)
															.getValueText()));
									SetupBean setupShow = protocol
											.getSetupList().get(j);
									cBean.setFCode(setupShow.getFCode());
									int modeType = 0;
									List<ValueBean> rangeList = new ArrayList<ValueBean>();
									// The same numeric-range test initMainBean uses: a value text
									// containing "x" or an empty one means a numeric range,
									// anything else a set of named values.
									if (setupShow.getValueText().contains("x")
											|| setupShow.getValueText().equals("")) {
										// The item whose function code matches the start/stop code
										// gets fixed off/on choices. When the two values differ,
										// both are listed, with the raw bounds from off to on; for
										// example off 0 and on 1 give min 0 and max 1. When they
										// are equal, the single entry is labelled off if that
										// value is 0 and on otherwise.
										if(setupShow.getFCode().equals(startStopFcode)) {
											if(setupShow.getStartOff()!=setupShow.getStartOn()) {
												ValueBean valueBean1 = new ValueBean();
												valueBean1.setName("关机");
												valueBean1.setValue(setupShow.getStartOff());
												valueBean1.setStep(1);
												rangeList.add(valueBean1);
												ValueBean valueBean2 = new ValueBean();
												valueBean2.setName("开机");
												valueBean2.setValue(setupShow.getStartOn());
												valueBean2.setStep(1);
												rangeList.add(valueBean2);
												cBean.setRangeMin(setupShow.getStartOff());
												cBean.setRangeMax(setupShow.getStartOn());
											} else {
												ValueBean valueBean = new ValueBean();
												if(setupShow.getStartOff()==0) {
													valueBean.setName("关机");
													valueBean.setValue(setupShow.getStartOff());
													valueBean.setStep(1);
													rangeList.add(valueBean);
													cBean.setRangeMin(setupShow.getStartOff());
													cBean.setRangeMax(setupShow.getStartOff());
												} else {
													valueBean.setName("开机");
													valueBean.setValue(setupShow.getStartOn());
													valueBean.setStep(1);
													rangeList.add(valueBean);
													cBean.setRangeMin(setupShow.getStartOn());
													cBean.setRangeMax(setupShow.getStartOn());
												}
											}
											System.out.println("systemstate="+mainControlBean.getSysState());
											// The row shows "0" or "1" from the card's system
											// state, not from this item's own value, which is why
											// initMainBean has to run first for the same frame.
											if(mainControlBean.getSysState()==0) {
												cBean.setCurrentValue("0");
											} else {
												cBean.setCurrentValue("1");
											}
										} else {
											// 范围类型
											modeType = 1;
											// The choices store shown values, while the row's
											// range min and max below store the raw protocol
											// bounds.
											ValueBean valueBean = new ValueBean();
											valueBean.setName(setupShow.getDataName());
											int min = setupShow.getMin();
											String minStr = CommunicationUtil.getShowValue(min, setupShow.getValueText());
											valueBean.setValue(Double
													.parseDouble(minStr));
											valueBean.setStep(1);
											rangeList.add(valueBean);
											ValueBean valueBean2 = new ValueBean();
											valueBean2.setName(setupShow.getDataName());
											int max = setupShow.getMax();
											String maxStr = CommunicationUtil.getShowValue(max, setupShow.getValueText());
											valueBean2.setValue(Double
													.parseDouble(maxStr));
											valueBean2.setStep(1);
											rangeList.add(valueBean2);
											cBean
													.setRangeMin(protocol
															.getSetupList()
															.get(j).getMin());
											cBean
													.setRangeMax(protocol
															.getSetupList()
															.get(j).getMax());
										}
									} else {
										// Repeats the start/stop handling of the numeric-range
										// branch for items with named values; a change to one copy
										// has to be made in both.
										if(setupShow.getFCode().equals(startStopFcode)) {
											if(setupShow.getStartOff()!=setupShow.getStartOn()) {
												ValueBean valueBean1 = new ValueBean();
												valueBean1.setName("关机");
												valueBean1.setValue(setupShow.getStartOff());
												valueBean1.setStep(1);
												rangeList.add(valueBean1);
												ValueBean valueBean2 = new ValueBean();
												valueBean2.setName("开机");
												valueBean2.setValue(setupShow.getStartOn());
												valueBean2.setStep(1);
												rangeList.add(valueBean2);
												cBean.setRangeMin(setupShow.getStartOff());
												cBean.setRangeMax(setupShow.getStartOn());
											} else {
												ValueBean valueBean = new ValueBean();
												if(setupShow.getStartOff()==0) {
													valueBean.setName("关机");
													valueBean.setValue(setupShow.getStartOff());
													valueBean.setStep(1);
													rangeList.add(valueBean);
													cBean.setRangeMin(setupShow.getStartOff());
													cBean.setRangeMax(setupShow.getStartOff());
												} else {
													valueBean.setName("开机");
													valueBean.setValue(setupShow.getStartOn());
													valueBean.setStep(1);
													rangeList.add(valueBean);
													cBean.setRangeMin(setupShow.getStartOn());
													cBean.setRangeMax(setupShow.getStartOn());
												}
											}
											System.out.println("systemstate="+mainControlBean.getSysState());
											if(mainControlBean.getSysState()==0) {
												cBean.setCurrentValue("0");
											} else {
												cBean.setCurrentValue("1");
											}
										} else {
											// 多值类型
											modeType = 0;
											// Named values are built the same way as in
											// initMainBean: the key is parsed as the value and the
											// map value becomes the label.
											Map<String, String> valueTextMap = CommunicationUtil.getValueTextMap(setupShow.getValueText());
											for(Map.Entry<String, String> set : valueTextMap.entrySet()) {
												ValueBean valueBean = new ValueBean();
												valueBean.setName(set.getValue());
												valueBean.setValue(Double.parseDouble(set.getKey()));
												valueBean.setStep(1);
												rangeList.add(valueBean);
											}
											cBean
													.setRangeMin(protocol
															.getSetupList()
															.get(j).getMin());
											cBean
													.setRangeMax(protocol
															.getSetupList()
															.get(j).getMax());
											// Replaces the shown text set earlier with the raw
											// number, so for named-value rows the current value is
											// the raw code rather than its label.
											int modeValue = CommunicationUtil
											.getDataValue(protocol
													.getSetupList().get(j)
													.getByteAddress(), protocol
													.getSetupList().get(j)
													.getDataType(), protocol
													.getSetupList().get(j)
													.getBitAddress(), order);
											cBean.setCurrentValue(modeValue+"");
										}
									}
									// Start/stop rows keep mode 0 because only the numeric-range
									// branch sets 1.
									cBean.setModeType(modeType);
									cBean.setRangeList(rangeList);
									cBean.setValueText(protocol.getSetupList()
											.get(j).getValueText());
									// Every row carries the device address taken from the first
									// frame's header.
									cBean.setAddress(returnOrderBean
											.getAddress());
									list.add(cBean);
								}
							}
						}
						settingList.add(list);
					}
				}
				settingDetailAdapter.notifyDataSetChanged();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	// 初始化详细信息
	private void initDetailList(View view) {
		// The adapter is given the list fields themselves, which initData later refills.
		detailListView = (ExpandableListView) view
				.findViewById(R.id.device_detail_expandableListView);
		detailAdapter = new WifiDeviceDetailListAdapter(context, groupList,
				childList);
		detailListView.setAdapter(detailAdapter);
		detailListView.setGroupIndicator(null);
	}

	// 初始化设置信息
	private void initSetDetailList(View view) {
		// Uses settingGroupList and settingList the same way the data page uses groupList and
		// childList.
		settingDetailListView = (ExpandableListView) view
				.findViewById(R.id.device_setting_detail_expandableListView);
		settingDetailAdapter = new WifiDeviceSettingDetailListAdapter(context,
				settingGroupList, settingList, true);
		settingDetailListView.setAdapter(settingDetailAdapter);
		settingDetailListView.setGroupIndicator(null);
	}

	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.title_top_left:
			finish();
			break;
		case R.id.device_detail_indicator:
			// 设备信息
			viewPager.setCurrentItem(0);
			break;
		case R.id.device_detail_set_indicatior:
			// 设置信息
			viewPager.setCurrentItem(1);
			break;
		case R.id.refresh_btn:
			// 刷新数据，按钮锁定2秒
			if(returnOrderBean.getAddress()==null)
			{
				sendSocketData(CommunicationUtil.readRealTimeDataOrder("01"));
				sendSocketData(CommunicationUtil.readSetDataOrder("01"));
			} else 
			{
				sendSocketData(CommunicationUtil.readRealTimeDataOrder(returnOrderBean.getAddress()));
				sendSocketData(CommunicationUtil.readSetDataOrder(returnOrderBean.getAddress()));
			}
			refreshBtn.setEnabled(false);
			new Handler().postDelayed(new Runnable() {
				public void run() {
					refreshBtn.setEnabled(true);
				}
			}, 2000);
			break;
		case R.id.device_list_item_set_value_btn:
			try {
				// The dialog matches the mode initMainBean chose; the single-value mode has no
				// dialog, and exceptions thrown while building a dialog are swallowed.
				if (mainControlBean.getModeType() == EnumUtil.modeType.rangeValue.ordinal()) {
					showSetRangeValueDialog();
				} else if (mainControlBean.getModeType() == EnumUtil.modeType.modeValue
						.ordinal()) {
					showSetModeValueDialog();
				}
			} catch (Exception e) {
			}
			break;
		case R.id.device_list_item_digit_up_btn:
			// The current digit must parse as a number; "low~high" or a mode label fails here and
			// the click does nothing.
			double digit = 0;
			try
			{
				digit=Double.parseDouble(mainControlBean.getCurrentDigit());
			} catch(Exception e)
			{
				break;
			}
			try {
				// The new value is the current digit plus the step of rangeList.get(0) and must
				// stay within get(0) to get(1). For example current 25, step 1 and max 30 give 26,
				// which passes.
				double current = digit+mainControlBean.getRangeList().get(0).getStep();
				
				List<ValueBean> rangeList = mainControlBean.getRangeList();
				if(current>rangeList.get(1).getValue()) {
					Toast.makeText(context, context.getResources().getString(R.string.set_digit_bigger_than_range_text), Toast.LENGTH_SHORT).show();
					break;
				}
				if(current<rangeList.get(0).getValue()) {
					Toast.makeText(context, context.getResources().getString(R.string.set_digit_smaller_than_range_text), Toast.LENGTH_SHORT).show();
					break;
				}
				// Looks up the raw string for the shown value, retrying with the value cut to a
				// whole number, so 26.5 is tried as 26.0. If both lookups miss, null goes into the
				// order. Nothing on screen changes until the next frame reports the new setpoint.
				String value = rangeMap1.get(current);
				if(value==null) {
					value = rangeMap1.get((double)(int)current);
				}
				byte[] sendOrder = CommunicationUtil.setDataOrder(returnOrderBean.getAddress(),setupFcode1, value);
				sendSocketData(sendOrder);
				System.out.println(HEXUtil.bytesToHexString(sendOrder));
			} catch (Exception e) {
			}
			break;
		case R.id.device_list_item_digit_down_btn:
			// Same as the up button, with the step subtracted and the same bounds and lookups.
			double digit2 = 0;
			try
			{
				digit2=Double.parseDouble(mainControlBean.getCurrentDigit());
			} catch(Exception e)
			{
				break;
			}
			try {
				double current = digit2-mainControlBean.getRangeList().get(0).getStep();
				List<ValueBean> rangeList = mainControlBean.getRangeList();
				if(current>rangeList.get(1).getValue()) {
					Toast.makeText(context, context.getResources().getString(R.string.set_digit_bigger_than_range_text), Toast.LENGTH_SHORT).show();
					break;
				}
				if(current<rangeList.get(0).getValue()) {
					Toast.makeText(context, context.getResources().getString(R.string.set_digit_smaller_than_range_text), Toast.LENGTH_SHORT).show();
					break;
				}
				String value = rangeMap1.get(current);
				if(value==null)
				{
					value = rangeMap1.get((double)(int)current);
				}
				byte[] sendOrder = CommunicationUtil.setDataOrder(returnOrderBean.getAddress(), setupFcode1, value);
				sendSocketData(sendOrder);
				System.out.println(HEXUtil.bytesToHexString(sendOrder));
			} catch (Exception e) {
			}
			break;
		case R.id.device_list_item_start_btn:
			// 开关机
			try {
				showStartOnOffDialog();
			} catch (Exception e) {
			}
			break;
		}
	}

	// 单个范围值
	private void showSetRangeValueDialog() {
		// Confirm needs both fields filled, low not above high, low within rangeList entries 0 to
		// 1 and high within entries 2 to 3. For example with both ranges 16 to 30, low 20 and high
		// 26 pass, and the orders carry the raw values looked up for 20.0 in rangeMap1 and for
		// 26.0 in rangeMap2.
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		View view = LayoutInflater.from(context).inflate(
				R.layout.set_range_value_dialog, null);
		lowestEdit = (EditText) view.findViewById(R.id.set_lowest_value_edit);
		highestEdit = (EditText) view.findViewById(R.id.set_highest_value_edit);
		Button confirmBtn = (Button) view.findViewById(R.id.confirm_btn);
		Button cancelBtn = (Button) view.findViewById(R.id.cancel_btn);
		confirmBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				if (lowestEdit.getText().toString().equals("")) {
					Toast.makeText(
							context,
							context.getResources().getString(
									R.string.lowest_empty_text),
							Toast.LENGTH_SHORT).show();
				} else if (highestEdit.getText().toString().equals("")) {
					Toast.makeText(
							context,
							context.getResources().getString(
									R.string.highest_empty_text),
							Toast.LENGTH_SHORT).show();
				} else {
					String lowestStr = lowestEdit.getText().toString();
					String highestStr = highestEdit.getText().toString();
					final double lowestValue = Double.parseDouble(lowestStr);
					final double highestValue = Double.parseDouble(highestStr);
					List<ValueBean> rangeList = mainControlBean.getRangeList();
					double lowestMin = rangeList.get(0).getValue();
					double lowestMax = rangeList.get(1).getValue();
					double highestMin = rangeList.get(2).getValue();
					double highestMax = rangeList.get(3).getValue();
					if (lowestValue > highestValue) {
						Toast
								.makeText(
										context,
										context
												.getResources()
												.getString(
														R.string.lowest_bigger_than_highest_text),
										Toast.LENGTH_SHORT).show();
					} else if (lowestValue>lowestMax
					 || lowestValue<lowestMin) {
						 Toast
						 .makeText(
						 context,
						 context.getResources()
						 .getString(
						 R.string.lowest_out_of_range_text),
						 Toast.LENGTH_SHORT).show();
					} else if (highestValue>highestMax 
					|| highestValue<highestMin) {
					 Toast
					 .makeText(
					 context,
					 context.getResources()
					 .getString(
					 R.string.highest_out_of_range_text),
					 Toast.LENGTH_SHORT).show();
					} else {
						Handler handler = new Handler() {
							public void handleMessage(Message msg) {
								if (msg.what == 1) {
									setValue.setText(lowestValue + "-"+ highestValue+ mainControlBean.getUnit());
								}
								super.handleMessage(msg);
							};
						};
						// Each bound is mapped back to its raw string, with the same whole-number
						// retry as the up and down buttons, and the two orders use the two setups'
						// function codes.
						String value1 = rangeMap1.get(lowestValue);
						System.out.println("current="+lowestValue+"  value="+value1);
						if(value1==null)
						{
							value1 = rangeMap1.get((double)(int)lowestValue);
						}
						System.out.println("current="+lowestValue+"  value1="+value1);
						byte[] lowestSendByte = CommunicationUtil.setDataOrder(returnOrderBean.getAddress(), setupFcode1,value1);
						sendSocketData(lowestSendByte);
						String value2 = rangeMap2.get(highestValue);
						System.out.println("current="+highestValue+"  value="+value2);
						if(value2==null)
						{
							value2 = rangeMap2.get((double)(int)highestValue);
						}
						System.out.println("current="+highestValue+"  value1="+value2);
						byte[] highestSendByte = CommunicationUtil.setDataOrder(returnOrderBean.getAddress(),setupFcode2, value2);
						sendSocketData(highestSendByte);
						System.out.println(HEXUtil.bytesToHexString(lowestSendByte)+"///"+HEXUtil.bytesToHexString(highestSendByte));
						dialog.dismiss();
					}
				}
			}
		});
		cancelBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				dialog.dismiss();
			}
		});
		builder.setView(view);
		// dialog is shared by the three dialogs; each confirm and cancel dismisses whichever was
		// created last.
		dialog = builder.create();
		dialog.show();
	}

	// 开关机
	private void showStartOnOffDialog() {
		// The prompt offers power-on when stopped, power-off when running, and stays blank for any
		// other state.
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		View view = LayoutInflater.from(context).inflate(
				R.layout.set_start_on_off_dialog, null);
		TextView startText = (TextView) view.findViewById(R.id.start_value_text);
		if (mainControlBean.getSysState() == EnumUtil.systemState.stop.ordinal()) {
			startText.setText(context.getResources().getString(R.string.start_on_text));
		} else if(mainControlBean.getSysState() == EnumUtil.systemState.running.ordinal()){
			startText.setText(context.getResources().getString(R.string.start_off_text));
		} else {
			startText.setText("");
		}
		Button confirmBtn = (Button) view.findViewById(R.id.confirm_btn);
		Button cancelBtn = (Button) view.findViewById(R.id.cancel_btn);
		confirmBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				try {
					// A stopped device is sent its start-on value; any other state, including
					// unknown ones, is sent start-off. Both go out as decimal strings under the
					// start/stop function code.
					if (mainControlBean.getSysState() == EnumUtil.systemState.stop.ordinal()) {
						byte[] sendOrder = CommunicationUtil.setDataOrder(returnOrderBean.getAddress(), startStopFcode, mainControlBean.getStartOn()+"");
						sendSocketData(sendOrder);
						System.out.println(HEXUtil.bytesToHexString(sendOrder));
					} else {
						byte[] sendOrder = CommunicationUtil.setDataOrder(returnOrderBean.getAddress(), startStopFcode, mainControlBean.getStartOff()+"");
						sendSocketData(sendOrder);
						System.out.println(HEXUtil.bytesToHexString(sendOrder));
					}
					dialog.dismiss();
				} catch (Exception e) {
					Toast.makeText(context, "无效操作", Toast.LENGTH_SHORT).show();
				}
			}
		});
		cancelBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				dialog.dismiss();
			}
		});
		builder.setView(view);
		dialog = builder.create();
		dialog.show();
	}

	// 多值模式
	private void showSetModeValueDialog() {
		// One radio button per entry of the card's range list, with the one whose label equals the
		// current digit pre-checked.
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		View view = LayoutInflater.from(context).inflate(
				R.layout.select_mode_value_dialog, null);
		modeRadioGroup = (RadioGroup) view
				.findViewById(R.id.set_mode_radio_group);

		// Reset before the buttons are added. A pre-checked button is checked before its listener
		// exists, so confirming without a new tap still finds -1 and shows the prompt.
		currentMode = -1;
		currentName = "";
		List<ValueBean> rangeList = mainControlBean.getRangeList();
		for (final ValueBean bean : rangeList) {
			RadioButton modeRadio = new RadioButton(context);
			modeRadio.setText(bean.getName());
			if (bean.getName().equals(mainControlBean.getCurrentDigit())) {
				modeRadio.setChecked(true);
			}
			modeRadio
					.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
						public void onCheckedChanged(CompoundButton arg0,
								boolean checked) {
							if (checked) {
								currentMode = bean.getValue();
								currentName = bean.getName();
							}
						}
					});
			modeRadioGroup.addView(modeRadio, LinearLayout.LayoutParams.FILL_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT);
		}
		Button confirmBtn = (Button) view.findViewById(R.id.confirm_btn);
		Button cancelBtn = (Button) view.findViewById(R.id.cancel_btn);
		confirmBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				if (currentMode == -1) {
					Toast
							.makeText(
									context,
									context
											.getResources()
											.getString(
													R.string.select_mode_empty_text),
									Toast.LENGTH_SHORT).show();
				} else {
					Handler handler = new Handler() {
						public void handleMessage(Message msg) {
							if (msg.what == 1) {
								setValue.setText(currentName);
							}
							super.handleMessage(msg);
						};
					};
					// The mode value is cut to an int for the order, so 2.0 is sent as "2" under
					// the first setup's function code.
					byte[] sendOrder=CommunicationUtil.setDataOrder(returnOrderBean.getAddress(),
							setupFcode1, String.valueOf((int) currentMode));
					sendSocketData(sendOrder);
					System.out.println(HEXUtil.bytesToHexString(sendOrder));
					dialog.dismiss();
				}
			}
		});
		cancelBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				dialog.dismiss();
			}
		});
		builder.setView(view);
		dialog = builder.create();
		dialog.show();
	}

	// 延时
	private void delayButton() {
		// Disables all four control buttons for 5 seconds, re-enabling them from a main-thread
		// runnable.
		valueUpBtn.setEnabled(false);
		valueDownBtn.setEnabled(false);
		startBtn.setEnabled(false);
		setValueBtn.setEnabled(false);
		new Handler().postDelayed(new Runnable() {
			public void run() {
				valueUpBtn.setEnabled(true);
				valueDownBtn.setEnabled(true);
				startBtn.setEnabled(true);
				setValueBtn.setEnabled(true);
			}
		}, 5000);
	}

	// sendsocketdata
	public void sendSocketData(byte[] data) {
		// Any write failure ends as a toast, including a NullPointerException once onDestroy has
		// cleared socketConnect.
		try {
			StaticMember.socketConnect.SocketWrite(data);
		} catch (Exception e) {
			Toast.makeText(context, "连接异常", Toast.LENGTH_SHORT).show();
		}
	}

	/*******************************************************************************
	 * PROTOCOL
	 ******************************************************************************/
	Timer timer = new Timer();
	/**
	 * Built with the activity on the main thread, so the poll reads it sends run there and use the
	 * address known at that moment.
	 */
	Handler taskHandler = new Handler() {
		public void handleMessage(final Message msg) {
			if (msg.what == 1) {
				sendSocketData(CommunicationUtil
						.readRealTimeDataOrder(returnOrderBean
								.getAddress()));
				sendSocketData(CommunicationUtil
						.readSetDataOrder(returnOrderBean.getAddress()));
			}
			super.handleMessage(msg);
		}
	};
	TimerTask task = new TimerTask() {
		// Runs on the Timer thread and only posts message 1, leaving the socket writes to
		// taskHandler.
		public void run() {
			Message message = new Message();
			message.what = 1;
			taskHandler.sendMessage(message);
		}
	};

	// 检查本地协议与协议库
	private void checkProtocol() {
		// The "protocol_info" preferences map each sid to the file name of its protocol inside
		// PROTOCOLPATH.
		sp = context.getSharedPreferences("protocol_info", MODE_PRIVATE);
		String protocolName = sp.getString(returnOrderBean.getSid(), "");
		// 读取本地协议检查是否有新协议
		File dir = new File(StaticMember.PROTOCOLPATH);
		// mkdir creates only the last folder of the path.
		if (!dir.exists())
			dir.mkdir();
		File localFile = new File(StaticMember.PROTOCOLPATH + protocolName);
		boolean isLocalProtocolExists = true;
		// No stored name for this sid means no local protocol, so the service is asked with an
		// empty version.
		if (protocolName.equals("")) {
			isLocalProtocolExists = false;
		}
		if (isLocalProtocolExists && localFile.exists()) {
			InputStream is = null;
			try {
				is = new FileInputStream(localFile);
			} catch (IOException e) {
				e.printStackTrace();
				Toast.makeText(context, "无法打开协议文件", Toast.LENGTH_SHORT).show();
				HttpConn(protocolName, "");
				return;
			}
			try {
				System.out.println(StaticMember.PROTOCOLPATH + protocolName);
				// If parseVersion throws, the catch only logs it, and no request is made on that
				// path.
				String version = new ProtocolXMLParser().parseVersion(is);
				System.out.println("local version=" + version);
				HttpConn(protocolName, version);
			} catch (Exception e1) {
				e1.printStackTrace();
			}
		} else {
			HttpConn(protocolName, "");
		}
	}

	private void HttpConn(final String protocolName, final String protocolVersion) {
		// The result chooses the file to load. No response or a code other than 1 keeps the local
		// file. An empty name or version, or the same name and version as the local file, also
		// keeps it, as does a name that does not resolve inside the protocol folder. Anything else
		// is downloaded, for example local "a.xml" at version "2" against server "a.xml" at "3".
		HttpRequest httpRequest = new HttpRequest(context,
				new HttpRequestCallback<String>() {
					public void onResult(String result) {
						if (result == null) {
							Toast.makeText(context, "无法连接到网络",
									Toast.LENGTH_SHORT).show();
							parseXmlData(protocolName);
						} else {
							try {
								JSONObject json = new JSONObject(result);
								if (json.getInt("code") == 1) {
									String url = json.getString("url");
									// The value is discarded, but getString still throws when
									// "moduleId" is missing, which sends the reply to the catch
									// and so to the local file.
									json.getString("moduleId");
									String version = json.getString("version");
									String name = json.getString("name");
									System.out.println("net version=" + version
											+ " name=" + name + " url=" + url);
									if ((name.equals("") || version.equals(""))) {
										parseXmlData(protocolName);
									} else {
										// 查看是否有需要更新协议
										if (protocolName.equals(name)
												&& protocolVersion
														.equals(version)) {
											parseXmlData(protocolName);
										} else if (!isInProtocolDir(name)) {
											parseXmlData(protocolName);
										} else {
											// 代表有更新协议
											downloadFile(url, name);
										}
									}
								} else {
									parseXmlData(protocolName);
								}
							} catch (Exception e) {
								Toast.makeText(context, "无法更新协议文件",
										Toast.LENGTH_SHORT).show();
								try {
									parseXmlData(protocolName);
								} catch (Exception e2) {
									Toast.makeText(context, "解析数据失败",
											Toast.LENGTH_SHORT).show();
								}
								e.printStackTrace();
							}
						}
					}
				});
		// The sid from the first frame is formatted by CommunicationUtil and posted as the single
		// form field "sid".
		String sid = CommunicationUtil.getFormatedSid(returnOrderBean.getSid());
		String url = "http://protocol.example:5017//tools/Device/ProtocolInfo.ashx";
		String[] nameStr = { "sid" };
		String[] valueStr = { sid };
		httpRequest.postForJSON(url, nameStr, valueStr, false);
	}

	/**
	 * Canonical paths resolve "." and "..", so the check is on where the name really lands.
	 * "x.xml" or "sub/x.xml" find the base among their parents and return true; "../x.xml" climbs
	 * past it to null and returns false, as does any IOException.
	 */
	private boolean isInProtocolDir(String fileName) {
		try {
			File base = new File(StaticMember.PROTOCOLPATH).getCanonicalFile();
			File target = new File(StaticMember.PROTOCOLPATH + fileName).getCanonicalFile();
			File parent = target.getParentFile();
			while (parent != null) {
				if (parent.equals(base)) {
					return true;
				}
				parent = parent.getParentFile();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * Nothing happens when the file is missing: localProtocol stays null, no time sync is sent and
	 * no poll timer starts, so the screen keeps ignoring frames.
	 */
	private void parseXmlData(String protocolName) {
		System.out.println("protocolname=" + protocolName);
		File localFile = new File(StaticMember.PROTOCOLPATH + protocolName);
		if (localFile.exists()) {
			InputStream is = null;
			try {
				is = new FileInputStream(new File(StaticMember.PROTOCOLPATH
						+ protocolName));
			} catch (IOException e) {
				e.printStackTrace();
				Toast.makeText(context, "无法打开协议文件", Toast.LENGTH_SHORT).show();
			}
			try {
				localProtocol = new ProtocolXMLParser().parse(is);
			} catch (Exception e) {
				e.printStackTrace();
			}
			// Cleared here as well, in case loading was reached on a path that did not clear it.
			isFirst = false;

			// The device clock from the first frame is corrected when CommunicationUtil.checkTime
			// rejects it.
			if (!CommunicationUtil.checkTime(returnOrderBean.getTime())) {
				sendSocketData(CommunicationUtil.setTimeOrder(returnOrderBean
						.getAddress()));
			}
			// Any earlier timer is cancelled first so only one poll schedule runs; the new one
			// polls after 1 second and then every 60 seconds.
			if (timer != null) {
				timer.cancel();
				timer = null;
			}
			timer = new Timer();
			try {
				// A TimerTask runs on one timer only, so each load schedules a new one.
				timer.schedule(new TimerTask() {
					public void run() {
						task.run();
					}
				}, 1000, 1000 * 60);
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Saves the file under PROTOCOLPATH with the server's name; only the finish callback does any
	 * work.
	 */
	private void downloadFile(String url, final String fileName) {
		Download download = new Download(context, url,
				StaticMember.PROTOCOLPATH, fileName);
		download.onStart(new DownloadCallback() {
			public void OnBackResult(Object result) {
			}
		}, new DownloadingCallback() {
			public void OnStart() {
			}

			public void OnDownloading(Object result) {
			}

			public void OnFinish() {
				// The protocol used before this download, to fall back to.
				String protocolName = sp.getString(returnOrderBean.getSid(), "");
				SharedPreferences.Editor editor = sp.edit();
				// The sid points at the new file from now on, even when that file cannot be opened
				// and the previous one is loaded instead.
				editor.putString(returnOrderBean.getSid(), fileName);
				editor.commit();
				Toast.makeText(context, "下载完成", Toast.LENGTH_SHORT).show();
				InputStream is = null;

				try {
					is = new FileInputStream(new File(
							StaticMember.PROTOCOLPATH + fileName));
				} catch (IOException e) {
					e.printStackTrace();
					File localFile = new File(
							StaticMember.PROTOCOLPATH + protocolName);
					boolean isLocalProtocolExists = true;
					if (!localFile.exists()) {
						isLocalProtocolExists = false;
					}
					if (isLocalProtocolExists) {
						try {
							is = new FileInputStream(new File(StaticMember.PROTOCOLPATH+protocolName));
						} catch (FileNotFoundException e1) {
							Toast.makeText(context, "无法打开协议文件",Toast.LENGTH_SHORT).show();
							e1.printStackTrace();
						}
					} 
				}

				// If neither file opened, is is still null and the parse failure is only logged,
				// leaving localProtocol as it was.
				try {
					localProtocol = new ProtocolXMLParser().parse(is);
				} catch (Exception e1) {
					e1.printStackTrace();
				}
				isFirst = false;
				// The same tail as parseXmlData: time sync if needed, then a fresh one-minute poll
				// timer.
				if (!CommunicationUtil.checkTime(returnOrderBean.getTime())) {
					sendSocketData(CommunicationUtil.setTimeOrder(returnOrderBean
							.getAddress()));
				}
				if (timer != null) {
					timer.cancel();
					timer = null;
				}
				timer = new Timer();
				try {
					// A TimerTask runs on one timer only, so each load schedules a new one.
					timer.schedule(new TimerTask() {
						public void run() {
							task.run();
						}
					}, 1000, 1000 * 60);
				} catch (Exception e2) {
				}
			}
		}, true);
	}

	/**
	 * Serves the two fixed pages. getCount reads the outer viewList while the other methods use
	 * vList; init passes that same list, so they agree.
	 */
	class ViewPagerAdapter extends PagerAdapter {
		private List<View> vList = null;

		public ViewPagerAdapter(List<View> list) {
			vList = list;
		}

		public int getCount() {
			return viewList.size();
		}

		/**
		 * Pages are identified by the view object itself, since instantiateItem returns the view.
		 */
		public boolean isViewFromObject(View arg0, Object arg1) {
			return arg0 == arg1;
		}

		public Object instantiateItem(ViewGroup container, int position) {
			container.addView(vList.get(position));
			return vList.get(position);
		}

		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView(vList.get(position));
		}
	}

	class ViewPagerPageChangeListener implements ViewPager.OnPageChangeListener {
		public void onPageScrollStateChanged(int arg0) {
		}

		public void onPageScrolled(int arg0, float arg1, int arg2) {
		}

		/**
		 * Marks the selected page's indicator blue and the other white; page 0 is the data list.
		 */
		public void onPageSelected(int index) {
			if (index == 0) {
				detailIndicator.setBackgroundColor(getResources().getColor(R.color.button_bg_blue));
				settingDetailIndicator.setBackgroundColor(getResources().getColor(R.color.white));
			} else {
				detailIndicator.setBackgroundColor(getResources().getColor(R.color.white));
				settingDetailIndicator.setBackgroundColor(getResources().getColor(R.color.button_bg_blue));
			}
		}
	}

	@Override
	protected void onDestroy() {
		// Cancelling the timer stops new poll messages; the shared socket is then disconnected and
		// cleared, so any later write only shows a toast.
		if(timer!=null) {
			timer.cancel();
			timer=null;
		}
		StaticMember.isStop = true;
		StaticMember.socketConnect.socketDisconnect();
		StaticMember.socketConnect = null;
		super.onDestroy();
	}

}
