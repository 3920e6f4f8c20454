/*
 * Lets the user choose a new value for one device setting and posts it to a remote endpoint.
 * onCreate reads the setting's range list, value-text list, identifiers and modeType from the
 * launching Intent. init then shows one input: an arc slider for modeType 1 or 2, a wheel of named
 * options for 0, or a time picker for 3. The slider and wheel listeners keep currentValue and
 * currentText up to date. The title-bar submit button opens a confirm dialog that matches the
 * mode, and its confirm button calls setValueHttpConn; a response code of 1 sets shared refresh
 * flags and finishes the activity.
 */
package com.mc.monitor;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.mc.monitor.bean.ValueBean;
import com.mc.monitor.bean.ValueTextBean;
import com.mc.util.ApplicationList;
import com.mc.util.CaculateUtil;
import com.mc.util.StaticMember;
import com.mc.util.SystemAlarmRefresh;
import com.mc.util.WheelView;
import com.mc.utils.Http.HttpRequest;
import com.mc.utils.Http.HttpRequestCallback;
import com.mc.utils.seekarc.SeekArc;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 设置参数界面
 */
public class DeviceControlActivity extends Activity implements View.OnClickListener {
	private RelativeLayout titleLayout;
	private RelativeLayout seekbarLayout;
	private LinearLayout contentLayout;
	private LinearLayout wheelLayout;
	private LinearLayout modeRangeLayout;
	private RelativeLayout limitLayout;
	private Dialog dialog;
	private ImageButton backBtn;
	private Button submitBtn;
	private TextView activityTitle;
	private EditText singleValueEdit;
	private TextView modeValue;
	private Button confirmBtn;
	private Button cancelBtn;
	private TextView deviceName;
	private TextView setValueName;
	private TextView deviceNumber;
	private SeekArc mSeekArc;
	private TextView mSeekArcProgress;
	private double step;
	private String settingNameStr = "";
	/**
	 * Raw value string from the "setValue" extra, which replaces this default in onCreate. Modes 0
	 * to 2 parse it as a number; mode 3 reads it as HHmm.
	 */
	private String currentSetValue = "0";
	private String currentSetValueText = "";
	/**
	 * The numeric value the single-value and mode dialogs send. Init sets it first, then slider
	 * progress, wheel selection or the edit box update it.
	 */
	private double currentValue;
	/**
	 * Label shown on the slider and in the mode dialog; the wheel listener sets it to the full
	 * option name.
	 */
	private String currentText = "";
	private Context context;
	private String deviceImageUrl = "";
	private List<String> modeValueList = new ArrayList<>();
	private WheelView wheelView;
	/**
	 * Slider bounds from the first two rangeList entries, swapped if needed so that min <= max.
	 */
	private double max;
	private double min;
	/**
	 * One-decimal format used for the slider label, the dialog's pre-filled text, and the keys
	 * looked up in specialMap.
	 */
	DecimalFormat df = new DecimalFormat("0.0");
	/**
	 * Built from the first value-text entry; it maps one-decimal value strings to labels that the
	 * slider shows instead of the number.
	 */
	private Map<String, String> specialMap;
	private Set<String> specialSet;
	private int deviceId;
	private String sid;
	private String cmd;
	private int controllerId;
	private int setupId;
	private int modeType;
	/**
	 * In slider modes, entries 0 and 1 give the bounds and entry 0 gives the step. In mode 0, each
	 * entry is one wheel option with a name and a value.
	 */
	private List<ValueBean> rangeList;
	private List<ValueTextBean> valueTextList;
	private String unit;
	private String unitName;
	private int endProgress = -1;
	
	private TimePicker timePicker;
	private RelativeLayout timePickLayout;

	/**
	 * Covers the unchecked casts of the two Serializable list extras below.
	 */
	@SuppressWarnings("unchecked")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.device_set_value);
		context = this;
		ApplicationList.getInstance().addActivity(this);
		
		// An exception while reading either extra is swallowed, and the lists keep their previous
		// values.
		try {			
			rangeList = (List<ValueBean>) getIntent().getSerializableExtra("rangeList");
			valueTextList = (List<ValueTextBean>) getIntent().getSerializableExtra("valueTextList");
		} catch (Exception e) {
			
		}
		deviceId = this.getIntent().getIntExtra("deviceId", 0);
		controllerId = this.getIntent().getIntExtra("controllerId", 0);
		setupId = this.getIntent().getIntExtra("setupId", 0);
		sid = this.getIntent().getStringExtra("sid");
		cmd = this.getIntent().getStringExtra("cmd");
		unit = this.getIntent().getStringExtra("unit");
		unitName = this.getIntent().getStringExtra("unitName");
		// modeType defaults to 1 when the extra is absent; it picks the visible layout, the title
		// and the submit dialog.
		modeType = this.getIntent().getIntExtra("modeType", 1);
		settingNameStr = this.getIntent().getStringExtra("settingName");
		currentSetValue = this.getIntent().getStringExtra("setValue");
		currentSetValueText = this.getIntent().getStringExtra("setValueText");
		deviceNameStr = this.getIntent().getStringExtra("deviceName");
		deviceIndex = this.getIntent().getIntExtra("index", 0);

		options = new DisplayImageOptions.Builder().showImageOnLoading(R.drawable.default_device_image).showImageForEmptyUri(R.drawable.default_device_image)
				.showImageOnFail(R.drawable.default_device_image).imageScaleType(ImageScaleType.IN_SAMPLE_INT).cacheInMemory(true).cacheOnDisk(true)
				.bitmapConfig(Bitmap.Config.RGB_565).build();
		// findView has to run before init, because init writes into the widgets it looks up.
		findView();

		init();

	}

	/**
	 * 找到每个控件
	 */
	private void findView() {
		activityTitle = (TextView) this.findViewById(R.id.title_bar_name);

		backBtn = (ImageButton) this.findViewById(R.id.title_top_left);
		submitBtn = (Button) this.findViewById(R.id.title_top_right);
		deviceName = (TextView) this.findViewById(R.id.device_name_text);
		deviceNumber = (TextView) this.findViewById(R.id.device_index_text);
		setValueName = (TextView) this.findViewById(R.id.device_set_value_name);
		mSeekArc = (SeekArc) this.findViewById(R.id.seekArc);
		mSeekArcProgress = (TextView) this.findViewById(R.id.seekArcProgress);

		titleLayout = (RelativeLayout) this.findViewById(R.id.device_list_item_title_relativeLayout);
		contentLayout = (LinearLayout) this.findViewById(R.id.device_list_item_content_linearLayout);
		limitLayout = (RelativeLayout) this.findViewById(R.id.limit_relative);
		// 模式范围值的排布方式
		wheelView = (WheelView) this.findViewById(R.id.wheel_view);
		wheelLayout = (LinearLayout) this.findViewById(R.id.wheel_linearLayout);
		// 范围值的排布方式
		seekbarLayout = (RelativeLayout) this.findViewById(R.id.seekbar_relativeLayout);
		
		//时间控件
		timePicker = (TimePicker)this.findViewById(R.id.time_picker);
		timePickLayout = (RelativeLayout)this.findViewById(R.id.time_pick_layout);
	}

	/**
	 * 初始化
	 */
	private void init() {

		deviceName.setText(deviceNameStr);
		deviceNumber.setText(deviceIndex + "");
		setValueName.setText(settingNameStr);
		timePicker.setIs24HourView(true);
		
		if ((modeType == 1) || (modeType == 2)) {// 单值和范围值类型使用圆弧进度条
			// The range may arrive in either order. For example, values 30 and 10 give min 10 and
			// max 30.
			if (rangeList.get(0).getValue() > rangeList.get(1).getValue()) {
				min = rangeList.get(1).getValue();
				max = rangeList.get(0).getValue();
			} else {
				min = rangeList.get(0).getValue();
				max = rangeList.get(1).getValue();
			}

			specialMap = CaculateUtil.getSpecial(valueTextList.get(0).getValue().replace("\\", ""));
			specialSet = specialMap.keySet();

			// The arc's max is the number of steps across the range, e.g. (30 - 10) / 0.5 = 40
			// positions. A step of 0 gives Infinity, and the int cast turns that into
			// Integer.MAX_VALUE.
			mSeekArc.setMax((int) ((max - min) / rangeList.get(0).getStep()));
			try {
				// A null or non-numeric setValue lands in the catch below, which starts the slider
				// at min.
				currentValue = Double.parseDouble(currentSetValue);

				// Only at either bound is the Intent's setValueText label preferred over the
				// number plus unit, and only when that label is non-empty.
				if (currentValue == max || currentValue == min) {
					if (!currentSetValueText.equals("")) {
						currentText = currentSetValueText;
					} else {
						currentText = (currentValue + unit);
					}
				} else {
					currentText = (currentValue + unit);
				}

			} catch (Exception e) {
				currentValue = min;
				currentText = min + unit;
			}

			wheelLayout.setVisibility(View.GONE);
			seekbarLayout.setVisibility(View.VISIBLE);
			timePickLayout.setVisibility(View.GONE);
			
			// Progress is the truncated step count from min. For example, 22.3 with min 10 and
			// step 0.5 gives 24.6, so 24.
			currentProgress = (int) ((currentValue - min) / rangeList.get(0).getStep());
			mSeekArc.setProgress((int) ((currentValue - min) / rangeList.get(0).getStep()));

			mSeekArcProgress.setText(currentText);
			mSeekArc.setSweepAngle(360);
			mSeekArc.setTouchInSide(false);
			mSeekArc.setStartAngle(0);

			mSeekArc.setArcRotation(180);
			mSeekArc.setArcWidth(20);
			mSeekArc.setProgressWidth(20);

			mSeekArc.setClockwise(true);
			// The thumb is hidden and touches inside the arc are ignored, so only dragging along
			// the ring changes progress.
			mSeekArc.setThumbAlpha(0);
			if (modeType == 2) {// 范围值类型用深粉色
				mSeekArc.setProgressColor(getResources().getColor(R.color.dark_pink));
			} else {// 否则用蓝色
				mSeekArc.setProgressColor(getResources().getColor(R.color.button_bg_blue));
			}

			mSeekArc.invalidate();
			mSeekArc.setOnSeekArcChangeListener(new SeekArc.OnSeekArcChangeListener() {

				@Override
				public void onStopTrackingTouch(SeekArc seekArc) {

				}

				@Override
				public void onStartTrackingTouch(SeekArc seekArc) {
				}

				@Override
				public void onProgressChanged(SeekArc seekArc, int progress, boolean fromUser) {

					// Maps progress back to a value: min 10, step 0.5, progress 24 gives 22.0.
					// currentText here is the bare double string without the unit.
					currentValue = min + rangeList.get(0).getStep() * progress;
					currentText = (min + rangeList.get(0).getStep() * progress + "");

					// When the formatted value, e.g. "22.0", is a specialMap key, its label
					// replaces the number and unit.
					if (specialSet.contains(df.format(currentValue))) {
						mSeekArcProgress.setText(specialMap.get(df.format(currentValue)));
					} else {
						mSeekArcProgress.setText(df.format(currentValue) + unit);
					}

				}
			});
		} else if (modeType == 0) {//普通类型
			// The listener below subtracts 1 from the reported index before indexing rangeList, so
			// keep it in step with this offset.
			wheelView.setOffset(1);

			for (int i = 0; i < rangeList.size(); i++) {
				String text = rangeList.get(i).getName();
				// Names longer than 16 characters are cut to 16 plus "..." on the wheel only;
				// currentText still gets the full name from rangeList.
				if(text.length() > 16){
					text = text.substring(0, 16) + "...";
				}
				modeValueList.add(text);
			}
			wheelView.setItems(modeValueList);
			try {
				currentValue = Double.parseDouble(currentSetValue);
				// Values are compared by exact double equality with no break, so the last matching
				// entry wins. With no match, the wheel keeps its default selection.
				for (int i = 0; i < rangeList.size(); i++) {
					if (currentValue == rangeList.get(i).getValue()) {
						wheelView.setSelectPosition(i);
					}
				}

			} catch (Exception e) {
				// An unparseable setValue selects the first option, or position 0 with value 0
				// when the list is empty.
				if(rangeList.size() != 0){
					currentValue = rangeList.get(0).getValue();
					wheelView.setSelectPosition(0);
				}else{
					currentValue = 0;
					wheelView.setSelectPosition((int) currentValue);
					
				}
				
			}
			wheelLayout.setVisibility(View.VISIBLE);
			seekbarLayout.setVisibility(View.GONE);
			timePickLayout.setVisibility(View.GONE);
			wheelView.setOnWheelViewListener(new WheelView.OnWheelViewListener() {
				@Override
				public void onSelected(int selectedIndex, String item) {
					System.out.println("selectedIndex: " + selectedIndex + ", item: " + item);
					// Mode 0 only sets currentText here, so the mode dialog shows the initial
					// empty text until the wheel reports a selection.
					currentValue = rangeList.get(selectedIndex - 1).getValue();
					currentText = rangeList.get(selectedIndex - 1).getName();

				}
			});
		} else if (modeType == 3) {//时间类型
			timePickLayout.setVisibility(View.VISIBLE);
			seekbarLayout.setVisibility(View.GONE);
			wheelLayout.setVisibility(View.GONE);
			
			// For mode 3 the stored value is an HHmm string rather than a number.
			initTimePicker(currentSetValue);
		}

		// Any modeType outside 0 to 3 keeps the layout's default title.
		if (modeType == 0) {
			activityTitle.setText(getResources().getString(R.string.set_mode_value));
		} else if (modeType == 1) {
			activityTitle.setText(getResources().getString(R.string.set_single_value));
		} else if (modeType == 2) {
			activityTitle.setText(getResources().getString(R.string.set_range_value));
		} else if (modeType == 3) {
			activityTitle.setText(getResources().getString(R.string.set_time_value));
		}
		backBtn.setOnClickListener(this);
		submitBtn.setOnClickListener(this);
	}
	/**
	 * 初始化时间的时间设置值
	 * @param time 格式：HHmm（0000-2359）
	 */
	private void initTimePicker(String time) {

		// Only a four-character value is applied, e.g. "0930" gives 9:30. Empty values are
		// ignored, and other lengths are just printed, so the picker keeps its current time.
		if(!TextUtils.isEmpty(time)){
			if(time.length() != 4){
				System.out.println("time="+time);
			}else{					
				int hour = Integer.parseInt(currentSetValue.substring(0, 2));//小时
				int minute = Integer.parseInt(currentSetValue.substring(2, 4));//分钟

				timePicker.setCurrentHour(hour);
				timePicker.setCurrentMinute(minute);
			}
		}
	}

	private int currentProgress;
	private int deviceIndex;
	private String deviceNameStr = "";
	private DisplayImageOptions options;
	@Override
	public void onClick(View v) {
		// Back closes without sending anything; submit opens the confirm dialog for the current
		// mode.
		switch (v.getId()) {
		case R.id.title_top_left:
			finish();
			break;
		case R.id.title_top_right:
			// A modeType outside 0 to 3 makes submit do nothing.
			if (modeType == 1 || modeType == 2) {
				showSetSingleValueDialog();
			}else if(modeType == 0){
				showSetModeValueDialog();
			}else if(modeType == 3){
				showSetTimeValueDialog(timePicker.getCurrentHour(), timePicker.getCurrentMinute());
			}
			break;

		default:
			break;
		}
	}

	/**
	 * 显示设置单位数值
	 */
	private void showSetSingleValueDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		LayoutInflater inflater = LayoutInflater.from(context);
		View layout = inflater.inflate(R.layout.set_single_value_dialog, null);
		singleValueEdit = (EditText) layout.findViewById(R.id.set_value_edit);
		confirmBtn = (Button) layout.findViewById(R.id.confirm_btn);
		cancelBtn = (Button) layout.findViewById(R.id.cancel_btn);
		// Pre-fills the current value to one decimal, e.g. 22.0.
		singleValueEdit.setText(df.format(currentValue));
		confirmBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				if (singleValueEdit.getText().toString().equals("")) {
					Toast.makeText(context, getResources().getString(R.string.set_value_empty_text), Toast.LENGTH_SHORT).show();
				} else {
					try {
						currentValue = Double.parseDouble(singleValueEdit.getText().toString());
					} catch (Exception e) {
						Toast.makeText(context, getResources().getString(R.string.input_value_invalid_text), Toast.LENGTH_SHORT).show();
						return;
					}
					// With min 10 and max 30, an entry of 35 shows the limit toast and closes the
					// dialog without sending. In range, the request is sent and the dialog closes
					// at once, without waiting for the reply.
					if (currentValue > max || currentValue < min) {
						Toast.makeText(context, getResources().getString(R.string.set_value_out_of_limit_text), Toast.LENGTH_SHORT).show();
						dialog.dismiss();
					} else {
						// 设置设备运行值
						setValueHttpConn(deviceId, unit, unitName, sid, cmd, controllerId + "", setupId + "", currentValue + "", valueTextList,
								modeType);
						dialog.dismiss();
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
		builder.setView(layout);
		// The shared dialog field holds whichever dialog was built last; the confirm and cancel
		// handlers close it through that field.
		dialog = builder.create();
		dialog.show();
	}

	/**
	 * 显示模式数值
	 */
	private void showSetModeValueDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		LayoutInflater inflater = LayoutInflater.from(context);
		View layout = inflater.inflate(R.layout.set_mode_value_dialog, null);
		modeValue = (TextView) layout.findViewById(R.id.mode_value_text);
		confirmBtn = (Button) layout.findViewById(R.id.confirm_btn);
		cancelBtn = (Button) layout.findViewById(R.id.cancel_btn);

		// Shows the selected option's name. The value actually sent is currentValue as a double
		// string, e.g. "2.0".
		modeValue.setText(currentText);
		confirmBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {

				// 设备运行值
				setValueHttpConn(deviceId, unit, unitName, sid, cmd, controllerId + "", setupId + "", currentValue + "", valueTextList, modeType);
				dialog.dismiss();
			}
		});

		cancelBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				dialog.dismiss();
			}
		});
		builder.setView(layout);
		dialog = builder.create();
		dialog.show();
	}

	/**
	 * 显示时间设置数值
	 */
	private void showSetTimeValueDialog(int hour, int minute) {
		// Builds two forms of the picked time: hour 9 and minute 5 give "09:05" for display and
		// "0905" to send. The second is the same HHmm form that initTimePicker parses.
		currentText = String.format("%02d", hour) + ":" + String.format("%02d", minute);
		final String currentTime = String.format("%02d", hour) + String.format("%02d", minute);
		
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		LayoutInflater inflater = LayoutInflater.from(context);
		View layout = inflater.inflate(R.layout.set_time_value_dialog, null);
		
		TextView timeValue = (TextView) layout.findViewById(R.id.time_value_text);
		// These locals shadow the fields of the same names; only the shared dialog field is used
		// for dismissal.
		Button confirmBtn = (Button) layout.findViewById(R.id.confirm_btn);
		Button cancelBtn = (Button) layout.findViewById(R.id.cancel_btn);
		
		timeValue.setText(currentText);
		confirmBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				
				// 设备运行值
				setValueHttpConn(deviceId, unit, unitName, sid, cmd, controllerId + "", setupId + "", currentTime, valueTextList, modeType);
				dialog.dismiss();
			}
		});
		
		cancelBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				dialog.dismiss();
			}
		});
		builder.setView(layout);
		dialog = builder.create();
		dialog.show();
	}

	/**
	 * 上传设置值
	 * @param deviceId
	 * @param unit
	 * @param unitName
	 * @param sid
	 * @param cmd
	 * @param controllerId
	 * @param setupId
	 * @param value
	 * @param valueTextList
	 * @param modeType
	 */
	public void setValueHttpConn(int deviceId, String unit, String unitName, String sid, String cmd, String controllerId, String setupId,
			String value, List<ValueTextBean> valueTextList, int modeType) {

		// A null result or an unparseable reply shows a generic failure toast, and any code other
		// than 1 shows the setup-failed toast. Code 1 sets StaticMember.isSending and the "value"
		// refresh flag, then finishes this activity.
		HttpRequest httpRequest = new HttpRequest(context, new HttpRequestCallback<String>() {
			@Override
			public void onResult(String result) {
				if (result == null) {

					Toast.makeText(context, "数据获取失败！！", Toast.LENGTH_SHORT).show();
				} else {
					try {
						JSONObject jobj = new JSONObject(result);
						int resultCode = jobj.getInt("code");

						if (resultCode == 1) {

							Toast.makeText(context, getResources().getString(R.string.setup_success_text), Toast.LENGTH_SHORT).show();
							StaticMember.isSending = true;
							SystemAlarmRefresh.setSystemAlarmRefresh("value", true);
							finish();
						} else {
							Toast.makeText(context, getResources().getString(R.string.setup_fail_text), Toast.LENGTH_SHORT).show();
						}

					} catch (Exception e) {
						Toast.makeText(context, "数据获取失败！！", Toast.LENGTH_SHORT).show();
						e.printStackTrace();
					}

				}
			}
		});
		// Sends every value-text entry back as an {id, value} object at its own index; an entry
		// whose put throws is left out.
		JSONArray jarray = new JSONArray();

		for (int i = 0; i < valueTextList.size(); i++) {
			JSONObject jobj = new JSONObject();
			try {
				jobj.put("id", valueTextList.get(i).getId());
				jobj.put("value", valueTextList.get(i).getValue());

				jarray.put(i, jobj);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		System.out.println("valueTextList=" + jarray.toString());
		String unitNameEn = "";
		// unitName is URL-encoded before it is posted; if the encoding is unsupported, unitNameEn
		// keeps its initial value.
		try {
			unitNameEn = URLEncoder.encode(unitName,"utf-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		// Parameter names and values are parallel arrays, so both must stay in the same order.
		// setupId goes out as "id", and userId comes from StaticMember.
		httpRequest.postForJSON("http://www.monitor.example:5017//tools/Device/UpdateDeviceValue.ashx",
				new String[] { "deviceId", "userId", "unit", "name", "sid", "cmd", "controllerId", "id", "value", "valueTextList", "modeType" },
				new Object[] { deviceId + "", StaticMember.userId + "", unit, unitNameEn, sid, cmd, controllerId, setupId, value, jarray, modeType + "" },
				true);
	}

}
