/*
 * Shows one monitored device's live readings and current setpoint, and lets the user change the
 * setpoint or switch the device on and off through HTTP POST requests. onCreate builds the views.
 * HttpConn then fetches the device JSON, fills mainControlBean and the two group/child list pairs
 * shown by the two expandable lists in a two-page ViewPager, and posts message 1 so UIHandler
 * redraws the header. Set, step and start controls go through dialogs or range checks to
 * setValueHttpConn or setOnOffHttpConn, whose success callbacks post message 2 or 3 so UIHandler
 * updates the shown setpoint or run icon. mainControlBean, currentMode, currentName and
 * currentRunningState carry state between clicks, network callbacks and the handler.
 */
package com.mc.monitor;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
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

import com.mc.monitor.adapter.DeviceDetailListAdapter;
import com.mc.monitor.adapter.DeviceSettingDetailListAdapter;
import com.mc.monitor.bean.DeviceBean;
import com.mc.monitor.bean.DeviceDetailChildBean;
import com.mc.monitor.bean.DeviceDetailGroupBean;
import com.mc.monitor.bean.SetupValueBean;
import com.mc.monitor.bean.ValueBean;
import com.mc.monitor.bean.ValueTextBean;
import com.mc.util.ApplicationList;
import com.mc.util.EnumUtil;
import com.mc.util.StaticMember;
import com.mc.utils.Http.HttpRequest;
import com.mc.utils.Http.HttpRequestCallback;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves as the single click listener for every button registered in init; onClick dispatches on
 * the view id.
 */
public class DeviceDetailActivity extends Activity implements View.OnClickListener{
	
	// 声明一个DeviceDetailActivity的实例
	public static DeviceDetailActivity instance;
	/**
	 * The activity itself, kept so anonymous listeners and network callbacks can build toasts,
	 * dialogs and resource lookups.
	 */
	private Context context;
	
	/**
	 * Parallel to groupList: entry i holds the rows of group i, because HttpConn adds one list to
	 * each per showValueList element. Both are handed to the detail adapter by reference and
	 * refilled in place.
	 */
	private List<List<DeviceDetailChildBean>> childList;  //显示项名称
	private List<DeviceDetailGroupBean> groupList; // 设备名（组名）
	/**
	 * Parallel to settingGroupList in the same way, filled from setValueList with one inner list
	 * per group.
	 */
	private List<List<SetupValueBean>> settingList;  //设置项名称
	private List<DeviceDetailGroupBean> settingGroupList; // 设备名（组名）
	
	/**
	 * Header image options: the default device image is shown while loading, for an empty URL and
	 * on failure, and results are cached in memory and on disk as RGB_565 bitmaps.
	 */
	private DisplayImageOptions options;
	
	/**
	 * Pager pages in fixed order: index 0 is the detail list and index 1 is the settings list,
	 * matching setCurrentItem in onClick and the colours in onPageSelected.
	 */
	private List<View> viewList = new ArrayList<View>();
	private ExpandableListView detailListView;
	private ExpandableListView settingDetailListView;
	private DeviceDetailListAdapter detailAdapter;
	private DeviceSettingDetailListAdapter settingDetailAdapter;
	
	/**
	 * Created in init on the main thread; what 1 redraws the whole header, 2 redraws only the
	 * setpoint text, and 3 flips the run/stop icons.
	 */
	private Handler UIHandler;
	
	//设备主体
	private RelativeLayout titleLayout, detailRelative, settingDetailRelative;
	private LinearLayout contentLayout, controlLayout;
	private TextView deviceName, showValue, setValue;
	private ImageView runningState;
	private ImageView deviceImage;
	private Button setValueBtn, valueUpBtn, valueDownBtn, startBtn, refreshBtn;
	/**
	 * Holds only the most recently shown dialog; each show method overwrites it, and the confirm
	 * and cancel listeners dismiss through this field.
	 */
	private Dialog dialog;
	/**
	 * Bound again each time the range dialog is built, so they always point at the open dialog's
	 * fields.
	 */
	private EditText lowestEdit, highestEdit;
	/**
	 * Replaced on each opening of the mode dialog with that dialog's group.
	 */
	private RadioGroup modeRadioGroup;
	
	//上方菜单
	private TextView activityTitle;
	private ImageButton backBtn;
	private ImageButton rightBtn;
	
	//底部菜单
	private View detailIndicator, settingDetailIndicator;
	private ViewPager viewPager;
	
	//系统参数
	private int deviceId;
	/**
	 * Header device data, replaced field by field on each successful fetch and read by every
	 * control path.
	 */
	public DeviceBean mainControlBean;
	/**
	 * False when the fetched status is offline. The settings adapter takes it at construction,
	 * which is why HttpConn builds a new adapter after each fetch.
	 */
	private boolean isSettingEnable;
	
	//用户选择数据
	private double currentMode = -1;
	/**
	 * Name of the picked mode option, which message 2 shows as the setpoint text for mode-type
	 * devices.
	 */
	private String currentName = "";
	/**
	 * Local copy of the device's run state that message 3 flips; -1 means the device has no
	 * start/stop state.
	 */
	private int currentRunningState = 0;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.device_detail);
		
		// Starts the digit at "" because HttpConn only sets it when the server value is non-empty,
		// and the header code calls length() on it.
		mainControlBean = new DeviceBean();
		mainControlBean.setDigit("");
		childList = new ArrayList<List<DeviceDetailChildBean>>();
		groupList = new ArrayList<DeviceDetailGroupBean>();
		settingList = new ArrayList<List<SetupValueBean>>();
		settingGroupList = new ArrayList<DeviceDetailGroupBean>();
		
		// Exposes this instance through the static field.
		instance = this;
		context = this;
		// Registers the activity with the shared ApplicationList.
		ApplicationList.getInstance().addActivity(this);
		// Device to show; 0 if the launching intent carried no deviceId.
		deviceId = getIntent().getIntExtra("deviceId", 0);
		
		options = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.default_device_image)
				.showImageForEmptyUri(R.drawable.default_device_image)
				.showImageOnFail(R.drawable.default_device_image)
				.imageScaleType(ImageScaleType.IN_SAMPLE_INT)
				.cacheInMemory(true)
				.cacheOnDisk(true)
				.bitmapConfig(Bitmap.Config.RGB_565)
				.build();
		
		// findView must run before init, because init attaches listeners to the views it looks up.
		findView();
		init();
	}
	
	/**
	 * Looks up and stores every widget the activity touches; the device_list_item ids make up the
	 * header that shows the main device.
	 */
	private void findView(){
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
	 * Wires listeners, pager pages and both expandable lists, then creates UIHandler before the
	 * first HttpConn, whose callback posts to it.
	 */
	private void init(){
		activityTitle.setText(getResources().getString(R.string.device_detail_text));
		backBtn.setOnClickListener(this);
		// The title bar's right button is unused on this screen.
		rightBtn.setVisibility(View.GONE);
		
		setValueBtn.setOnClickListener(this);
		valueDownBtn.setOnClickListener(this);
		valueUpBtn.setOnClickListener(this);
		startBtn.setOnClickListener(this);
		refreshBtn.setOnClickListener(this);
		
		detailRelative.setOnClickListener(this);
		settingDetailRelative.setOnClickListener(this);
		
		// Inflated with no parent; the pager adapter attaches each page when it is instantiated.
		View detailView = getLayoutInflater().inflate(R.layout.device_detail_expand_list, null);
		View setDetailView = getLayoutInflater().inflate(R.layout.device_setting_detail_expand_list, null);
		viewList.add(detailView);
		viewList.add(setDetailView);
		
		ViewPagerAdapter viewPagerAdapter = new ViewPagerAdapter(viewList);
		viewPager.setAdapter(viewPagerAdapter);
		// Recolours the two tab indicators when the page changes by swipe or by tab click.
		viewPager.setOnPageChangeListener(new ViewPagerPageChangeListener());
		
		// Both adapters start on the still-empty lists. The settings adapter gets isSettingEnable
		// at its default of false until the first fetch replaces it.
		initDetailList(detailView);
		initSetDetailList(setDetailView);
		
		UIHandler = new Handler(){  
	        @Override  
	        public void handleMessage(Message msg) {  
	            // Full header redraw after a successful fetch.
	            if (msg.what == 1) {
	            	ImageLoader.getInstance().displayImage(mainControlBean.getImageUrl(), deviceImage, options);
					deviceName.setText(mainControlBean.getName());
					
					// When the digit parses as a number it is shown with its unit and cut to nine
					// characters plus "..", e.g. "1234.5678" + "kPa" gives "1234.5678..".
					// Otherwise the catch shows the digit alone, cut to six characters; an empty
					// digit also lands there and shows "".
					try {
						@SuppressWarnings("unused")
						double digit = Double.parseDouble(mainControlBean.getDigit());
						String digitShow = mainControlBean.getDigit() + mainControlBean.getUnit();
						if(digitShow.length() > 9){
							digitShow = digitShow.substring(0, 9) + "..";
						}
						showValue.setText(digitShow);
					} catch (Exception e) {
						String digitShow = mainControlBean.getDigit();
						if(digitShow.length() > 6){
							digitShow = digitShow.substring(0, 6) + "..";
						}
						showValue.setText(digitShow);
					}
					// Mode-type devices show the server's setpoint text; other types show the raw
					// setpoint followed by the unit.
					if(mainControlBean.getModeType() == EnumUtil.modeType.modeValue.ordinal()){
						setValue.setText(mainControlBean.getCurrentDigitText());
					}
					else{
						setValue.setText(mainControlBean.getCurrentDigit() + mainControlBean.getUnit());
					}
					
					
					// All controls are enabled first so that only the offline branch below ends
					// with them disabled; normal, warning and unknown states keep them usable.
					setValueBtn.setEnabled(true);
					valueDownBtn.setEnabled(true);
					valueUpBtn.setEnabled(true);
					startBtn.setEnabled(true);
					// Status values other than the three listed leave the previous backgrounds in
					// place.
					if(mainControlBean.getState() == EnumUtil.deviceState.normal.ordinal()){    //正常
						titleLayout.setBackgroundResource(R.drawable.device_normal_title_bg);
						contentLayout.setBackgroundResource(R.drawable.device_normal_content_bg);
					}
					else if(mainControlBean.getState() == EnumUtil.deviceState.warning.ordinal()){     //警告
						titleLayout.setBackgroundResource(R.drawable.device_warning_title_bg);
						contentLayout.setBackgroundResource(R.drawable.device_warning_content_bg);
					}
					else if(mainControlBean.getState() == EnumUtil.deviceState.offline.ordinal()){      //离线
						titleLayout.setBackgroundResource(R.drawable.device_offline_title_bg);
						contentLayout.setBackgroundResource(R.drawable.device_offline_content_bg);
						setValueBtn.setEnabled(false);
						valueDownBtn.setEnabled(false);
						valueUpBtn.setEnabled(false);
						startBtn.setEnabled(false);
					}
					
					// Range and mode devices use the set button, which opens a dialog;
					// single-value devices use the up/down step buttons. Any other mode type
					// leaves visibility unchanged.
					if(mainControlBean.getModeType() == EnumUtil.modeType.modeValue.ordinal()){    //模式量
						setValueBtn.setVisibility(View.VISIBLE);
						valueDownBtn.setVisibility(View.GONE);
						valueUpBtn.setVisibility(View.GONE);
					}else if(mainControlBean.getModeType() == EnumUtil.modeType.singleValue.ordinal()){    //单值量
						setValueBtn.setVisibility(View.GONE);
						valueDownBtn.setVisibility(View.VISIBLE);
						valueUpBtn.setVisibility(View.VISIBLE);
					}else if(mainControlBean.getModeType() == EnumUtil.modeType.rangeValue.ordinal()){    //范围量
						setValueBtn.setVisibility(View.VISIBLE);
						valueDownBtn.setVisibility(View.GONE);
						valueUpBtn.setVisibility(View.GONE);
					}
					
					// Syncs the local run state from the server so that message 3 flips from the
					// fetched value.
					currentRunningState = mainControlBean.getSysState();
					// setCompoundDrawables draws a drawable at its current bounds, so the bounds
					// are set to the minimum size first; without them the icon would have zero
					// size.
					if(mainControlBean.getSysState() == EnumUtil.systemState.stop.ordinal()){    //设备停机
						Drawable startIconDrawable = context.getResources().getDrawable(R.drawable.start_icon_off);
						startIconDrawable.setBounds(0, 0, startIconDrawable.getMinimumWidth(), startIconDrawable.getMinimumHeight());
						runningState.setImageResource(R.drawable.stop_icon);
						startBtn.setCompoundDrawables(null, null, startIconDrawable, null);
					}
					else if(mainControlBean.getSysState() == -1){     //没有起停状态
						runningState.setVisibility(View.GONE);
					}
					else{   //设备运行
						Drawable startIconDrawable = context.getResources().getDrawable(R.drawable.start_icon_on);
						startIconDrawable.setBounds(0, 0, startIconDrawable.getMinimumWidth(), startIconDrawable.getMinimumHeight());
						runningState.setImageResource(R.drawable.running_icon);
						startBtn.setCompoundDrawables(null, null, startIconDrawable, null);
					}
					
					// A setup count of 0 hides the whole control row.
					if(mainControlBean.getSetupCount() == 0){     //没有控制项
						controlLayout.setVisibility(View.GONE);
					}
					else{
						controlLayout.setVisibility(View.VISIBLE);
					}
					
					// isShowPower 1 shows the start button. Any other value uses INVISIBLE, which
					// keeps the button's layout space so the other controls do not shift.
					if(mainControlBean.getIsShowPower() == 1){    //是否显示启停按钮
						startBtn.setVisibility(View.VISIBLE);
					}
					else{
						startBtn.setVisibility(View.INVISIBLE);
					}
	            }
	            else if(msg.what == 2){
	            	if(mainControlBean.getModeType() == EnumUtil.modeType.modeValue.ordinal()){
	            		setValue.setText(currentName);
	            	}
	            	else{
	            		setValue.setText(mainControlBean.getCurrentDigit() +
							mainControlBean.getUnit());
	            	}
	            }
	            else if(msg.what == 3){
	            	if(currentRunningState == EnumUtil.systemState.stop.ordinal()){
	            		Drawable startIconDrawable = context.getResources().getDrawable(R.drawable.start_icon_on);
						startIconDrawable.setBounds(0, 0, startIconDrawable.getMinimumWidth(), startIconDrawable.getMinimumHeight());
						runningState.setImageResource(R.drawable.running_icon);
						startBtn.setCompoundDrawables(null, null, startIconDrawable, null);
						currentRunningState = EnumUtil.systemState.running.ordinal();
					}else if(currentRunningState == -1){
						runningState.setVisibility(View.GONE);
					}else{
						Drawable startIconDrawable = context.getResources().getDrawable(R.drawable.start_icon_off);
						startIconDrawable.setBounds(0, 0, startIconDrawable.getMinimumWidth(), startIconDrawable.getMinimumHeight());
						runningState.setImageResource(R.drawable.stop_icon);
						startBtn.setCompoundDrawables(null, null, startIconDrawable, null);
						currentRunningState = EnumUtil.systemState.stop.ordinal();
					}
					// Written back so that the next start dialog text and the on/off value it
					// sends match the new state.
					mainControlBean.setSysState(currentRunningState);
	            }
	            super.handleMessage(msg);
	        }  
	    };
		
		HttpConn();
	}
	
	/**
	 * Binds the detail list to groupList and childList; setGroupIndicator(null) removes the
	 * default expand arrow.
	 */
	private void initDetailList(View view){
		detailListView = (ExpandableListView) view.findViewById(R.id.device_detail_expandableListView);
		detailAdapter = new DeviceDetailListAdapter(context, groupList, childList);
		detailListView.setAdapter(detailAdapter);
		detailListView.setGroupIndicator(null);
	}
	
	/**
	 * Binds the settings list the same way; HttpConn later replaces this adapter after each fetch.
	 */
	private void initSetDetailList(View view){
		settingDetailListView = (ExpandableListView) view.findViewById(R.id.device_setting_detail_expandableListView);
		settingDetailAdapter = new DeviceSettingDetailListAdapter(context, settingGroupList, settingList, isSettingEnable);
		settingDetailListView.setAdapter(settingDetailAdapter);
		settingDetailListView.setGroupIndicator(null);
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.title_top_left:
			this.finish();
			break;
		// Tab clicks drive the pager, and onPageSelected then recolours the indicators.
		case R.id.device_detail_indicator:
			viewPager.setCurrentItem(0);
			break;
		case R.id.device_detail_set_indicatior:
			viewPager.setCurrentItem(1);
			break;	
		// Refetches all device data and redraws everything.
		case R.id.refresh_btn:
			HttpConn();
			break;	
		// Single-value devices never reach this button because it is hidden for them; other mode
		// types do nothing here.
		case R.id.device_list_item_set_value_btn:   //设置按钮
			if(mainControlBean != null){
				if(mainControlBean.getModeType() == EnumUtil.modeType.rangeValue.ordinal()){    //范围量
					showSetRangeValueDialog();
				}else if(mainControlBean.getModeType() == EnumUtil.modeType.modeValue.ordinal()){
					showSetModeValueDialog();
				}
			}
			break;
		// Steps the setpoint up by rangeList[0].step and checks it against rangeList[0].value as
		// minimum and rangeList[1].value as maximum. Example: current "20", step 0.5, range 10 to
		// 30 gives 20.5, sent as "20.5"; a whole result such as 21 is sent as "21.0".
		case R.id.device_list_item_digit_up_btn:   //数值增加按钮
			if(mainControlBean != null){
				double current = 0;
				try {
					current = Double.parseDouble(mainControlBean.getCurrentDigit());
				} catch (Exception e) {
					// A setpoint that does not parse as a number ends this case silently, with no
					// request and no message.
					break;
				}
				

				current += mainControlBean.getRangeList().get(0).getStep();
				List<ValueBean> rangeList = mainControlBean.getRangeList();
				
				//大于取值范围最大值
				if(current > rangeList.get(1).getValue()){  
					Toast.makeText(context, 
							context.getResources().getString(R.string.set_digit_bigger_than_range_text), Toast.LENGTH_SHORT).show();
				}
				//小于取值范围最小值
				else if(current < rangeList.get(0).getValue()){
					Toast.makeText(context, 
							context.getResources().getString(R.string.set_digit_smaller_than_range_text), Toast.LENGTH_SHORT).show();
				}
				else{
					setValueHttpConn(deviceId, mainControlBean.getUnit(), mainControlBean.getUnitName(), 
							mainControlBean.getSid(), mainControlBean.getCmd(), 
							mainControlBean.getControllerId() + "", mainControlBean.getDigitId() + "", current + ""
							, mainControlBean.getValueTextList(), mainControlBean.getModeType());
					// Locks the controls while the request is in flight.
					delayButton();
				}
			}
			break;
		// Mirror of the up button: subtracts the step and applies the same bounds from
		// rangeList[0] and rangeList[1].
		case R.id.device_list_item_digit_down_btn:
			if(mainControlBean != null){
				double current = 0;
				try {
					current = Double.parseDouble(mainControlBean.getCurrentDigit());
				} catch (Exception e) {
					break;
				}
				
				current -= mainControlBean.getRangeList().get(0).getStep();
				List<ValueBean> rangeList = mainControlBean.getRangeList();
				
				//大于取值范围最大值
				if(current > rangeList.get(1).getValue()){
					Toast.makeText(context, 
							context.getResources().getString(R.string.set_digit_bigger_than_range_text), Toast.LENGTH_SHORT).show();
				}
				else if(current < rangeList.get(0).getValue()){
					Toast.makeText(context, 
							context.getResources().getString(R.string.set_digit_smaller_than_range_text), Toast.LENGTH_SHORT).show();
				}
				else{
					setValueHttpConn(deviceId, mainControlBean.getUnit(), mainControlBean.getUnitName(), 
							mainControlBean.getSid(), mainControlBean.getCmd(), 
							mainControlBean.getControllerId() + "", mainControlBean.getDigitId() + "", current + ""
							, mainControlBean.getValueTextList(), mainControlBean.getModeType());
					delayButton();
				}
			}
			break;
		case R.id.device_list_item_start_btn:    //启停按钮 
			// Asks for confirmation before sending the start or stop command.
			showStartOnOffDialog();
			break;
		default:
			break;
		}
	}
	
	/**
	 * Builds and shows the range dialog. The confirm handler reads rangeList as four bounds: [0]
	 * and [1] are the lowest value's min and max, [2] and [3] are the highest value's min and max,
	 * so the list needs at least four entries.
	 */
	private void showSetRangeValueDialog(){
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		View view = LayoutInflater.from(context).inflate(R.layout.set_range_value_dialog, null);
		lowestEdit = (EditText) view.findViewById(R.id.set_lowest_value_edit);
		highestEdit = (EditText) view.findViewById(R.id.set_highest_value_edit);
		Button confirmBtn = (Button) view.findViewById(R.id.confirm_btn);
		Button cancelBtn = (Button) view.findViewById(R.id.cancel_btn);
		
		confirmBtn.setOnClickListener(new View.OnClickListener(){
			public void onClick(View arg0) {
				//最小值不能为空
				if(lowestEdit.getText().toString().equals("")){  
					Toast.makeText(context, context.getResources().getString(R.string.lowest_empty_text), Toast.LENGTH_SHORT).show();
				}
				//最大值不能为空
				else if(highestEdit.getText().toString().equals("")){
					Toast.makeText(context, context.getResources().getString(R.string.highest_empty_text), Toast.LENGTH_SHORT).show();
				}
				else{
					String lowestStr = lowestEdit.getText().toString();
					String highestStr = highestEdit.getText().toString();
					
					final double lowestValue;
					final double highestValue;
					try {
						lowestValue = Double.parseDouble(lowestStr);
						highestValue = Double.parseDouble(highestStr);
					} catch (NumberFormatException e) {
						Toast.makeText(context, context.getResources().getString(R.string.input_value_invalid_text), Toast.LENGTH_SHORT).show();
						// Returning leaves the dialog open so the user can correct the input.
						return;
					}
					
					List<ValueBean> rangeList = mainControlBean.getRangeList();
					double lowestMin = rangeList.get(0).getValue();
					double lowestMax = rangeList.get(1).getValue();
					double highestMin = rangeList.get(2).getValue();
					double highestMax = rangeList.get(3).getValue();
					
					//最小值比最大值大
					if(lowestValue > highestValue){
						Toast.makeText(context, context.getResources().getString(R.string.lowest_bigger_than_highest_text), Toast.LENGTH_SHORT).show();
					}
					//最小值超过范围
					else if(lowestValue > lowestMax || lowestValue < lowestMin){
						Toast.makeText(context, context.getResources().getString(R.string.lowest_out_of_range_text), Toast.LENGTH_SHORT).show();
					}
					//最大值超过范围
					else if(highestValue > highestMax || highestValue < highestMin){
						Toast.makeText(context, context.getResources().getString(R.string.highest_out_of_range_text), Toast.LENGTH_SHORT).show();
					}
					//否则可以设置
					else{
						@SuppressWarnings("unused")
						Handler updateHandler = new Handler(){  
					        @Override  
					        public void handleMessage(Message msg) {  
					            if (msg.what == 1) {
					            	setValue.setText(lowestValue + "-" + highestValue + mainControlBean.getUnit());
					            }
					            super.handleMessage(msg);
					        }  
						};
						// The value goes out as "low,high" built from the parsed doubles, e.g. 10
						// and 80 become "10.0,80.0". The device id sent here is the one from the
						// fetched data.
						setValueHttpConn(mainControlBean.getId(), mainControlBean.getUnit(), mainControlBean.getUnitName(), 
								mainControlBean.getSid(), mainControlBean.getCmd(), 
								mainControlBean.getControllerId() + "", mainControlBean.getDigitId() + "", lowestValue + "," + highestValue
								, mainControlBean.getValueTextList(), mainControlBean.getModeType());
						delayButton();
						// The dialog is dismissed only on this success path; every validation
						// failure keeps it open.
						dialog.dismiss();		
					}
				}
			}
		});
		
		cancelBtn.setOnClickListener(new View.OnClickListener(){
			public void onClick(View arg0) {
				dialog.dismiss();
			}
		});
		
		builder.setView(view);
		dialog = builder.create();
		dialog.show();
	}
	
	/**
	 * Shows a start/stop confirmation whose text depends on the current sysState: a stopped device
	 * offers start, and any other state offers stop.
	 */
	private void showStartOnOffDialog(){
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		View view = LayoutInflater.from(context).inflate(R.layout.set_start_on_off_dialog, null);
		TextView startText = (TextView) view.findViewById(R.id.start_value_text);
		
		if(mainControlBean.getSysState() == EnumUtil.systemState.stop.ordinal()){
			startText.setText(context.getResources().getString(R.string.start_on_text));
		}
		else{
			startText.setText(context.getResources().getString(R.string.start_off_text));
		}
		Button confirmBtn = (Button) view.findViewById(R.id.confirm_btn);
		Button cancelBtn = (Button) view.findViewById(R.id.cancel_btn);
		
		confirmBtn.setOnClickListener(new View.OnClickListener(){
			public void onClick(View arg0) {
				// A stopped device is sent its startOn value and any other state its startOff
				// value, both as integer strings, using the start command rather than cmdList.
				if(mainControlBean != null){
					if(mainControlBean.getSysState() == EnumUtil.systemState.stop.ordinal()){
						setOnOffHttpConn(deviceId, mainControlBean.getSid(), mainControlBean.getStartCmd(), mainControlBean.getControllerId() + ""
								, mainControlBean.getDigitId() + "", mainControlBean.getStartOn() + "", mainControlBean.getModeType());
					}
					else{
						setOnOffHttpConn(deviceId, mainControlBean.getSid(), mainControlBean.getStartCmd(), mainControlBean.getControllerId() + ""
								, mainControlBean.getDigitId() + "", mainControlBean.getStartOff() + "", mainControlBean.getModeType());
					}
					delayButton();
					dialog.dismiss();
				}
			}
		});
		
		cancelBtn.setOnClickListener(new View.OnClickListener(){
			public void onClick(View arg0) {
				dialog.dismiss();
			}
		});
		
		builder.setView(view);
		dialog = builder.create();
		dialog.show();
	}
	
	
	/**
	 * Builds one radio button per rangeList entry and preselects the entry whose value equals the
	 * parsed current setpoint. If the setpoint does not parse it stays NaN, which equals nothing,
	 * so no entry is preselected.
	 */
	private void showSetModeValueDialog(){
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		View view = LayoutInflater.from(context).inflate(R.layout.select_mode_value_dialog, null);
		modeRadioGroup = (RadioGroup) view.findViewById(R.id.set_mode_radio_group);
		
		// Reset on every opening so a choice from an earlier dialog cannot be sent.
		currentMode = -1;
		currentName = "";
		List<ValueBean> rangeList = mainControlBean.getRangeList();
		for(final ValueBean bean : rangeList){
			RadioButton modeRadio = new RadioButton(context);
			modeRadio.setText(bean.getName());
			double currentValue = Double.NaN;
			try {
				currentValue = Double.parseDouble(mainControlBean.getCurrentDigit());
			} catch (Exception e) {
			}
			
			if(bean.getValue() == currentValue){
				// Checked before the listener below is attached, so the preselection alone does
				// not set currentMode; opening and confirming without tapping an option leaves it
				// at -1.
				modeRadio.setChecked(true);
			}
			modeRadio.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){

				@Override
				public void onCheckedChanged(CompoundButton arg0, boolean checked) {
					// Only the newly checked button records its value and name; the unchecking
					// event from the previous button is ignored.
					if(checked){
						currentMode = bean.getValue();
						currentName = bean.getName();
					}
				}
			});
			
			// Each option takes the full width and its natural height.
			modeRadioGroup.addView(modeRadio,
					RadioGroup.LayoutParams.FILL_PARENT, RadioGroup.LayoutParams.WRAP_CONTENT);
		}
		Button confirmBtn = (Button) view.findViewById(R.id.confirm_btn);
		Button cancelBtn = (Button) view.findViewById(R.id.cancel_btn);
		
		confirmBtn.setOnClickListener(new View.OnClickListener(){
			public void onClick(View arg0) {
				if(currentMode == -1){
					Toast.makeText(context, 
							context.getResources().getString(R.string.select_mode_empty_text), Toast.LENGTH_SHORT).show();
				}
				else{
					@SuppressWarnings("unused")
					Handler updateHandler = new Handler(){  
				        @Override  
				        public void handleMessage(Message msg) {  
				            if (msg.what == 1) {
				            	setValue.setText(currentName);
				            }
				            super.handleMessage(msg);
				        }  
					};
					// The chosen option's value is sent as a double string, e.g. 2 becomes "2.0".
					setValueHttpConn(mainControlBean.getId(), mainControlBean.getUnit(), mainControlBean.getUnitName(), mainControlBean.getSid(), mainControlBean.getCmd(), 
							mainControlBean.getControllerId() + "", mainControlBean.getDigitId() + "", currentMode + ""
							, mainControlBean.getValueTextList(), mainControlBean.getModeType());
					delayButton();
					dialog.dismiss();
				}
			}
		});
		
		cancelBtn.setOnClickListener(new View.OnClickListener(){
			public void onClick(View arg0) {
				dialog.dismiss();
			}
		});
		
		builder.setView(view);
		dialog = builder.create();
		dialog.show();
	}
	
	/**
	 * Disables all four controls and re-enables them 5000 ms later on the main thread; it is
	 * called after every request so repeated taps cannot stack commands.
	 */
	private void delayButton(){
		valueUpBtn.setEnabled(false);
		valueDownBtn.setEnabled(false);
		startBtn.setEnabled(false);
		setValueBtn.setEnabled(false);
		
		new Handler().postDelayed (new  Runnable(){
			public  void  run() {
				valueUpBtn.setEnabled(true);
				valueDownBtn.setEnabled(true);
				startBtn.setEnabled(true);
				setValueBtn.setEnabled(true);
			}
		}, 5000);
	}
	
	/**
	 * POSTs userId and deviceId and rebuilds everything from the reply. A null result, a code
	 * other than 1, or any exception while parsing (for example a missing key) each produce a
	 * toast. Only a full parse notifies the adapters and posts message 1.
	 */
	private void HttpConn(){
		HttpRequest httpRequest = new HttpRequest(context, new HttpRequestCallback<String>() {			
			@Override
			public void onResult(String result) {
				if (result == null) {
					Toast.makeText(context, "数据获取失败！！", Toast.LENGTH_SHORT).show();
				} else {
					try {
						JSONObject json = new JSONObject(result);
						int resultCode = json.getInt("code");
						
						if (resultCode == 1) { // 返回操作成功
							// The lists are cleared before parsing so that a refresh replaces the
							// rows rather than appending to them.
							groupList.clear();
							childList.clear();
							
							settingGroupList.clear();
							settingList.clear();
							
							JSONObject jobj = new JSONObject(result);
							
							//设备主体数据
							mainControlBean.setId(jobj.getInt("deviceId"));
							mainControlBean.setName(jobj.getString("deviceName"));
							
							// A numeric value is normalised through double formatting, e.g. "25"
							// becomes "25.0". A non-numeric value longer than three characters is
							// cut to three plus "...", e.g. "ABCDE" becomes "ABC...". An empty
							// value keeps the previous digit.
							String valueStr = jobj.getString("value");
							if(!valueStr.equals("")){
								try {
									double value = Double.parseDouble(valueStr);
									mainControlBean.setDigit(value + "");
								} catch (Exception e) {
									if(valueStr.length() > 3){
										valueStr = valueStr.substring(0, 3) + "...";
									}
									mainControlBean.setDigit(valueStr);
								}
							}
							// The raw setpoint string is stored unparsed; the step buttons and the
							// mode dialog parse it when they need a number.
							String currentValueStr = jobj.getString("setValue");
							mainControlBean.setCurrentDigit(currentValueStr);
							mainControlBean.setCurrentDigitText(jobj.getString("setValueText"));
							mainControlBean.setImageUrl(jobj.getString("deviceImgUrl"));
							mainControlBean.setState(jobj.getInt("status"));
							System.out.println("state=" + jobj.getInt("status"));
							
							// The settings adapter built below uses this flag, so an offline
							// device gets a settings list built with it set to false.
							if(jobj.getInt("status") == EnumUtil.deviceState.offline.ordinal()){
								isSettingEnable = false;
							}
							else{
								isSettingEnable = true;
							}
							
							mainControlBean.setSetupCount(jobj.getInt("setupCount"));
							mainControlBean.setUnit(jobj.getString("unit"));
							mainControlBean.setUnitName(jobj.getString("name"));
							
							mainControlBean.setMonitorType(jobj.getInt("monitorType"));
							mainControlBean.setIsShowPower(jobj.getInt("isShowPower"));
							// -1 here means no start/stop state and hides the run icon in the
							// message 1 handler.
							mainControlBean.setSysState(jobj.getInt("sysStatusValue"));
							
							mainControlBean.setDigitId(jobj.getInt("id"));
							mainControlBean.setSid(jobj.getString("sid"));
							mainControlBean.setStartOn(jobj.getInt("on"));
							mainControlBean.setStartOff(jobj.getInt("off"));
							// "cmd" holds the start/stop command and "cmdList" the set command;
							// the two are stored in separate fields and used by different
							// requests.
							mainControlBean.setStartCmd(jobj.getString("cmd"));
							mainControlBean.setModuleId(jobj.getInt("moduleId"));
							mainControlBean.setControllerId(jobj.getInt("controllerId"));
							
							//取值状态
							mainControlBean.setModeType(jobj.getInt("modeType"));
							mainControlBean.setCmd(jobj.getString("cmdList"));
							
							// How these entries are read depends on modeType: step min and max for
							// single-value devices, four bounds for range devices, and selectable
							// options for mode devices.
							JSONArray rangeJarray = jobj.getJSONArray("rangeList");
							List<ValueBean> valueList = new ArrayList<ValueBean>();
							for(int j=0; j < rangeJarray.length(); j++){
									JSONObject valueJson= rangeJarray.getJSONObject(j);
									ValueBean valueBean = new ValueBean();
									valueBean.setName(valueJson.getString("name"));
									valueBean.setValue(valueJson.getDouble("value"));
									valueBean.setStep(valueJson.getDouble("step"));
									valueList.add(valueBean);
							}			
							mainControlBean.setRangeList(valueList);
							
							// Kept so setValueHttpConn can send it back unchanged as a JSON array.
							JSONArray valueTextJarray = jobj.getJSONArray("valueTextList");
							List<ValueTextBean> valueTextList = new ArrayList<ValueTextBean>();
							for(int j=0; j < valueTextJarray.length(); j++){
									JSONObject valueTextJson = valueTextJarray.getJSONObject(j);
									ValueTextBean valueTextBean = new ValueTextBean();
									valueTextBean.setId(valueTextJson.getInt("id"));
									valueTextBean.setValue(valueTextJson.getString("value"));
									valueTextList.add(valueTextBean);
							}			
							mainControlBean.setValueTextList(valueTextList);
							
							// Each showValueList element adds one group name and one child list at
							// the same index.
							JSONArray showJarray = jobj.getJSONArray("showValueList");
							for(int i=0; i < showJarray.length(); i++){
								JSONObject showJobj = showJarray.getJSONObject(i);
								
								//解析设备组名
								DeviceDetailGroupBean gBean = new DeviceDetailGroupBean();
								gBean.setName(showJobj.getString("groupName"));
								groupList.add(gBean);
								
								JSONArray valueJarray = showJobj.getJSONArray("valueList");

								//解析列名(末级变量名)
								List<DeviceDetailChildBean> list = new ArrayList<DeviceDetailChildBean>();
								for(int j=0; j < valueJarray.length(); j++){
										JSONObject valueJobj= valueJarray.getJSONObject(j);
										DeviceDetailChildBean cBean = new DeviceDetailChildBean();
										cBean.setId(valueJobj.getInt("id"));
										cBean.setName(valueJobj.getString("name"));
										cBean.setUnit(valueJobj.getString("unit"));
										cBean.setValue(valueJobj.getString("value"));
										list.add(cBean);
								}			
								childList.add(list);
							}
							
							// Each setValueList element becomes a settings group whose rows carry
							// their own mode type, command, value texts and ranges.
							JSONArray setJarray = jobj.getJSONArray("setValueList");
							for(int i=0; i < setJarray.length(); i++){
								JSONObject setJobj = setJarray.getJSONObject(i);
								DeviceDetailGroupBean gBean = new DeviceDetailGroupBean();
								gBean.setName(setJobj.getString("groupName"));
								settingGroupList.add(gBean);
								JSONArray valueJarray = setJobj.getJSONArray("valueList");
								
								List<SetupValueBean> list = new ArrayList<SetupValueBean>();
								for(int j=0; j < valueJarray.length(); j++){
										JSONObject valueJobj= valueJarray.getJSONObject(j);
										SetupValueBean cBean = new SetupValueBean();
										
										cBean.setId(valueJobj.getInt("id"));
										cBean.setUnitName(valueJobj.getString("name"));
										cBean.setUnit(valueJobj.getString("unit"));
										cBean.setModeType(valueJobj.getInt("modeType"));
										cBean.setCmd(valueJobj.getString("cmdList"));
										
										cBean.setCurrentValue(valueJobj.getString("setValue"));
										cBean.setCurrentValueText(valueJobj.getString("setValueText"));
																				
										JSONArray valueTextChildJarray = valueJobj.getJSONArray("valueTextList");
										List<ValueTextBean> valueTextChildList = new ArrayList<ValueTextBean>();
										for(int k=0; k < valueTextChildJarray.length(); k++){
												JSONObject valueTextChildJson = valueTextChildJarray.getJSONObject(k);
												ValueTextBean valueTextChildBean = new ValueTextBean();
												valueTextChildBean.setId(valueTextChildJson.getInt("id"));
												valueTextChildBean.setValue(valueTextChildJson.getString("value"));
												valueTextChildList.add(valueTextChildBean);
										}			
										cBean.setValueTextList(valueTextChildList);
										
										JSONArray rangeChildJarray = valueJobj.getJSONArray("rangeList");
										List<ValueBean> rangeList = new ArrayList<ValueBean>();
										for(int k=0; k < rangeChildJarray.length(); k++){
												JSONObject rangeChildJobj = rangeChildJarray.getJSONObject(k);
												ValueBean rangeValueBean = new ValueBean();
												rangeValueBean.setName(rangeChildJobj.getString("name"));
												rangeValueBean.setValue(rangeChildJobj.getDouble("value"));
												rangeValueBean.setStep(rangeChildJobj.getDouble("step"));
												rangeList.add(rangeValueBean);
										}			
										cBean.setRangeList(rangeList);
										
										list.add(cBean);
								}			
								settingList.add(list);
							}
							
							// The detail adapter already holds the refilled lists, so a notify is
							// enough. The settings adapter is rebuilt because isSettingEnable is
							// fixed when it is constructed.
							detailAdapter.notifyDataSetChanged();
							settingDetailAdapter = new DeviceSettingDetailListAdapter(context, settingGroupList, settingList, isSettingEnable);
							settingDetailListView.setAdapter(settingDetailAdapter);
							settingDetailAdapter.notifyDataSetChanged();
							
							// The header redraw goes through UIHandler as message 1.
							Message msg = new Message();  
			                msg.what = 1;  
			                UIHandler.sendMessage(msg);
						} 
						else{
							Toast.makeText(context, getResources().getString(R.string.get_data_fail_text), Toast.LENGTH_SHORT).show();
						}
	
					} catch (Exception e) {
						Toast.makeText(context, "数据获取失败！！", Toast.LENGTH_SHORT).show();
						e.printStackTrace();
					}
				}
			}
		});
		System.out.println(deviceId + "");
		
		httpRequest.postForJSON("http://www.monitor.example:5017//tools/Device/DeviceInfo.ashx", 
				new String[] {"userId", "deviceId"}, 
				new Object[] { StaticMember.userId + "", deviceId} , true);
	}

	/**
	 * POSTs one setpoint change. On code 1 it stores the sent value as the bean's current setpoint
	 * and posts message 2; other codes and errors only produce a toast. valueTextList is sent as a
	 * JSON array of {id, value} objects, and unitName is URL-encoded as UTF-8.
	 */
	public void setValueHttpConn(int deviceId, String unit, String unitName, String sid, String cmd, String controllerId
			, String setupId, String value, final List<ValueTextBean> valueTextList, int modeType){
		HttpRequest httpRequest = new HttpRequest(context, new HttpRequestCallback<String>() {			
			@Override
			public void onResult(String result) {
				if (result == null) {
					Toast.makeText(context, "数据获取失败！！", Toast.LENGTH_SHORT).show();
				} else {
					try {
						JSONObject json = new JSONObject(result);
						int resultCode = json.getInt("code");
						if (resultCode == 1) { // 返回操作成功
							Toast.makeText(context, getResources().getString(R.string.setup_success_text), Toast.LENGTH_SHORT).show();
							// The bean is updated only after the server confirms, so a failed
							// request leaves the shown setpoint unchanged.
							mainControlBean.setCurrentDigit(value);
							Message msg = new Message();
			                msg.what = 2;
			                UIHandler.sendMessage(msg);
						} 
						else{
							Toast.makeText(context, getResources().getString(R.string.setup_fail_text), Toast.LENGTH_SHORT).show();
						}
					} catch (Exception e) {
						Toast.makeText(context, "数据获取失败！！", Toast.LENGTH_SHORT).show();
						e.printStackTrace();
					}
				}
			}
		});
		
		JSONArray jarray = new JSONArray();
		// An entry whose put throws is logged and skipped; the remaining entries still go out.
		for(int i=0; i<valueTextList.size(); i++){
			JSONObject jobj = new JSONObject();
			try {
				jobj.put("id",valueTextList.get(i).getId());
				jobj.put("value",valueTextList.get(i).getValue());
				jarray.put(i, jobj);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		
		System.out.println("valueTextList=" + jarray.toString());
		// Stays empty only if UTF-8 encoding were unsupported, which the Java platform always
		// supports.
		String unitNameEn = "";
		try {
			unitNameEn  = URLEncoder.encode(unitName,"utf-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		
		httpRequest.postForJSON("http://www.monitor.example:5017//tools/Device/UpdateDeviceValue.ashx", 
				new String[] {"deviceId", "userId", "unit", "name", "sid", "cmd", "controllerId", "id", "value", "valueTextList", "modeType"},
				new Object[] { deviceId + "", StaticMember.userId + "", unit, unitNameEn, sid, cmd
				, controllerId, setupId, value, jarray, modeType + ""} , true);
	}
	

	/**
	 * POSTs a start or stop command with every field as a string. On code 1 it posts message 3,
	 * which toggles the run icons locally without refetching.
	 */
	public void setOnOffHttpConn(int deviceId, String sid, String cmd, String controllerId
			, String setupId, String value, int modeType){
		HttpRequest httpRequest = new HttpRequest(context, new HttpRequestCallback<String>() {			
			@Override
			public void onResult(String result) {
				if (result == null) {
					Toast.makeText(context, "数据获取失败！！", Toast.LENGTH_SHORT).show();
				} else {
					try {
						JSONObject json = new JSONObject(result);
						int resultCode = json.getInt("code");
						if (resultCode == 1) { // 返回操作成功
							Toast.makeText(context, getResources().getString(R.string.setup_success_text), Toast.LENGTH_SHORT).show();
							Message msg = new Message();  
			                msg.what = 3;  
			                UIHandler.sendMessage(msg);
						} 
						else{
							Toast.makeText(context, getResources().getString(R.string.setup_fail_text), Toast.LENGTH_SHORT).show();
						}
					} catch (Exception e) {
						Toast.makeText(context, "数据获取失败！！", Toast.LENGTH_SHORT).show();
						e.printStackTrace();
					}
				}
			}
		});
		
		httpRequest.postForJSON("http://www.monitor.example:5017//tools/Device/UpdateDeviceSwitch.ashx", 
				new String[] { "deviceId", "userId", "sid", "cmd", "controllerId", "id", "value", "modeType"},
				new String[] { deviceId + "", StaticMember.userId + "", sid, cmd, controllerId, setupId, value, modeType + ""} , true);
	}
	
	/**
	 * Pages are the two prebuilt views. instantiateItem attaches a page and returns the view
	 * itself as its key, so isViewFromObject is an identity comparison.
	 */
	class ViewPagerAdapter extends PagerAdapter {
		private List<View> vList = null;

		public ViewPagerAdapter(List<View> vList) {
			this.vList = vList;
		}

		@Override
		public int getCount() {
			// Reads the activity's viewList, the same list passed to the constructor in init, so
			// the count is two.
			return viewList.size();
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			container.addView(vList.get(position));
			return vList.get(position);
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			// Removes the same view that instantiateItem added for this position.
			container.removeView(vList.get(position));
		}

		@Override
		public boolean isViewFromObject(View arg0, Object arg1) {
			return (arg0 == arg1);
		}
	}
	
	/**
	 * viewPager滑动监听事件
	 */
	class ViewPagerPageChangeListener implements ViewPager.OnPageChangeListener {

		/**
		 * Only page selection matters for the indicators, so scroll callbacks are left empty.
		 */
		@Override
		public void onPageScrollStateChanged(int arg0) {
			
		}

		@Override
		public void onPageScrolled(int arg0, float arg1, int arg2) {
			
		}

		/**
		 * Page 0 highlights the detail indicator in blue and any other index highlights the
		 * settings indicator; the other indicator goes white.
		 */
		@Override
		public void onPageSelected(int index) {
			if(index == 0){
				detailIndicator.setBackgroundColor(getResources().getColor(R.color.button_bg_blue));
				settingDetailIndicator.setBackgroundColor(getResources().getColor(R.color.white));
			}
			else{
				detailIndicator.setBackgroundColor(getResources().getColor(R.color.white));
				settingDetailIndicator.setBackgroundColor(getResources().getColor(R.color.button_bg_blue));
			}
		}
	}
}
