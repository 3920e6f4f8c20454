/*
 * Shows one device's monthly figures (power plus three counts) for a chosen month and lets the
 * user move between months. Three DateBean fields hold the previous, selected and next month;
 * changeMonth shifts them and changeBtnText relabels the buttons. A spinner separately offers the
 * twelve months up to the current one. Both paths call HttpConn with a year and a 1-based month. A
 * successful reply fills mainBean and posts message 1 to the handler, which clears countLayout and
 * rebuilds one row per figure through initView. The device, module and index come from the
 * launching Intent's extras.
 */
package com.mc.monitor;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.mc.monitor.bean.DateBean;
import com.mc.monitor.bean.MonthReportBean;
import com.mc.utils.Http.HttpRequest;
import com.mc.utils.Http.HttpRequestCallback;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.json.JSONObject;

public class MonthReportActivity extends Activity implements View.OnClickListener {
	private TextView activityTitle,yearText;
	private Button leftBtn, middleBtn, rightBtn;
	private ImageButton backBtn, homeBtn;
	private LinearLayout countLayout;
	private Spinner monthSp;
	private TextView deviceName, deviceNumber;
	private String deviceNameStr = "", sid = "";
	private Context context;
	/**
	 * Flips with each row initView adds, so every second row gets a white background; it is not
	 * reset between loads, so which row starts white can change.
	 */
	private boolean flag;
	/**
	 * Read from Intent extras, each defaulting to 0 when absent; moduleId goes into the report
	 * request and deviceIndex is only displayed.
	 */
	private int deviceId, moduleId, deviceIndex;
	/**
	 * Hold the month before, the selected month and the month after, with months zero-based as in
	 * Calendar.
	 */
	private DateBean firstBean = new DateBean(), secondBean = new DateBean(),
			thirdBean = new DateBean();
	private MonthReportBean mainBean = new MonthReportBean();
	/**
	 * Names in calendar order; a name's index plus 1 is the month number sent to the server.
	 */
	private final String[] monthsArray = { "一月", "二月", "三月", "四月", "五月", "六月",
			"七月", "八月", "九月", "十月", "十一月", "十二月" };
	private List<String> monthsList = new ArrayList<String>();
	/**
	 * Rotated copy of the names that backs the spinner, oldest month first.
	 */
	private List<String> monthsShowList = new ArrayList<String>();
	ArrayAdapter<String> monthAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.month_report);
		context = this;
		deviceId = this.getIntent().getIntExtra("deviceId", 0);
		deviceNameStr = this.getIntent().getStringExtra("deviceName");
		sid = this.getIntent().getStringExtra("sid");
		moduleId = this.getIntent().getIntExtra("moduleId", 0);
		deviceIndex = this.getIntent().getIntExtra("index", 0);
		findView();
		init();
	}

	private void findView() {
		activityTitle = (TextView) this.findViewById(R.id.title_bar_name);
		backBtn = (ImageButton) this.findViewById(R.id.title_top_left);
		homeBtn = (ImageButton) this.findViewById(R.id.title_top_right);
		deviceName = (TextView) this.findViewById(R.id.device_name_text);
		deviceNumber = (TextView) this.findViewById(R.id.device_index_text);
		leftBtn = (Button) this.findViewById(R.id.left_month_btn);
		middleBtn = (Button) this.findViewById(R.id.middle_month_btn);
		rightBtn = (Button) this.findViewById(R.id.right_month_btn);
		countLayout = (LinearLayout) this.findViewById(R.id.count_layout);
		monthSp = (Spinner) this.findViewById(R.id.month_sp);
		yearText=(TextView) this.findViewById(R.id.month_report_year_text);
	}

	private void init() {
		activityTitle.setText(this.getResources().getString(
				R.string.month_report));
		homeBtn.setImageResource(R.drawable.home_icon);
		backBtn.setOnClickListener(this);
		homeBtn.setOnClickListener(this);
		leftBtn.setOnClickListener(this);
		middleBtn.setOnClickListener(this);
		rightBtn.setOnClickListener(this);
		Calendar calendar = Calendar.getInstance();
		secondBean.setYear(calendar.get(Calendar.YEAR));
		secondBean.setMonth(calendar.get(Calendar.MONTH));
		// The calendar is reset to day 1 of the selected month before each step, so both
		// neighbours come from the selected month rather than from the previous result. For a
		// selected MONTH of 0, the left neighbour is MONTH 11 of the year before and the right one
		// is MONTH 1.
		calendar.set(secondBean.getYear(), secondBean.getMonth(), 1);
		calendar.add(Calendar.MONTH, -1);
		firstBean.setYear(calendar.get(Calendar.YEAR));
		firstBean.setMonth(calendar.get(Calendar.MONTH));
		calendar.set(secondBean.getYear(), secondBean.getMonth(), 1);
		calendar.add(Calendar.MONTH, 1);
		thirdBean.setYear(calendar.get(Calendar.YEAR));
		thirdBean.setMonth(calendar.get(Calendar.MONTH));
		// Labels add 1 because Calendar.MONTH runs from 0 to 11.
		leftBtn.setText(firstBean.getMonth() + 1 + "");
		middleBtn.setText(secondBean.getMonth() + 1 + "");
		rightBtn.setText(thirdBean.getMonth() + 1 + "");
		// At start the middle month is the current one, so the next-month button is hidden until
		// changeBtnText shows it after a step back.
		rightBtn.setVisibility(View.INVISIBLE);
		deviceName.setText(deviceNameStr);
		deviceNumber.setText(deviceIndex + "");
		yearText.setText(secondBean.getYear()+"年");
		for (String item : monthsArray) {
			monthsList.add(item);
		}
		// the spinner lists the last twelve months, ending with the current one
		int mi=secondBean.getMonth() + 1;
		// With current MONTH 5, mi is 6, so the list runs from the seventh name to the twelfth and
		// then from the first to the sixth: twelve entries, current month last.
		for (int i = mi; i < monthsArray.length; i++) {
			monthsShowList.add(monthsArray[i]);
		}
		for (int i = 0; i < mi; i++) {
			monthsShowList.add(monthsArray[i]);
		}
		monthAdapter = new ArrayAdapter<String>(context,
				android.R.layout.simple_spinner_item, monthsShowList);
		monthAdapter
				.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		monthSp.setAdapter(monthAdapter);
		// Preselects the last entry, which is the current month.
		monthSp.setSelection(monthsShowList.size() - 1);
		monthSp.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				int y=0;
				Calendar calendar = Calendar.getInstance();
				// entries before the current year's January belong to last year
				if(position<(11-calendar.get(Calendar.MONTH))){
					y=calendar.get(Calendar.YEAR)-1;
				}else{
					y=calendar.get(Calendar.YEAR);
				}
				yearText.setText(y+"年");
				// The chosen name is looked up in the calendar-ordered list to recover the 1-based
				// month; the seventh name, for instance, is index 6 and gives month 7.
				HttpConn(y, monthsList.indexOf(monthsShowList.get(position)) + 1);
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {

			}
		});
		// Initial load for the current month.
		HttpConn(secondBean.getYear(), secondBean.getMonth() + 1);
	}

	/**
	 * Builds one name/value row for figure type 1 to 4 and appends it to countLayout. A figure
	 * equal to the placeholder string compared below makes the method return before the row is
	 * added and before flag flips. Any other type still adds a row, with blank labels.
	 */
	private void initView(int type) {
		View view = LayoutInflater.from(context).inflate(
				R.layout.month_report_count_item, null);
		TextView name = (TextView) view.findViewById(R.id.month_report_count_name);
		TextView value = (TextView) view
				.findViewById(R.id.month_report_count_value);
		switch (type) {
		case 1:
			if(!mainBean.getPower().equals("一")){
				name.setText(this.getResources().getString(R.string.this_month_power));
				value.setText(mainBean.getPower()
						+ this.getResources().getString(R.string.power_unit));
			}else{
				return;
			}
			break;
		case 2:
			if(!mainBean.getPreWarning().equals("一")){
				name.setText(this.getResources().getString(R.string.pre_warning_count));
				value.setText(mainBean.getPreWarning()
						+ this.getResources().getString(R.string.count_unit));
			}else{
				return;
			}
			break;
		case 3:
			if(!mainBean.getWarning().equals("一")){
				name.setText(this.getResources().getString(R.string.warning_count));
				value.setText(mainBean.getWarning()
						+ this.getResources().getString(R.string.count_unit));
			}else{
				return;
			}
			break;
		case 4:
			if(!mainBean.getOpen().equals("一")){
				name.setText(this.getResources().getString(R.string.open_count));
				value.setText(mainBean.getOpen()
						+ this.getResources().getString(R.string.count_unit));
			}else{
				return;
			}
			break;
		default:
			break;
		}
		if (flag) {
			view.setBackgroundColor(this.getResources().getColor(R.color.white));
		}
		flag = !flag;
		countLayout.addView(view);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.title_top_left:
			this.finish();
			break;
		// The home button also just finishes this activity.
		case R.id.title_top_right:
			this.finish();
			break;
		// Moves the months, relabels the buttons, then requests the new middle month; all three
		// month buttons stay disabled until the reply callback enables them again.
		case R.id.left_month_btn:
			changeMonth(-1);
			changeBtnText();
			HttpConn(secondBean.getYear(), secondBean.getMonth() + 1);
			leftBtn.setEnabled(false);
			middleBtn.setEnabled(false);
			rightBtn.setEnabled(false);
			break;
		case R.id.right_month_btn:
			changeMonth(1);
			changeBtnText();
			HttpConn(secondBean.getYear(), secondBean.getMonth() + 1);
			leftBtn.setEnabled(false);
			middleBtn.setEnabled(false);
			rightBtn.setEnabled(false);
			break;
		default:
			break;
		}
	}

	/**
	 * Makes the left (-1) or right (1) neighbour the selected month, then recomputes both
	 * neighbours from it; any other value returns with nothing changed.
	 */
	private void changeMonth(int type) {
		Calendar calendar = Calendar.getInstance();
		switch (type) {
		case -1:
			secondBean.setYear(firstBean.getYear());
			secondBean.setMonth(firstBean.getMonth());
			break;
		case 1:
			secondBean.setYear(thirdBean.getYear());
			secondBean.setMonth(thirdBean.getMonth());
			break;
		default:
			return;
		}
		calendar.set(secondBean.getYear(), secondBean.getMonth(), 1);
		calendar.add(Calendar.MONTH, -1);
		firstBean.setYear(calendar.get(Calendar.YEAR));
		firstBean.setMonth(calendar.get(Calendar.MONTH));
		calendar.set(secondBean.getYear(), secondBean.getMonth(), 1);
		calendar.add(Calendar.MONTH, 1);
		thirdBean.setYear(calendar.get(Calendar.YEAR));
		thirdBean.setMonth(calendar.get(Calendar.MONTH));
	}

	private void changeBtnText() {
		leftBtn.setText(firstBean.getMonth() + 1 + "");
		middleBtn.setText(secondBean.getMonth() + 1 + "");
		rightBtn.setText(thirdBean.getMonth() + 1 + "");
		yearText.setText(secondBean.getYear()+"年");
		Calendar calendar = Calendar.getInstance();
		// The right button is hidden only while the selected month is the current one, which keeps
		// the buttons from stepping into future months.
		if (calendar.get(Calendar.YEAR) == secondBean.getYear()
				&& calendar.get(Calendar.MONTH) == secondBean.getMonth()) {
			rightBtn.setVisibility(View.INVISIBLE);
		} else {
			rightBtn.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Built while the activity is constructed, so handleMessage and its row rebuild run on the
	 * activity's thread, whichever thread delivers the HTTP reply.
	 */
	Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				// Old rows are cleared first, so repeated loads do not pile up.
				countLayout.removeAllViews();
				initView(1);
				initView(2);
				initView(3);
				initView(4);
				break;
			}
			super.handleMessage(msg);
		}
	};

	/**
	 * Year and month are sent as strings, with month 1-based; a usable reply carries code 1 and
	 * the four figures.
	 */
	private void HttpConn(final int year, final int month) {
		HttpRequest httpRequest = new HttpRequest(context,
				new HttpRequestCallback<String>() {
					@Override
					public void onResult(String result) {
						// Enabled again on every outcome, so the user can keep browsing after a
						// failure.
						leftBtn.setEnabled(true);
						middleBtn.setEnabled(true);
						rightBtn.setEnabled(true);
						if (result == null) {
							Toast.makeText(context, "数据获取失败！！", Toast.LENGTH_SHORT)
									.show();
						} else {
							try {
								JSONObject json = new JSONObject(result);
								int resultCode = json.getInt("code");
								if (resultCode == 1) {
									// getString throws if any of the four keys is missing; that is
									// caught below and no rebuild message is posted.
									mainBean.setPower(json.getString("power"));
									mainBean.setPreWarning(json.getString("warningCount"));
									mainBean.setWarning(json.getString("alertCount"));
									mainBean.setOpen(json.getString("openCount"));
									Message msg = new Message();
									msg.what = 1;
									handler.sendMessage(msg);
								}else{
									Toast.makeText(context, getResources().getString(R.string.get_data_fail_text), Toast.LENGTH_SHORT)
									.show();
								}
							} catch (Exception e) {
								Toast.makeText(context, "数据获取失败！！", Toast.LENGTH_SHORT)
										.show();
								e.printStackTrace();
							}
						}
					}
				});
		httpRequest.postForJSON("http://www.service.example:5017//tools/Month/Report.ashx", new String[] {
				"sid", "moduleId", "year", "month" }, new Object[] { sid, moduleId,
				year + "", month + "" }, false);
	}
}
