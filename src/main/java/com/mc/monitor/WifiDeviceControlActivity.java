/*
 * Lets the user set one device parameter, either as a number within a range (a circular SeekArc
 * plus an input dialog) or as one named mode (a WheelView plus a confirm dialog). onCreate reads
 * the range list, raw bounds, conversion text, function code and command address from Intent
 * extras, then runs findView before init, because init uses every view findView binds. The header
 * card is filled from WifiDeviceDetailActivity.instance.mainControlBean, so that instance must
 * exist when this screen opens. Confirming a dialog builds a command with
 * CommunicationUtil.setDataOrder, writes it to the shared socket connection and closes the screen.
 */
package com.mc.monitor;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.mc.monitor.bean.ValueBean;
import com.mc.util.ApplicationList;
import com.mc.util.EnumUtil;
import com.mc.util.StaticMember;
import com.mc.util.WheelView;
import com.mc.utils.seekarc.SeekArc;
import com.mc.wifi.CommunicationUtil;
import com.mc.wifi.HEXUtil;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 设备控制
 */
public class WifiDeviceControlActivity extends Activity implements View.OnClickListener{
	private Context context;
	private DisplayImageOptions options;  						//图片加载设置
	private String sid;
	private String deviceImageUrl="";			//设备图片链接
	private ImageButton backBtn;
	private ImageButton rightBtn;
	private TextView activityTitle;
	private String cmd;
	private Dialog dialog;
	private RelativeLayout titleLayout;						//设备名称背景块
	private LinearLayout contentLayout;							//设备详情布局
	private TextView deviceName;								//设备名称
	private TextView showValue;									//单位示数
	private TextView setValue;									//设定值
	private ImageView deviceImage;								//设备图片
	private SeekArc mSeekArc;
	private TextView mSeekArcProgress;
	private TextView settingName;
	private EditText singleValueEdit;
	private TextView modeValue;
	private Button confirmBtn;
	private Button cancelBtn;
	/**
	 * Last arc progress reported by onProgressChanged, counted in steps from min.
	 */
	private int currentProgress;
	/**
	 * Value shared by the arc, the wheel and both dialogs. The arc and wheel listeners overwrite
	 * it, and the confirm handlers read it when building the command.
	 */
	private double currentValue;
	/**
	 * Label shown in the mode dialog. The arc and wheel listeners overwrite it together with
	 * currentValue.
	 */
	private String currentText="";
	private int seekUnit=20;					//显示刻度
	private List<ValueBean> rangeList;			//数值范围对象
	private double min;							//SINGLE
	private double max;							//SINGLE
	private double step;
	private String settingNameStr="";
	private String unit;
	private Button minBtn;
	private Button maxBtn;
	private int setupId;
	private LinearLayout wheelLayout;
	private RelativeLayout seekbarLayout;
	private WheelView wheelView;
	private String currentSetValue="0";
	private String currentSetValueText="";
	private int controllerId;
	private int modeType;						//设备类型0-MODE；1一SINGLE
	private int deviceId;
	private String FCode="";
	/**
	 * Maps each displayed value (a double) to the raw integer, kept as a string, that is sent to
	 * the device. Lookups use exact double equality.
	 */
	private Map<Double, String> rangeMap=new HashMap<Double, String>();
	private RelativeLayout limitLayout;
	private String valueText="";
	/**
	 * Raw integer bounds. In SINGLE form they drive the loop that fills rangeMap; in mode form
	 * they are the limits checked before sending.
	 */
	private int rangeMin;							//数值范围最小值
	private int rangeMax;							//数值范围最大值
	private ImageView runningState;
	/**
	 * Command address passed to CommunicationUtil.setDataOrder with FCode and the raw value.
	 */
	private String orderAddress="";					//控制命令地址
	private String unitName;
	private List<String> modeValueList=new ArrayList<String>();
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.device_control);
		context=this;
		ApplicationList.getInstance().addActivity(this);	
		try {
			// The cast is unchecked. Any exception is swallowed, which leaves rangeList null.
			rangeList=(List<ValueBean>) getIntent().getSerializableExtra("rangeList");
		} catch (Exception e) {			
		}
		sid=getIntent().getStringExtra("sid");
		unit=getIntent().getStringExtra("unit");
		unitName=getIntent().getStringExtra("unitName");
		// A missing extra defaults to 1, so the screen opens in SINGLE form.
		modeType=getIntent().getIntExtra("modeType", 1);
		settingNameStr=getIntent().getStringExtra("settingName");
		currentSetValue=getIntent().getStringExtra("setValue");
		FCode=getIntent().getStringExtra("FCode");
		valueText=getIntent().getStringExtra("valueText");
		// Both bounds default to 0 when absent, which leaves a one-entry loop in init.
		rangeMin=getIntent().getIntExtra("rangeMin", 0);
		rangeMax=getIntent().getIntExtra("rangeMax", 0);
		orderAddress=getIntent().getStringExtra("address");
		// The log reads rangeList.get(0), so the list must be non-null and non-empty before init
		// runs, in either form.
		System.out.println("mode="+modeType+"/range="+rangeList.size()+"/min="+rangeList.get(0).getValue()+"/current="+currentSetValue);
		// 使用DisplayImageOptions.Builder()创建DisplayImageOptions   
		options = new DisplayImageOptions.Builder()     
					.showImageOnLoading(R.drawable.default_device_image) 	// 设置图片下载期间显示的图片   
					.showImageForEmptyUri(R.drawable.default_device_image)  // 设置图片Uri为空或是错误的时候显示的图片   
					.showImageOnFail(R.drawable.default_device_image)       // 设置图片加载/解码过程中错误时候显示的图片   
					.imageScaleType(ImageScaleType.IN_SAMPLE_INT)                   // 设置图片的解码类型  
					.cacheInMemory(true)                                    // 设置下载的图片是否缓存在内存中   
					.cacheOnDisk(true)                                      // 设置下载的图片是否缓存在SD卡中   
					.bitmapConfig(Bitmap.Config.RGB_565)  	// 设置图片以如何的编码方式显示   	
					.build();                                               
		findView();
		init();
	}
	
	//查找控件并初始化
	private void findView() {
		activityTitle = (TextView)findViewById(R.id.title_bar_name);
		backBtn = (ImageButton)findViewById(R.id.title_top_left);
		rightBtn = (ImageButton)findViewById(R.id.title_top_right);
		settingName = (TextView)findViewById(R.id.setting_name);
		deviceName = (TextView)findViewById(R.id.device_list_item_name);
		showValue = (TextView)findViewById(R.id.device_list_item_digit);
		setValue = (TextView)findViewById(R.id.device_list_item_current_digit);
		runningState=(ImageView)findViewById(R.id.running_state);
		deviceImage = (ImageView)findViewById(R.id.device_list_item_image);
		mSeekArc=(SeekArc)findViewById(R.id.seekArc);
		mSeekArcProgress=(TextView)findViewById(R.id.seekArcProgress);
		minBtn=(Button)findViewById(R.id.minimum_btn);
		maxBtn=(Button)findViewById(R.id.maximum_btn);
		titleLayout = (RelativeLayout)findViewById(R.id.device_list_item_title_relativeLayout);
		contentLayout = (LinearLayout)findViewById(R.id.device_list_item_content_linearLayout);
		limitLayout = (RelativeLayout)findViewById(R.id.limit_relative);
		wheelView=(WheelView)findViewById(R.id.wheel_view);		
		wheelLayout=(LinearLayout)findViewById(R.id.wheel_linearLayout);
		seekbarLayout=(RelativeLayout)findViewById(R.id.seekbar_relativeLayout);		
	}

	private void init() {
		if(modeType==1){//SINGLE
			// Converts every raw value from rangeMin to rangeMax, inclusive, into its displayed
			// form and records the reverse mapping. For instance, if getShowValue turned raw 25
			// into "2.5", key 2.5 would map to "25". Each displayed string must parse as a double
			// or init throws. A repeated displayed value keeps the last raw value put.
			for(int temp=rangeMin;temp<=rangeMax;temp++){
				String tempStr=CommunicationUtil.getShowValue(temp, valueText);
				double tempDouble=Double.parseDouble(tempStr);
				System.out.println(tempDouble+"---"+temp);
				rangeMap.put(tempDouble, temp+"");
			}
			wheelLayout.setVisibility(View.GONE);
			seekbarLayout.setVisibility(View.VISIBLE);
			// The arc draws as a full circle rotated 180 degrees with the thumb hidden, and
			// setTouchInSide(false) limits touches to the ring.
			mSeekArc.setSweepAngle(360);
			mSeekArc.setTouchInSide(false);
			mSeekArc.setStartAngle(0);
			mSeekArc.setArcRotation(180);
			mSeekArc.setArcWidth(30);
			mSeekArc.setProgressWidth(30);
			mSeekArc.setClockwise(true);
			mSeekArc.setThumbAlpha(0);
			mSeekArc.invalidate();
			mSeekArc.setOnSeekArcChangeListener(new SeekArc.OnSeekArcChangeListener() {
						
				@Override
				public void onStopTrackingTouch(SeekArc seekArc) {
					// Releasing the arc opens the value dialog, prefilled with the value reached
					// while dragging.
					if(modeType==1){
						showSetSingleValueDialog();					
					}else{
						showSetModeValueDialog();
					}
				}
				
				@Override
				public void onStartTrackingTouch(SeekArc seekArc) {
					
				}
				
				@Override
				public void onProgressChanged(SeekArc seekArc, int progress,
						boolean fromUser) {
					// Progress counts whole steps above min, so the value is step * progress +
					// min. With min 16, step 0.5 and progress 6 this gives 19.0.
					currentProgress=progress;
					if(modeType==0){

						mSeekArcProgress.setText("模式"+(progress+1));
						currentValue=rangeList.get(progress).getValue();
						currentText="模式"+(progress+1)+":"+rangeList.get(progress).getName();
						Log.e("mode", progress+"/"+rangeList.get(progress).getValue()+"/"+rangeList.get(progress).getName());
					}else{
						mSeekArcProgress.setText(String.valueOf(rangeList.get(0).getStep()*(progress)+min)+unit);			
						currentValue=rangeList.get(0).getStep()*(progress)+min;
						currentText=(rangeList.get(0).getStep()*(progress)+min)+"";
					}
				}
			});
			// The first two list entries are the range bounds in either order, so the list needs
			// at least two entries in SINGLE form.
			if(rangeList.get(0).getValue()>rangeList.get(1).getValue()){
				min=rangeList.get(1).getValue();
				max=rangeList.get(0).getValue();				
			}else{
				min=rangeList.get(0).getValue();
				max=rangeList.get(1).getValue();
			}				
			minBtn.setText(min+unit);
			maxBtn.setText(max+unit);
			// Arc maximum is the number of whole steps in the range, truncated. For example, 16 to
			// 30 with step 0.5 gives 28.
			mSeekArc.setMax((int) ((max-min)/rangeList.get(0).getStep()));
			try {
				// A non-numeric incoming set value falls back to min. A numeric one is then
				// clamped into [min, max] below.
				currentValue=Double.parseDouble(currentSetValue);
				currentText=currentValue+unit;
			} catch (Exception e) {
				currentValue=min;
				currentText=min+unit;
			}	
			if(currentValue>max){
				currentValue=max;
				currentText=currentValue+unit;
			}else if(currentValue<min){
				currentValue=min;
				currentText=currentValue+unit;
			}
			// Places the arc at the clamped value. For example, 19 with min 16 and step 0.5 gives
			// progress 6.
			mSeekArc.setProgress((int) ((currentValue-min)/rangeList.get(0).getStep()));
			mSeekArcProgress.setText(currentText);	
			minBtn.setVisibility(View.VISIBLE);
			maxBtn.setVisibility(View.VISIBLE);
		}
		else{
			// Mode form hides the arc and the min/max buttons and lists the mode names instead,
			// each cut to 16 characters plus "...".
			seekbarLayout.setVisibility(View.GONE);
			minBtn.setVisibility(View.INVISIBLE);
			maxBtn.setVisibility(View.INVISIBLE);
			for(int i=0;i<rangeList.size();i++){
				String text=rangeList.get(i).getName();
				if(text.length()>16){
					text=text.substring(0, 16)+"...";
				}
				modeValueList.add(text);	
			}
			wheelView.setItems(modeValueList);
			try {
				currentValue=Double.parseDouble(currentSetValue);
				// There is no break, so with duplicate values the last matching entry sets the
				// position. If nothing matches, setSelectPosition is never called.
				for(int i=0;i<rangeList.size();i++){
					if(currentValue==rangeList.get(i).getValue()){
						// The wheel position is the matched entry's index in rangeList.
						wheelView.setSelectPosition(i);
					}
				}
			} catch (Exception e) {
				// With no parsable set value, the first entry is selected, or position 0 when the
				// list is empty.
				if(rangeList.size()!=0){
					currentValue=rangeList.get(0).getValue();
					wheelView.setSelectPosition(0);
				}else{
					currentValue=0;
					wheelView.setSelectPosition((int)currentValue);
				}				
			}
			// The wheel is made visible only here, so the SINGLE form keeps it hidden through the
			// GONE set at the start.
			wheelLayout.setVisibility(View.VISIBLE);
			
			wheelView.setOnWheelViewListener(new WheelView.OnWheelViewListener() {
				@Override
				public void onSelected(int selectedIndex, String item) {	
					System.out.println("selectedIndex: " + selectedIndex + ", item: " + item);	
					// The position minus one is the index into rangeList; the entry's value is sent.
					currentValue=rangeList.get(selectedIndex-1).getValue();
					currentText=rangeList.get(selectedIndex-1).getName();
					// Every wheel selection opens the confirm dialog at once, showing the selected
					// mode's name.
					showSetModeValueDialog();
				}
			});
		}
		// Header data comes from the detail screen's static instance, not from Intent extras.
		deviceName.setText(WifiDeviceDetailActivity.instance.mainControlBean.getName());
		try {
			// Parsing only tests whether the reading is numeric. A numeric reading gets its unit
			// appended and is cut to 9 characters plus "..". For example, "23.456789kPa" becomes
			// "23.456789..". Any other text is cut to 6 characters.
			Double.parseDouble(WifiDeviceDetailActivity.instance.mainControlBean.getDigit());
			String digitShow=WifiDeviceDetailActivity.instance.mainControlBean.getDigit()+WifiDeviceDetailActivity.instance.mainControlBean.getUnit();
			if(digitShow.length()>9){
				digitShow=digitShow.substring(0, 9)+"..";
			}
			showValue.setText(digitShow);
		} catch (Exception e) {
			String digitShow=WifiDeviceDetailActivity.instance.mainControlBean.getDigit();
			if(digitShow.length()>6){
				digitShow=digitShow.substring(0, 6)+"..";
			}
			showValue.setText(digitShow);
		}
		try {
			// The unit is appended to the current set value only when that value parses as a
			// number.
			Double.parseDouble(WifiDeviceDetailActivity.instance.mainControlBean.getCurrentDigit());
			setValue.setText(WifiDeviceDetailActivity.instance.mainControlBean.getCurrentDigit()+WifiDeviceDetailActivity.instance.mainControlBean.getUnit());
		} catch (Exception e) {
			setValue.setText(WifiDeviceDetailActivity.instance.mainControlBean.getCurrentDigit());
		}
		settingName.setText(settingNameStr);
		
		deviceImageUrl=WifiDeviceDetailActivity.instance.mainControlBean.getImageUrl();
		// The card background is chosen by comparing the state code with enum ordinals. A code
		// matching none of the three leaves the layout's own background.
		if(WifiDeviceDetailActivity.instance.mainControlBean.getState()==EnumUtil.deviceState.normal.ordinal()){
			titleLayout.setBackgroundResource(R.drawable.device_normal_title_bg);
			contentLayout.setBackgroundResource(R.drawable.device_normal_content_bg);
		}else if(WifiDeviceDetailActivity.instance.mainControlBean.getState()==EnumUtil.deviceState.warning.ordinal()){
			titleLayout.setBackgroundResource(R.drawable.device_warning_title_bg);
			contentLayout.setBackgroundResource(R.drawable.device_warning_content_bg);
		}else if(WifiDeviceDetailActivity.instance.mainControlBean.getState()==EnumUtil.deviceState.offline.ordinal()){
			titleLayout.setBackgroundResource(R.drawable.device_offline_title_bg);
			contentLayout.setBackgroundResource(R.drawable.device_offline_content_bg);
		}
		// A system state of -1 hides the icon, the stop ordinal shows the stop icon, and any other
		// code shows the running icon.
		if(WifiDeviceDetailActivity.instance.mainControlBean.getSysState()==EnumUtil.systemState.stop.ordinal()){
			runningState.setImageResource(R.drawable.stop_icon);
		}else if(WifiDeviceDetailActivity.instance.mainControlBean.getSysState()==-1){
			runningState.setVisibility(View.GONE);
		}else{
			runningState.setImageResource(R.drawable.running_icon);
		}		
		// The options built in onCreate show the default device image while loading, for an empty
		// URI and on failure.
		ImageLoader.getInstance().displayImage(WifiDeviceDetailActivity.instance.mainControlBean.getImageUrl(), deviceImage, options);

		activityTitle.setText(getResources().getString(R.string.device_control_text));
		backBtn.setOnClickListener(this);
		// Only the back button is wired to this listener. The right button is hidden.
		rightBtn.setVisibility(View.GONE);
	}
	
	@Override
	public void onClick(View v) {
		// Only the back button's id is handled. Any other view falls through to the no-op default.
		switch (v.getId()) {
		case R.id.title_top_left:
			finish();
			break;
		default:
			break;
		}
	}

	//设定单个数值
		private void showSetSingleValueDialog() {
			// Each call builds a new dialog and reassigns the shared dialog and button fields. The
			// confirm and cancel handlers dismiss whatever the dialog field holds when they run.
			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			View view = LayoutInflater.from(context).inflate(R.layout.set_single_value_dialog, null);
			singleValueEdit = (EditText)view.findViewById(R.id.set_value_edit);		
			confirmBtn=(Button)view.findViewById(R.id.confirm_btn);
			cancelBtn=(Button)view.findViewById(R.id.cancel_btn);
			singleValueEdit.setText(currentValue+"");
			confirmBtn.setOnClickListener(new View.OnClickListener() {				
				@Override
				public void onClick(View arg0) {
					// Empty or unparsable input shows a toast and keeps the dialog open.
					// Out-of-range input shows a toast and closes only the dialog, so the user can
					// drag again.
					if(singleValueEdit.getText().toString().equals("")){
						Toast.makeText(context, getResources().getString(R.string.set_value_empty_text), Toast.LENGTH_SHORT).show();
					}else{
						try {
							currentValue=Double.parseDouble(singleValueEdit.getText().toString());
						} catch (Exception e) {
							Toast.makeText(context, getResources().getString(R.string.input_value_invalid_text), Toast.LENGTH_SHORT).show();
							return;
						}
						if(currentValue>max||currentValue<min){
							Toast.makeText(context, getResources().getString(R.string.set_value_out_of_limit_text), Toast.LENGTH_SHORT).show();
							dialog.dismiss();
						}else{							
							// The exact displayed value is tried first, then its integer
							// truncation. For example, 2.7 falls back to key 2.0. If neither key
							// exists an error toast appears and the dialog stays open.
							String dataValue=rangeMap.get(currentValue);	
							if(dataValue==null){
								dataValue=rangeMap.get((double)(int)currentValue);
							}
							if(dataValue==null){
								Toast.makeText(context,getResources().getString(R.string.error_data_text),Toast.LENGTH_SHORT).show();
							}else{
								// On success the raw value string, not the displayed value, is
								// sent, and both the dialog and the activity are closed.
								byte[] sendOrder=CommunicationUtil.setDataOrder(orderAddress, FCode, dataValue);
								sendSocketData(sendOrder);
								System.out.println(HEXUtil.bytesToHexString(sendOrder));
								dialog.dismiss();
								finish();
							}
						}
					}				
				}
			});

			cancelBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					dialog.dismiss();
				}
			});

			builder.setView(view);										
			dialog = builder.create();
			dialog.show();			
		}
		
		//设定mode类型
		private void showSetModeValueDialog() {
			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			View view = LayoutInflater.from(context).inflate(R.layout.set_mode_value_dialog, null);
			modeValue = (TextView)view.findViewById(R.id.mode_value_text);	
			confirmBtn=(Button)view.findViewById(R.id.confirm_btn);
			cancelBtn=(Button)view.findViewById(R.id.cancel_btn);
			modeValue.setText(currentText);
			confirmBtn.setOnClickListener(new View.OnClickListener() {				
				@Override
				public void onClick(View arg0) {
					// The check uses the raw integer bounds from the Intent, not the values in
					// rangeList, so a mode value outside rangeMin to rangeMax is refused with an
					// error toast.
					if(currentValue>rangeMax||currentValue<rangeMin){
							Toast.makeText(context, getResources().getString(R.string.error_data_text), Toast.LENGTH_SHORT).show();
							dialog.dismiss();
					}else{
						// The mode value is truncated to an int and sent as a decimal string, so a
						// fractional mode value such as 2.9 is sent as "2".
						byte[] sendOrder=CommunicationUtil.setDataOrder(orderAddress, FCode, ((int)currentValue)+"");
						sendSocketData(sendOrder);
						System.out.println(HEXUtil.bytesToHexString(sendOrder));
						dialog.dismiss();
						finish();
					}
				}
			});

			cancelBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {					
					dialog.dismiss();
				}
			});

			builder.setView(view);										
			dialog = builder.create();
			dialog.show();
		}
		
		//发送socket命令数据字节
		public void sendSocketData(byte[] data){
			// Writes through the shared static connection, which must be non-null before any
			// dialog is confirmed.
			StaticMember.socketConnect.SocketWrite(data);
		}
}
