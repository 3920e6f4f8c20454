/*
 * Screen for binding a new monitoring point or editing and unbinding an existing one, chosen by
 * the "action" extra (0 add, 1 edit). onCreate looks up the views, then init fills defaults or, in
 * edit mode, the values from the intent bundle. Pickers for project, type, QR scan, stop-SMS date
 * and power saving write their choices into the shared request fields. Submit checks the inputs in
 * order and posts them through addHttpConn, whose callback refreshes other screens' static
 * instances and closes this one. Unbind posts the SID received at start and returns the list index
 * to the caller.
 */
package com.mc.monitor;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.mc.monitor.bean.MonitorTypeBean;
import com.mc.util.ApplicationList;
import com.mc.util.StaticMember;
import com.mc.utils.Http.HttpRequest;
import com.mc.utils.Http.HttpRequestCallback;
import com.mc.wheel.widget.OnWheelChangedListener;
import com.mc.wheel.widget.WheelView;
import com.mc.wheel.widget.adapters.ArrayWheelAdapter;
import com.zbar.lib.CaptureActivity;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 绑定或编辑监控点
 */
public class AddMonitorActivity extends Activity implements View.OnClickListener,OnWheelChangedListener{
	
	private Context context ;//上下文对象
	private ImageButton backBtn,rightBtn;//返回按钮
	private TextView activityTitle;
	private Button submitBtn,selectProjectBtn,scanQrCodeBtn,selectTypeBtn,selectTimeBtn,isStartBtn;
	private EditText delayEdit,dailySMSEdit,monitorNameEdit,SIDEdit,KEYEdit,monitorContentEdit,phoneNumberEdit;
	/**
	 * Stays 0 unless the caller passes "from"; 1 makes a successful submit refresh the monitor
	 * list, and 2 skips the user-centre count update after an add.
	 */
	private int from = 0;//页面来源 1=我的监控
	private int action;//0=添加1=修改
	/**
	 * Defaults to -1 when absent; sent back unchanged in the unbind result so the caller can
	 * locate the entry.
	 */
	private int currentIndex;//编辑或解绑传递过来的监控点的索引
	private Bundle bundle;//传递过来的数据包

	//日期相关
	private Button pickBtn;
	protected String mCurrentYear;
	protected String mCurrentMonth;
	protected String mCurrentDay;
	private WheelView mViewYear;
	private WheelView mViewMonth;
	private WheelView mViewDay;
	/**
	 * Filled by initYearDatas with 100 labels such as "Y年"; index i holds start year plus i.
	 */
	private String[] mYearDatas;// 年
	/**
	 * Labels carry the "月" suffix and must match the entries in monthBig and monthLittle exactly,
	 * because updateDay finds month lengths with List.contains on these strings.
	 */
	private String[] mMonthDatas = { "1月", "2月", "3月", "4月", "5月","6月", "7月", "8月", "9月", "10月", "11月", "12月" };//月
	private String[] mDayDatas;//日
	private String[] monthLittle = { "4月", "6月", "9月", "11月" };// 小月
	private String[] monthBig = { "1月", "3月", "5月", "7月", "8月", "10月", "12月" };//大月
	/**
	 * Holds the stop-SMS date sent to the server as y-m-d without zero padding; set to yesterday
	 * in init, to the bundle value in edit mode, or by the date picker.
	 */
	private String dateStr = "";
	private Dialog dateDialog;//日期弹出框
	
	//请求接口需要变量
    private String monitorNameStr = "";//监控点名称
    private String SIDStr = "";//SID
    private String KEYStr = "";//KEY
    private String contentStr = "";//监控点说明
    private String projectStr = "";//项目名称
    private String phoneNumberStr = "";//手机号码
    private int monitorId;//监控点id
    private int projectId;//项目id
    private int delayTime;//延时时间
    /**
     * Sent as "switches"; 0 matches the initial button text "否" set in init.
     */
    private int isStart;//是否启动省电 0=否1=是
    /**
     * Default 20 matches the text preset in the daily SMS field; submit accepts 1 to 20.
     */
    private int smsLimit = 20;//短信限制
    
    private List<MonitorTypeBean> monitorTypeList = new ArrayList<MonitorTypeBean>();//监控点类型列表
    /**
     * -1 means no type chosen yet, and submit refuses to proceed while it stays -1.
     */
    private int monitorType = -1;//监控点类型
    /**
     * SID from the bundle in edit mode; unbind uses this value rather than the SID field.
     */
    private String oldSid = "";//原SID
    
    /**
     * Assigned only by showUnbindMonitorDialog; its button listeners dismiss it through this
     * field.
     */
    private Dialog dialog;//弹出框
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.add_monitor);
		context = this;
		ApplicationList.getInstance().addActivity(this);
		
		//获取传递过来的参数
		from = getIntent().getIntExtra("from", 0);//页面来源
		action = getIntent().getIntExtra("action", 0);//0=添加1=编辑
		currentIndex = getIntent().getIntExtra("index", -1);//索引
		bundle = getIntent().getExtras();
		
		// findView must run before init, because init attaches listeners to and writes into the
		// views it looks up.
		findView();//初始化资源
		init();//初始化数据
	}
	
	/**
	 * 初始化资源
	 */
	private void findView(){
		activityTitle = (TextView) findViewById(R.id.title_bar_name);//标题
		backBtn = (ImageButton) findViewById(R.id.title_top_left);//放回按钮
		rightBtn = (ImageButton) findViewById(R.id.title_top_right);//右边按钮
		submitBtn = (Button) findViewById(R.id.submit_btn);//提交按钮
		selectProjectBtn = (Button) findViewById(R.id.select_project_btn);//选择项目按钮
		scanQrCodeBtn = (Button) findViewById(R.id.scan_sid_btn);//扫描二维码按钮
		selectTypeBtn = (Button) findViewById(R.id.select_monitor_type_btn);//绑定类型按钮
		selectTimeBtn = (Button) findViewById(R.id.stop_sms_time_btn);//停止短信时间按钮
		isStartBtn = (Button) findViewById(R.id.start_power_btn);//是否启动省电
		monitorNameEdit = (EditText) findViewById(R.id.monitor_name_edit);//监控点名称
		SIDEdit = (EditText) findViewById(R.id.sid_code_edit);//SID
		KEYEdit = (EditText) findViewById(R.id.key_code_edit);//KEY
		delayEdit = (EditText) findViewById(R.id.delay_time_edit);//延时时间
		dailySMSEdit = (EditText) findViewById(R.id.daily_sms_limit_edit);//每日短信条数
		monitorContentEdit = (EditText) findViewById(R.id.project_description_edit);//监控点内容
		phoneNumberEdit = (EditText) findViewById(R.id.phone_number_edit);//注册手机号码
	}
	
	/**
	 * 初始化数据
	 */
	private void init(){
		//设置标题
		if(action == 0){
			activityTitle.setText(getResources().getString(R.string.add_monitor_text));
		}else{
			activityTitle.setText(getResources().getString(R.string.monitor_detail_text));
		}
		
		//设置返回按钮
		backBtn.setOnClickListener(this);
		
		//设置右边按钮
		if(action == 0){
			rightBtn.setVisibility(View.GONE);
		}else{
			rightBtn.setImageResource(R.drawable.unbind_icon);
			rightBtn.setOnClickListener(this);
		}
		
		//设置提交按钮
		submitBtn.setOnClickListener(this);
		
		//设置选择项目按钮
		selectProjectBtn.setOnClickListener(this);
		
		//设置选择监控点类型按钮
		selectTypeBtn.setOnClickListener(this);
		
		//设置停止短信按钮
		selectTimeBtn.setOnClickListener(this);
		
		//设置是否启动省电按钮
		isStartBtn.setOnClickListener(this);
		
		//设置二维码扫描按钮
		scanQrCodeBtn.setOnClickListener(this);
		
		//设置默认数据
		dailySMSEdit.setText("20");
		isStartBtn.setText("否");
		
		// Builds yesterday's date as the default stop time; Calendar months are zero-based, hence
		// the +1 below, and parts are joined unpadded, so day 1 of month 3 in a leap year yields
		// "...-2-29".
		Calendar ca = Calendar.getInstance();//得到一个Calendar的实例
        int y = ca.get(Calendar.YEAR);
        int m = ca.get(Calendar.MONTH);
        int d = ca.get(Calendar.DATE);
        ca.set(y, m, d);//设置Calendar对象
        ca.add(Calendar.DATE, -1);//-1为前一天
        y = ca.get(Calendar.YEAR);
        m = ca.get(Calendar.MONTH) + 1;
        d = ca.get(Calendar.DATE);
        String time = y + "-" + m + "-" + d;
		dateStr = time;
		System.out.println("time="+time);
		selectTimeBtn.setText(time);
		
		//页面初始化数据
		if(action == 1){
			// Edit mode overwrites the defaults set just above with the stored monitor; the bundle
			// is the intent extras read in onCreate.
			monitorId = bundle.getInt("id");
			projectId = bundle.getInt("projectId");
			projectStr = bundle.getString("project");
			oldSid = bundle.getString("sidCode");//原SID
			
			selectProjectBtn.setText(bundle.getString("project"));
			monitorNameEdit.setText(bundle.getString("name"));
			monitorType = bundle.getInt("monitorType");
			selectTypeBtn.setText(bundle.getString("monitorTypeName"));
			Log.e("aaaa", bundle.getString("monitorTypeName"));
			SIDEdit.setText(bundle.getString("sidCode"));
			KEYEdit.setText(bundle.getString("keyCode"));
			delayTime = bundle.getInt("delayTime");
			delayEdit.setText(bundle.getInt("delayTime")+"");
			dateStr = bundle.getString("stopSmsTime");
			selectTimeBtn.setText(bundle.getString("stopSmsTime"));
			smsLimit = bundle.getInt("smsLimit");
			dailySMSEdit.setText(bundle.getInt("smsLimit")+"");
			phoneNumberEdit.setText(bundle.getString("phone"));
			isStart = bundle.getInt("isStart");
			if(bundle.getInt("isStart") == 1){
				isStartBtn.setText("是");
			}else{
				isStartBtn.setText("否");
			}
			System.out.println("content="+bundle.getString("content"));
			monitorContentEdit.setText(bundle.getString("content"));
			
			// SID, KEY and project cannot change once bound, so oldSid stays the SID the server
			// knows.
			SIDEdit.setEnabled(false);
			KEYEdit.setEnabled(false);
			selectProjectBtn.setEnabled(false);
		}
	}
	
	/**
	 * 按钮触发事件
	 */
	@Override
	public void onClick(View v) {
		Intent intent = new Intent();
		switch (v.getId()) {
		case R.id.title_top_left:
			this.finish();
			break;
		case R.id.submit_btn:
			// Checks run in a fixed order and the first failure shows its toast and returns, so
			// nothing is sent until name, type, SID, KEY, delay and SMS limit all pass.
			monitorNameStr = monitorNameEdit.getText().toString();//监控点名称
			SIDStr = SIDEdit.getText().toString();//SID
			KEYStr = KEYEdit.getText().toString();//KEY
			String delayTimeStr = delayEdit.getText().toString();//延时时间
			contentStr = monitorContentEdit.getText().toString();//监控点内容
			String smsLimitStr = dailySMSEdit.getText().toString();//短信限制
			phoneNumberStr = phoneNumberEdit.getText().toString();//手机号码
			
			if(TextUtils.isEmpty(monitorNameStr)){
				Toast.makeText(context, getResources().getString(R.string.monitor_name_empty_text), Toast.LENGTH_SHORT).show();
				return;
			}
			
			if(monitorType == -1){
				Toast.makeText(context, getResources().getString(R.string.monitor_type_empty_text), Toast.LENGTH_SHORT).show();
				return;
			}
			
			if(TextUtils.isEmpty(SIDStr)){
				Toast.makeText(context, getResources().getString(R.string.sid_empty_text), Toast.LENGTH_SHORT).show();
				return;
			}
			
			if(TextUtils.isEmpty(KEYStr)){
				Toast.makeText(context, getResources().getString(R.string.key_empty_text), Toast.LENGTH_SHORT).show();
				return;
			}
			
			// A non-numeric delay such as "5s" fails parseInt and stops the submit; delayTime is
			// only overwritten on success.
			if(TextUtils.isEmpty(delayTimeStr)){
				Toast.makeText(context, getResources().getString(R.string.delay_time_empty_text), Toast.LENGTH_SHORT).show();
				return;
			}else{
				try{
					delayTime = Integer.parseInt(delayTimeStr);
				}catch(NumberFormatException e){
					Toast.makeText(context, getResources().getString(R.string.input_value_invalid_text), Toast.LENGTH_SHORT).show();
					return;
				}
			}
			
			if(TextUtils.isEmpty(smsLimitStr)){
				Toast.makeText(context, getResources().getString(R.string.sms_limit_empty_text), Toast.LENGTH_SHORT).show();
				return;
			}else{
				// The length test rejects three or more characters before parsing; otherwise the
				// value must be 1 to 20, so "0" and "25" are refused.
				if(smsLimitStr.length() > 2 || Integer.parseInt(smsLimitStr) < 1 || Integer.parseInt(smsLimitStr) > 20){
					Toast.makeText(context, getResources().getString(R.string.sms_limit_out_off_range_text), Toast.LENGTH_SHORT).show();
					return;
				}
			}
			
			// The phone is optional: an empty field is sent as "", a non-empty one must pass
			// isMobileNO.
			if(TextUtils.isEmpty(phoneNumberStr)){
				phoneNumberStr = "";
			}else{
				boolean flag = isMobileNO(phoneNumberStr);
				if(!flag){
					Toast.makeText(context, getResources().getString(R.string.regist_phone_error_text), Toast.LENGTH_SHORT).show();
					return;
				}
			}
			
			//验证监控点名称
			boolean hasSpecialChar = checkMonitorName(monitorNameStr);
			// checkMonitorName returns true when the name holds any listed punctuation or
			// whitespace, which blocks the submit.
			if(hasSpecialChar){
				Toast.makeText(context, getResources().getString(R.string.monitor_name_error_text), Toast.LENGTH_SHORT).show();
				return;
			}
			
			// Parsed only now, after the range check passed above.
			smsLimit = Integer.parseInt(smsLimitStr);
			
			// Stays disabled until the request callback re-enables it, so a second tap cannot send
			// a duplicate request.
			submitBtn.setEnabled(false);
			addHttpConn(action);
			break;
		case R.id.select_project_btn:
			intent.setClass(context, SelectProjectActivity.class);
			// Request code 1 is handled in onActivityResult as the project pick.
			startActivityForResult(intent,1);
			break;
		case R.id.select_monitor_type_btn://获取监控点类型
			getMonitorTypeHttpConn();
			break;
		case R.id.scan_sid_btn:
			intent.setClass(context, CaptureActivity.class);
			// Request code 2 is handled in onActivityResult as the scanned SID and KEY text.
			startActivityForResult(intent, 2);
			break;
		case R.id.stop_sms_time_btn:
			showDateDialog();
			break;
		case R.id.start_power_btn:
			// The item index equals the stored value: position 0 sets isStart 0, position 1 sets
			// 1.
			final CharSequence[] startItems = {"否","是"};
			AlertDialog.Builder startBuilder = new AlertDialog.Builder(context);
			startBuilder.setItems(startItems, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int item) {
					switch (item) {
					case 0:
						isStart = 0;
						isStartBtn.setText(startItems[0]);
						break;
					case 1:
						isStart = 1;
						isStartBtn.setText(startItems[1]);
						break;
					default:
						break;
					}
				}
			});
			AlertDialog alert2 = startBuilder.create();
			alert2.show();
			break;
		case R.id.title_top_right:
			showUnbindMonitorDialog();
			break;
		default:
			break;
		}
	}
	
	/**
	 * 设置SID和KEY
	 * @param str
	 */
	private void setSidAndKey(String str){
		// Expects text shaped like "a:x.b:y": split on dots, then on the colon, giving SID x and
		// KEY y. Anything after a second colon within a part and any parts after the second are
		// ignored; text lacking two parts with colons leaves both fields untouched.
		String[] qrCodeArr = str.split("\\.");
		if(qrCodeArr.length < 2 || !qrCodeArr[0].contains(":") || !qrCodeArr[1].contains(":")){
			return;//不是SID和KEY的二维码
		}
		String sid = qrCodeArr[0].split(":", -1)[1];
		String key = qrCodeArr[1].split(":", -1)[1];
		SIDEdit.setText(sid);
		KEYEdit.setText(key);
	}
	
	/**
	 * 添加或编辑监控点连接
	 */
	private void addHttpConn(final int action){
		// The callback re-enables submit first so the user can retry on any failure; only code 1
		// closes the screen, and other codes show the server's "msg".
		HttpRequest httpRequest = new HttpRequest(context,new HttpRequestCallback<String>() {

			@Override
			public void onResult(String result) {
				submitBtn.setEnabled(true);
				//判断返回结果解析数据
				if (result == null) {
					Toast.makeText(context, "数据获取失败！！", Toast.LENGTH_SHORT).show();
				} else{
					try {
						JSONObject json = new JSONObject(result);
						int resultCode = json.getInt("code");
						if(resultCode == 1){
							Toast.makeText(context, getResources().getString(R.string.submit_success_text), Toast.LENGTH_SHORT).show();
							//更新我的监控列表
							if(from == 1 && MyMonitorActivity.instance != null){
								MyMonitorActivity.instance.refreshData();
							}
							if (HomeActivity.instance != null) {
								HomeActivity.instance.refreshData();
							}
							
							//更新用户中心监控点数量
							if(action == 0){
								if(from == 2){
									
								}else{
									if(UserCenterActivity.instance != null){
										UserCenterActivity.instance.updateMonitorNumber();
									}
								}
							}
							finish();
						}else{
							Toast.makeText(context, json.getString("msg"), Toast.LENGTH_SHORT).show();
						}
					}
					catch(Exception e){
						Toast.makeText(context, "数据获取失败！！", Toast.LENGTH_SHORT).show();
						e.printStackTrace();
					}
				}
			}
		});
		
		// If UTF-8 encoding throws, any value not yet encoded stays as the empty string and is
		// sent that way.
		String monitorNameEnStr = "";
		String SIDEnStr = "";
		String KEYEnStr = "";
		String dateEnStr = "";
		String contentEnStr = "";
		try {
			monitorNameEnStr = URLEncoder.encode(monitorNameStr, "utf-8");
			SIDEnStr = URLEncoder.encode(SIDStr, "utf-8");
			KEYEnStr = URLEncoder.encode(KEYStr, "utf-8");
			dateEnStr = URLEncoder.encode(dateStr, "utf-8");
			contentEnStr = URLEncoder.encode(contentStr, "utf-8");
			URLEncoder.encode(projectStr, "utf-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		
		// Parameter names and values are paired by position, so both arrays must keep the same
		// order and length; the phone is sent unencoded.
		httpRequest.postForJSON("http://www.monitor-service.example:5017//tools/Monitor/AddMonitorNew.ashx",
				new String[] { "userId", "pId", "monitorId","monitorName","sidCode","keyCode","delayTime",
						"stopMsgTime","msgQty","switches","content","monitorType",
						"action","phone"},
				new Object[] { StaticMember.userId , projectId, monitorId,monitorNameEnStr,SIDEnStr, KEYEnStr, delayTime,
						dateEnStr,smsLimit,isStart,contentEnStr, monitorType , action,phoneNumberStr}, true);
	}
	
	/**
	 * 获取监控点类型
	 */
	private void getMonitorTypeHttpConn() {
		HttpRequest httpRequest = new HttpRequest(context,new HttpRequestCallback<String>() {
			@Override
			public void onResult(String result) {
				
				//判断返回结果解析数据
				if (result == null) {
					Toast.makeText(context, "数据获取失败！！", Toast.LENGTH_SHORT).show();
				} else{
					try {
						// Cleared before parsing so repeated taps on the type button do not append
						// duplicate types.
						monitorTypeList.clear();
						JSONObject json = new JSONObject(result);
						int code = json.getInt("code");
						if (code == 1) {
							JSONArray jarray = json.getJSONArray("monitorTypeList");
							if(jarray.length() > 0){
								for(int i=0;i<jarray.length();i++){
									MonitorTypeBean bean = new MonitorTypeBean();
									JSONObject jobj = jarray.getJSONObject(i);
									bean.setId(jobj.getInt("id"));
									bean.setName(jobj.getString("name"));
									monitorTypeList.add(bean);
								}
								// The type dialog is shown only when the server returned at least
								// one type; its items follow list order.
								showMonitorTypeDialog();
							}else{
								Toast.makeText(context, getResources().getString(R.string.no_monitor_type_text), Toast.LENGTH_SHORT).show();
							}
						}else{
							Toast.makeText(context, "暂时无法获取监控点类型！！", Toast.LENGTH_SHORT).show();
						}
					} catch (Exception e) {
						Toast.makeText(context, "数据获取失败！！", Toast.LENGTH_SHORT).show();
						e.printStackTrace();
					}
				}
			}
		});
		httpRequest.postForJSON("http://www.monitor-service.example:5017//tools/Monitor/MonitorTypeList.ashx",new String[] {},new String[] {}, true);
	}
	
	/**
	 * 绑定页面下解绑监控点
	 */
	private void unbindMonitorHttpConn(String sid) {
		HttpRequest httpRequest = new HttpRequest(context,new HttpRequestCallback<String>() {
			@Override
			public void onResult(String result) {

				// 判断返回结果解析数据
				if (result == null) {
					Toast.makeText(context, "数据获取失败！！", Toast.LENGTH_SHORT).show();
				} else {
					try {
						JSONObject json = new JSONObject(result);
						int resultCode = json.getInt("code");
						if (resultCode == 1) {
							Toast.makeText(context,getResources().getString(R.string.unbind_success), Toast.LENGTH_SHORT).show();
							
							Intent intent = new Intent();
							// Result code 1 with the original index tells the caller which entry
							// to drop.
							intent.putExtra("index", currentIndex);
							setResult(1, intent);
							finish();
						} else {
							Toast.makeText(context, getResources().getString(R.string.unbind_fail), Toast.LENGTH_SHORT).show();
						}
					} catch (Exception e) {
						Toast.makeText(context, "数据获取失败！！", Toast.LENGTH_SHORT).show();
						e.printStackTrace();
					}
				}
			}
		});
		httpRequest.postForJSON("http://www.monitor-service.example:5017//tools/Monitor/UnbindMonitor.ashx",new String[] { "userId", "sid" },
				new Object[] { StaticMember.userId, sid }, true);
	}
	
	/**
	 * 接收从选择项目页面的项目ID
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request 1 carries the chosen project in a "project" bundle; request 2 carries the scan
		// text under "result". A null intent, as when the picked screen is cancelled, changes
		// nothing.
		if(requestCode==1){
			if(data!=null){
				Bundle bundle = data.getBundleExtra("project");
				String projectName = bundle.getString("projectName");
				projectId = bundle.getInt("projectId");
				projectStr = projectName;
				selectProjectBtn.setText(projectName);
			}
		}
		else if (requestCode == 2) {
			if(data != null){
				Bundle bundle = data.getExtras();
				String sidKey = bundle.getString("result");
				setSidAndKey(sidKey);
			}
		}		
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	/**
	 * 解绑监控点弹出框
	 */
	private void showUnbindMonitorDialog(){
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		LayoutInflater li = LayoutInflater.from(context);
		View view = li.inflate(R.layout.unbind_monitor_dialog, null);
		
		Button confirmBtn = (Button) view.findViewById(R.id.confirm_btn);
		Button cancelBtn = (Button) view.findViewById(R.id.cancel_btn);
		
		confirmBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				// Dismisses after starting the request; the outcome arrives later in
				// unbindMonitorHttpConn's callback.
				unbindMonitorHttpConn(oldSid);
				dialog.dismiss();
			}
		});
		
		cancelBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				dialog.dismiss();
			}
		});
		builder.setView(view);
		// Stored before show, so the confirm and cancel listeners, which run later, dismiss this
		// instance.
		dialog = builder.create();
		dialog.show();
	}
	
	/**
	 * 检查监控点名称是否含有特殊字符
	 * 
	 * @param str
	 * @return
	 */
	private boolean checkMonitorName(String str){
		// Matches ASCII and full-width punctuation plus any whitespace; find() reports a hit
		// anywhere, so "Pump 1" is rejected for its space while "a-b_1" passes, as hyphen and
		// underscore are not listed.
		String regEx="[`~!@#$%^&*()+=|{}':;',\\[\\].<>/?~！@#￥%……&*（）——+|{}【】‘；：”“’。，、？\\s]";
		Pattern p = Pattern.compile(regEx);
		Matcher m = p.matcher(str);
		return m.find();
	}
	
	/**
	 * 选择监控点类型
	 */
	private void showMonitorTypeDialog(){
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		// Names are copied in list order so the tapped index maps back to the same bean's id.
		final String[] types = new String[monitorTypeList.size()];
		for(int i=0;i<monitorTypeList.size();i++){
			types[i] = monitorTypeList.get(i).getName();
		}
		builder.setItems(types, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog,int which) {
				monitorType = monitorTypeList.get(which).getId();
				selectTypeBtn.setText(types[which]);
			}
		});
		builder.show();
	}
	
	/**
	 * 日期选择
	 */
	private void showDateDialog(){
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		View view = LayoutInflater.from(context).inflate(R.layout.date_pick_dialog, null);
		builder.create();
		// The dialog is shown first and its content replaced with the wheel layout, then pinned to
		// the bottom of the window.
		dateDialog = builder.show();
		dateDialog.setContentView(view);
		dateDialog.getWindow().setGravity(Gravity.BOTTOM);
		
		mViewYear = (WheelView) view.findViewById(R.id.year_wheel);
        mViewMonth = (WheelView) view.findViewById(R.id.month_wheel);
        mViewDay = (WheelView) view.findViewById(R.id.day_wheel);
        pickBtn = (Button) view.findViewById(R.id.confirm_btn);
        
        pickBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// Strips the suffixes into a dash-joined date: "Y年", "5月", "9日" become "Y-5-9",
				// matching the unpadded form built in init.
				dateStr = mCurrentYear.replace("年", "-")+mCurrentMonth.replace("月", "-")+mCurrentDay.replace("日", "");
				selectTimeBtn.setText(dateStr);
				dateDialog.dismiss();
			}
		});

        // setUpDateData relies on initYearDatas, which it calls, to set mCurrentMonth and
        // mCurrentDay before parsing them.
        setUpDateListener();
        setUpDateData();
	}
	
	// Wheel scrolled listener
    private void setUpDateListener() {
        mViewYear.addChangingListener(this);
        mViewMonth.addChangingListener(this);
        mViewDay.addChangingListener(this);
    }

    @Override
    public void onChanged(WheelView wheel, int oldValue, int newValue) {
        // Maps the new wheel index to its label; year and month changes rebuild the day list,
        // since month length depends on both.
        if (wheel == mViewYear) {
        	mCurrentYear = mYearDatas[newValue];
            updateDay();
        } else if (wheel == mViewMonth) {
        	mCurrentMonth = mMonthDatas[newValue];
            updateDay();
            
            System.out.println(mDayDatas.length+"个");
        } else if (wheel == mViewDay) {
        	mCurrentDay = mDayDatas[newValue];
        }
    }

	/**
	 * 设置日期数据
	 */
	private void setUpDateData() {
		initYearDatas();
		mViewMonth.setViewAdapter(new ArrayWheelAdapter<String>(
				this, mMonthDatas));
		System.out.println(mCurrentMonth);
		// Drops the trailing "月" to get the month number; "3月" gives 3, so index 2.
		mViewMonth.setCurrentItem(Integer.parseInt(mCurrentMonth.substring(0,mCurrentMonth.length()-1))-1);
		
		mViewYear.setViewAdapter(new ArrayWheelAdapter<String>(context, mYearDatas));
		// Index 0 is yesterday's year, the first of the 100 entries.
		mViewYear.setCurrentItem(0);
		
		mViewYear.setVisibleItems(7);
		mViewMonth.setVisibleItems(7);
		mViewDay.setVisibleItems(7);
		
		// updateDay resets the day wheel to item 0, so the stored day is applied only after it;
		// "15日" selects index 14.
		updateDay();
		mViewDay.setCurrentItem(Integer.parseInt(mCurrentDay.substring(0,mCurrentDay.length()-1)) - 1);
	}
	
	/**
	 * 设置日
	 */
	private void updateDay() {
		// Reads the year from the wheel position, not mCurrentYear, and the month from
		// mCurrentMonth's label.
		int curItem = mViewYear.getCurrentItem();//当前展示第几条数据
		String curYearStr = mYearDatas[curItem];
		int curYear = Integer.parseInt(curYearStr.substring(0,curYearStr.length()-1));
		List<String> list_big = Arrays.asList(monthBig);
		List<String> list_little = Arrays.asList(monthLittle);//月少30天
		System.out.println(mCurrentMonth+"111");
		if (list_big.contains(mCurrentMonth)) {
			String[] days = new String[31];
			for (int i = 1; i <= 31; i++) {
				days[i-1] = i + "日";
			}
			mDayDatas = days;
			System.out.println(mDayDatas.length+"个1");
		} else if (list_little.contains(mCurrentMonth)) {
			String[] days = new String[30];
			for (int i = 1; i <= 30; i++) {
				days[i-1] = i + "日";
			}
			mDayDatas = days;
		} else {
			// Gregorian leap rule for the month outside both lists: 29 days when the year divides
			// by 4 but not 100, or by 400; otherwise 28, so a year dividing by 100 but not 400
			// gets 28.
			if ((curYear % 4 == 0 && curYear % 100 != 0) || curYear % 400 == 0) {
				String[] days = new String[29];
				for (int i = 1; i <= 29; i++) {
					days[i-1] = i + "日";
				}
				mDayDatas = days;
			} else {
				String[] days = new String[28];
				for (int i = 1; i <= 28; i++) {
					days[i-1] = i + "日";
				}
				mDayDatas = days;
			}
		}
		mViewDay.setViewAdapter(new ArrayWheelAdapter<String>(context, mDayDatas));
		// Every rebuild moves the day back to the first item.
		mViewDay.setCurrentItem(0);
	}
	
	/**
	   * 设置年份数据，从昨天所在年份起共一百年
	   */
	private void initYearDatas(){
		//获取当前日期
		
		SimpleDateFormat dateFormat24 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		// Formats the current time and cuts at the space to keep only the date part; the local
		// dateStr here shadows the field, which stays unchanged.
		String time = dateFormat24.format(Calendar.getInstance().getTime());
		System.out.println(time);
		String dateStr = time.substring(0, time.indexOf(" "));
		
		//格式化日期
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
		try {
			Date date = sdf.parse(dateStr);
			mCurrentYear = date.getYear()+1900+"";
			mCurrentMonth = date.getMonth() + 1 + "月";
			mCurrentDay = date.getDate() + "日";
			
			//得到一个Calendar的实例
	        Calendar ca = Calendar.getInstance();
	        
	        //设置Calendar对象
	        ca.set(date.getYear()+1900, date.getMonth(), date.getDate());
	        // Steps back one day so the picker starts on yesterday, matching init's default; the
	        // labels set above are overwritten.
	        ca.add(Calendar.DATE, -1);//-1为前一天, 
	        mCurrentYear = ca.get(Calendar.YEAR) + "";
	        mCurrentMonth = ca.get(Calendar.MONTH) + 1 + "月";
	        mCurrentDay = ca.get(Calendar.DATE) + "日";
		} catch (ParseException e1) {
			e1.printStackTrace();
		}
		// The list always starts at yesterday's year, so earlier years cannot be picked.
		mYearDatas = new String[100];
		
		int startYear = Integer.parseInt(mCurrentYear);
		
		for(int i=0; i < 100; i++){
			mYearDatas[i] = startYear + i + "年";
		}
		// The suffix is added only after parseInt above has used the bare number, so mCurrentYear
		// matches the wheel labels.
		mCurrentYear += "年";
	}
	
	/** 
	 * 验证手机格式 
	 */  
	static boolean isMobileNO(String mobiles) {  
		// Accepts exactly 11 digits whose prefix is 13, 15 or 18 plus any digit, 145 or 147, or
		// 170, 176, 177 or 178; a number starting 146 fails.
		String telRegex = "^((1[358][0-9])|(14[57])|(17[0678]))\\d{8}$";
		Pattern p = Pattern.compile(telRegex);
		Matcher m = p.matcher(mobiles); 
		return m.matches();
	} 

}
