/*
 * Base screen for sending Wi‑Fi credentials to a device and collecting its UDP replies. onStart
 * reads the current Wi‑Fi state (SSID, broadcast address), opens a ConfigUdpBroadcast receiver and
 * registers for Wi‑Fi and connectivity broadcasts, and onStop undoes all three. doConnect starts
 * SmartConfigTool2 sending in the background and arms a 30‑second timeout on mHandler. While
 * CONFIGURING is true, the first reply from each MAC goes through mHandler to onConfigResult; if
 * the timeout fires first, onConfigResult gets errcode -1 instead. Subclasses supply the layout,
 * the result handling and the not-connected message.
 */
package com.velmevan.easy.joine.lib;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.mc.util.CrashHandler;
import com.mc.util.WifiManage;
import com.velmevan.easy.joine.lib.ConfigUdpBroadcast.ConfigRetObj;
import com.velmevan.easy.joine.lib.ConfigUdpBroadcast.DataListener;

import java.util.HashSet;
import java.util.Set;

/**
 * 配网页面基类：显示WIFI 状态对应的信息，发起配网，并通过UDP 广播接收设备的配网结果
 */
public abstract class SmartConfig2Activity extends Activity {
	/** 配网超时时间  30000 ：30秒 */
	protected final static int CONFIG_RECEIVE_UDP_TIMEOUT = 30000;
	/** 成功配网接收的UDP 信息，MAC 信息*/
	protected final static int WHAT_CONFIG_SUCCESS = 4097;
    /** 超时*/
	protected final static int WHAT_CONFIG_TIMEOUT = 4098;
	/** 完成*/
	protected final static int WHAT_CONFIG_COMPLETE = 4096;

	/** 提示文本 wifi 未连接 */
	protected String TIP_WIFI_NOT_CONNECTED;
	/** 提示文本 ： 正在配置设备,请稍候 */
	protected String TIP_CONFIGURING_DEVICE;
	/** 提示文本：配置设备成功 */
	protected String TIP_DEVICE_CONFIG_SUCCESS;
	/** 配网状态 */
	protected ConfigStatus configStatus;
	/**存在SSID 的输入框*/
	protected TextView ssidEt;
	/**接收密码输入框*/
	protected EditText pwdEt;
	/**是否显示密码是复选框*/
	protected CheckBox showPwd;
	/**发起配网按钮*/
	protected Button connectBtn;
	/**定义输入法管理*/
	InputMethodManager imm;
	/**
	 * Gives the anonymous UDP listener a reference to the activity so it can reach its handler.
	 */
	private SmartConfig2Activity me = this;
	private String TAG = SmartConfig2Activity.class.getSimpleName();
	/** 记录配网状态 */
	protected boolean CONFIGURING = false;
	/** UDP数据接收 广播 自定义类 */
	private ConfigUdpBroadcast mConfigBroadUdp;
	//记录已经配网成功的MAC 地址
	private Set<String> successMacSet = new HashSet<String>();
	//获取Wifi 信息，如 WifiManager,网络的SSID 等
	private WifiManage mWifiAdmin;
	//广播地址
	private String broadcastIp;
	private String mSsid;
	private Handler mHandler;
	boolean CREATED = false;
	
	/**
	 * Holds the value read by init, or "" when Wi‑Fi is off or unconnected; it is null until
	 * onStart has run init.
	 */
	protected String getSsid() {
		return mSsid;
	}

	private void registerReceiver() {
		IntentFilter intentFilter = new IntentFilter();
		//监听wifi状态的改变
		intentFilter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
		//监听网络连接的改变
		intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
		// Registered in onStart and unregistered in onStop, so the two calls always come in pairs.
		registerReceiver(receiver, intentFilter);
	}

	private void unRegisterReceiver() {
		unregisterReceiver(receiver);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		CrashHandler crashHandler = CrashHandler.getInstance();
		crashHandler.init(getApplicationContext());
		// renderView runs before mHandler is created, so code it triggers must not call doConnect
		// or getHandler.
		renderView(savedInstanceState);

		// Built on the UI thread without arguments, so it uses that thread's looper. Every
		// message, whatever its what, stops the sender and is passed to onConfigResult, so each
		// message must carry a ConfigRetObj in obj.
		mHandler = new Handler(){
			@Override
			public void handleMessage(Message msg) {
				//停止发送密码
				SmartConfigTool2.stopSend();
				ConfigRetObj retObj = (ConfigRetObj)msg.obj;
				onConfigResult(retObj);
			}
			
		};
		imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		CREATED = true;
		Log.i(TAG, " oncreate .....");
	}
	
	/**
	 * 渲染页面
	 * @param savedInstanceState
	 */
	protected abstract void renderView(Bundle savedInstanceState);
	
	/**
	 * 配网处理
	 * @param ssid
	 * @param pwd
	 */
	public void doConnect(String ssid, String pwd) {
		Log.i(TAG, "doConnect... pwd");
		// Clearing the set lets a device that replied to an earlier attempt be reported again.
		successMacSet.clear();
		//超时处理逻辑，先撤掉上一次的超时
		mHandler.removeCallbacks(timeoutRun);
		// Removing first keeps only one timeout pending, so calling doConnect again restarts the
		// full 30 seconds.
		mHandler.postDelayed(timeoutRun, CONFIG_RECEIVE_UDP_TIMEOUT);
		//UDP发送密码
		SmartConfigTool2.send(ssid, pwd);
		// The keyboard is hidden only when the subclass has set a password field.
		if (pwdEt != null) {
			imm.hideSoftInputFromWindow(pwdEt.getWindowToken(), 0);
		}

	}
	
	/**
	 * 配网处理
	 * @param pwd
	 */
	public void doConnect(String pwd) {
		// Same steps as the two-argument form, but no SSID is passed, so only password packets are
		// sent.
		Log.i(TAG, "doConnect... pwd");
		successMacSet.clear();
		//超时处理逻辑，先撤掉上一次的超时
		mHandler.removeCallbacks(timeoutRun);
		mHandler.postDelayed(timeoutRun, CONFIG_RECEIVE_UDP_TIMEOUT);
		//UDP发送密码
		SmartConfigTool2.send(pwd);
		if (pwdEt != null) {
			imm.hideSoftInputFromWindow(pwdEt.getWindowToken(), 0);
		}
		
	}

	public Handler getHandler() {
		return mHandler;
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	}
	
	/**
	 * Needs initConfig to have run, since mConfigBroadUdp is only created there.
	 */
	protected void stopConfig() {
		SmartConfigTool2.stopSend();
		mConfigBroadUdp.stopReceive();
		mConfigBroadUdp.close();
	}

	protected void initConfig() {
		// init must come first because it sets broadcastIp, which the receiver is built with.
		this.init();
		mConfigBroadUdp = new ConfigUdpBroadcast(broadcastIp,
				new DataListener() {
					@Override
					public void onReceive(ConfigRetObj retObj) {	
						String mac = retObj.mac;
						//判断是否配置中，并且没有配置成功过
						if (CONFIGURING && !successMacSet.contains(mac)) {
							Message msg = me.getHandler().obtainMessage();
							msg.what = WHAT_CONFIG_SUCCESS;
							msg.obj = retObj;
							me.getHandler().sendMessage(msg);
							// After the first success the timeout is cancelled, so later devices
							// are still reported but no -1 result follows.
							me.getHandler().removeCallbacks(timeoutRun);
							successMacSet.add(mac);
						}
					}
					
				});
		mConfigBroadUdp.open();
		mConfigBroadUdp.receive();
		Log.i(TAG, "...initConfig....");
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		Log.i(TAG, "onStart...");
		// The receiver opens before the broadcast receiver is registered, so a connectivity change
		// cannot call init ahead of the first setup.
		this.initConfig();
		this.registerReceiver();
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		Log.i(TAG, "onStop...");
		stopConfig();
		unRegisterReceiver();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// 离开页面后超时不再上报，也不再停止之后页面的发包
		mHandler.removeCallbacks(timeoutRun);
	}
	
	/**
	 * 初始化配置
	 */
	private void init() {
		// A new ConfigStatus is made on every call, and the connectivity receiver calls this again
		// on each Wi‑Fi connect.
		configStatus = new ConfigStatus();
		//Wifi操作管理类
		mWifiAdmin = new WifiManage(me);

		//获取配网的广播地址
		broadcastIp = mWifiAdmin.getBroadcastIp();

		Log.i(TAG, "broadcastIp: " + broadcastIp);
		WifiInfo wifiInfo = mWifiAdmin.getWifiInfo();
		mSsid = wifiInfo.getSSID();
		boolean wifiEnabled = mWifiAdmin.getWifiManager().isWifiEnabled();
		
		// 判断SSID是否正确，WIFI未开启或未连接时提示WIFI未连接
		if (!wifiEnabled || "0x".equals(mSsid) || "<none>".equals(wifiInfo.getBSSID())) {
			onShowWifiNotConnectedMsg();
			mSsid = "";
		}
		//SSID
		if (ssidEt != null) {
			ssidEt.setText(mSsid);
		}
	}

	protected abstract void onConfigResult(ConfigRetObj configRetObj);
	
	protected abstract void onShowWifiNotConnectedMsg();
	
	/**
	 * Returns "" when the version name is null or empty, or when any exception is thrown.
	 */
	protected String getAppVersionName(Context context) { 
        String versionName = ""; 
        try { 
            PackageManager pm = context.getPackageManager(); 
            PackageInfo pi = pm.getPackageInfo(context.getPackageName(), 0); 
            versionName = pi.versionName; 
            if (TextUtils.isEmpty(versionName)) { 
                versionName = ""; 
            } 
        } catch (Exception e) { 
            e.printStackTrace(); 
        } 
        return versionName; 
    }

	protected void stopUdpServer() {
		// Stops receiving but leaves the socket open, unlike stopConfig.
		mConfigBroadUdp.stopReceive();
	}
	
	//配网超时逻辑 终止UDP 数据发送，返回errcode 为-1
	private Runnable timeoutRun = new Runnable() {
		@Override
		public void run() {
			// Runs on the handler's thread, so it calls onConfigResult directly. Apart from
			// errcode, the ConfigRetObj keeps its default field values.
			SmartConfigTool2.stopSend();
			ConfigRetObj retObj = new ConfigRetObj();
			retObj.errcode = -1;
			onConfigResult(retObj);
		}
	};
	
	/**
	 * 监听 "android.net.wifi.WIFI_STATE_CHANGED" 和 "android.net.conn.CONNECTIVITY_CHANGE"
	 */
	BroadcastReceiver receiver = new BroadcastReceiver() {
		
		// When Wi‑Fi is disabled, disabling or enabling, the SSID field is cleared, and the
		// enabled and unknown states do nothing. A connectivity change while Wi‑Fi is connected
		// reruns init to refresh the SSID and broadcast address.
		@Override
		public void onReceive(Context context, Intent intent) {
			Log.i(TAG, "intent action: " + intent.getAction());
			if (WifiManager.WIFI_STATE_CHANGED_ACTION.equals(intent.getAction())) {
				// A missing extra defaults to 0, which is WIFI_STATE_DISABLING, so it is treated
				// as disabling.
				int wifiState = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE,0);
				Log.e(TAG, "wifiState:" + wifiState);
				switch (wifiState) {
				// 已关闭，1
				case WifiManager.WIFI_STATE_DISABLED:
					if (ssidEt != null) {
						ssidEt.setText("");
					}
					break;
				// 正在关闭，0
				case WifiManager.WIFI_STATE_DISABLING:
					if (ssidEt != null) {
						ssidEt.setText("");
					}
					break;
				// 正在开启，2
				case WifiManager.WIFI_STATE_ENABLING:
					if (ssidEt != null) {
						ssidEt.setText("");
					}
					break;
				case WifiManager.WIFI_STATE_ENABLED:

					break;
				case WifiManager.WIFI_STATE_UNKNOWN:

					break;
				}

			} else if (ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction())) {
				ConnectivityManager connectMgr = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
				NetworkInfo wifiNet = connectMgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
				if (wifiNet.isConnected()) {
					init();
				}
			}
		}
	};
	
}
