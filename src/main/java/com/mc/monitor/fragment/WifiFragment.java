/*
 * Runs a Wi-Fi control screen: a switch turns the radio on or off, a list shows scan results, and
 * a connect button opens the next activity once Wi-Fi is connected. Turning the switch on
 * registers mReceiver and starts a scan. Each batch of results refills the list the adapter shows
 * and starts another scan, so scanning repeats for as long as the receiver stays registered. The
 * lifecycle methods register that receiver and a network-state receiver only while the fragment is
 * resumed, keyed on switchState and StaticMember.NORMAL_FLAG. A static handler lets message codes
 * restyle the connect button.
 */
package com.mc.monitor.fragment;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.mc.monitor.ConnectActivity;
import com.mc.monitor.R;
import com.mc.monitor.adapter.WifiListAdapter;
import com.mc.util.StaticMember;
import com.mc.util.SwitchButton;
import com.mc.util.WifiManage;
import com.mc.wifi.NetworkConnectChangedReceiver;

import java.util.ArrayList;
import java.util.List;

public class WifiFragment extends Fragment implements AdapterView.OnItemClickListener,
		View.OnClickListener {
	/**
	 * Cached root view, kept across onCreateView calls so initView and its listener setup run only
	 * once per fragment instance.
	 */
	View view = null;
	private TextView activityTitle;
	private ImageButton backBtn;
	private ImageButton rightBtn;
	private SwitchButton networkSwitch;
	/**
	 * True only while the switch is on. onResume, onPause and onDestroy use it to decide whether
	 * mReceiver is registered, so it must change together with each register or unregister call.
	 */
	private boolean switchState;
	private LinearLayout loadingLinear;
	private RelativeLayout networkListRelative;
	private ListView listView;
	private LinearLayout switchBg;
	private Button connectBtn;

	/**
	 * The adapter holds this same instance, so it must be changed in place and then notified;
	 * assigning a new list would leave the adapter showing stale entries.
	 */
	private List<ScanResult> list = new ArrayList<ScanResult>();
	private List<WifiConfiguration> configList = new ArrayList<WifiConfiguration>();
	private WifiListAdapter adapter;

	/**
	 * Static, so it is reachable without a fragment reference. It is replaced each time initView
	 * runs, and it points at this instance's button.
	 */
	public static Handler handler;

	private Context context;
	private WifiInfo currentWifiInfo;

	private Dialog passDialog;
	private EditText passEdit;
	private Button confirmBtn;
	private Button cancelBtn;
	AlertDialog dialog = null;

	private WifiManager mWifiManager;
	private WifiManage wifiManage;
	/**
	 * False only when MainActivity was the top activity at creation; it decides whether the back
	 * button shows.
	 */
	private boolean isOffline = true;

	private BroadcastReceiver mReceiver = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			// Starting a new scan after each result batch keeps results arriving until the
			// receiver is unregistered. The list is cleared and refilled rather than replaced, for
			// the adapter's sake.
			if (intent.getAction().equals(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION)) {
				list.clear();
				List<ScanResult> tempList = mWifiManager.getScanResults();
				list.addAll(tempList);
				adapter.notifyDataSetChanged();
				loadingLinear.setVisibility(View.INVISIBLE);
				networkListRelative.setVisibility(View.VISIBLE);
				mWifiManager.startScan();
			}
		}
	};
	private BroadcastReceiver networkStateReceiver;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = this.getActivity();
		mWifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		wifiManage = new WifiManage(context);
		
		// 判断是否在线
		if(getRunningActivityName().equals("com.mc.monitor.MainActivity")) {
			isOffline = false;
		} else {
			isOffline = true;
		}
	}

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// On later calls the fragment reuses the view built the first time, so state such as the
		// list and the switch survives back-stack navigation.
		if (view == null) {
			view = inflater.inflate(R.layout.wifi_control, null);

			initView(view);
		} else {
			// A view that still has its old parent cannot be added to a new container (addView
			// throws IllegalStateException), so it is detached first.
			ViewGroup parent = (ViewGroup) view.getParent();
			if (parent != null) {
				parent.removeView(view);
			}
		}

		return view;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
	}

	private void initView(View view) {
		activityTitle = (TextView) view.findViewById(R.id.title_bar_name);
		backBtn = (ImageButton) view.findViewById(R.id.title_top_left);
		rightBtn = (ImageButton) view.findViewById(R.id.title_top_right);
		networkSwitch = (SwitchButton) view.findViewById(R.id.select_network_switch);
		loadingLinear = (LinearLayout) view.findViewById(R.id.wifi_loading_layout);
		networkListRelative = (RelativeLayout) view.findViewById(R.id.wifi_list_layout);
		listView = (ListView) view.findViewById(R.id.wifi_list_view);
		switchBg = (LinearLayout) view.findViewById(R.id.switch_parent);
		connectBtn = (Button) view.findViewById(R.id.connect_btn);

		activityTitle.setText("组播控制");
		
		if(!isOffline) {
			backBtn.setVisibility(View.GONE);
		} else {
			backBtn.setVisibility(View.VISIBLE);
		}

		rightBtn.setVisibility(View.GONE);
		
		connectBtn.setOnClickListener(this);
		backBtn.setOnClickListener(this);

		// The adapter is built over the shared list, which is why onItemClick can use the clicked
		// position as an index into it.
		adapter = new WifiListAdapter(context, list);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(this);

		networkSwitch.setOnSwitchListner(new SwitchButton.SwitchChangedListner() {

			@Override
			public void switchChanged(Integer viewId, boolean isCheckOn) {
				// setWifiEnabled only requests the change, so the connection check below sees the
				// state at that moment. Later changes arrive as handler messages.
				if (isCheckOn) {
					switchState = true;
					WifiManager wifiManager = (WifiManager) context
							.getSystemService(Context.WIFI_SERVICE);
					wifiManager.setWifiEnabled(true);
					switchBg.setBackgroundResource(R.drawable.switch_on_bg);
					loadingLinear.setVisibility(View.VISIBLE);
					networkListRelative.setVisibility(View.INVISIBLE);
					connectBtn.setVisibility(View.VISIBLE);

					if (isWifiConnected(context)) {
						Drawable leftDrawable = context.getResources()
								.getDrawable(R.drawable.connect_available_icon);
						leftDrawable.setBounds(
								0,
								0,
								leftDrawable.getMinimumWidth(),
								leftDrawable.getMinimumHeight());
						Drawable rightDrawable = context.getResources()
								.getDrawable(R.drawable.connect_available_arrow);
						// The right icon is given the left icon's minimum size, so both compound
						// drawables are drawn at the same size.
						rightDrawable.setBounds(
								0,
								0,
								leftDrawable.getMinimumWidth(),
								leftDrawable.getMinimumHeight());
						connectBtn.setCompoundDrawables(leftDrawable, null,
								rightDrawable, null);
						connectBtn
								.setBackgroundResource(R.drawable.connect_available_bg);
						connectBtn.setText(context.getResources().getString(
								R.string.connect_wifi_device_text));
						connectBtn.setEnabled(true);
					} else {
						Drawable leftDrawable = context.getResources()
								.getDrawable(R.drawable.connect_unavailable_icon);
						leftDrawable.setBounds(
								0,
								0,
								leftDrawable.getMinimumWidth(),
								leftDrawable.getMinimumHeight());
						Drawable rightDrawable = null;
						connectBtn.setCompoundDrawables(leftDrawable, null,
								rightDrawable, null);
						connectBtn
								.setBackgroundResource(R.drawable.connect_unavailable_bg);
						connectBtn.setText(context.getResources().getString(
								R.string.wifi_device_unavailable_text));
						connectBtn.setEnabled(false);
					}

					// This registration is undone when the switch turns off, and also in onPause,
					// while switchState is true.
					IntentFilter filter=new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
					context.registerReceiver(mReceiver, filter);
					mWifiManager.startScan();

				} else {
					switchState = false;
					StaticMember.isStop = true;
					
					switchBg.setBackgroundResource(R.drawable.switch_off_bg);
					loadingLinear.setVisibility(View.INVISIBLE);
					networkListRelative.setVisibility(View.VISIBLE);
					connectBtn.setVisibility(View.GONE);
					wifiManage.closeWifi();
					list.clear();
					adapter.notifyDataSetChanged();
					// switchState is already false here, so onPause will not try to unregister the
					// receiver a second time.
					context.unregisterReceiver(mReceiver);
				}
			}
		});

		// Message 1 shows the disabled "unavailable" style and message 2 the enabled "connect"
		// style. Any other value is ignored.
		handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				if (msg.what == 1) {
					setConnectBtnStyle(false);
				} else if (msg.what == 2) {
					setConnectBtnStyle(true);
				}
			}
		};

		IntentFilter filter=new IntentFilter();
        filter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        filter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        networkStateReceiver = new NetworkConnectChangedReceiver();
        
        // The receiver is registered only when NORMAL_FLAG is 1, and any registration exception is
        // swallowed. onResume replaces this instance anyway.
        if(StaticMember.NORMAL_FLAG == 1) {
			try {
				context.registerReceiver(networkStateReceiver, filter);
			} catch (Exception e) {
			}
        }
		
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// The button only becomes visible and enabled after the switch is on and Wi-Fi is
		// connected.
		case R.id.connect_btn:
			Intent intent = new Intent();
			intent.setClass(context, ConnectActivity.class);
			startActivity(intent);
			break;
		case R.id.title_top_left:
			// The context is the host activity, captured in onCreate, so this closes the whole
			// screen and not just the fragment.
			Activity ac = (Activity) context;
			ac.finish();
			break;
		default:
			break;
		}
	}

	@Override
	public void onItemClick(AdapterView<?> arg0, View arg1, int i, long arg3) {
		// Wi-Fi is switched on if it is not connected. The tapped scan result is still handed on
		// even though enabling the radio is asynchronous.
		if (!isWifiConnected(context)) {
			WifiManager wifiManager = (WifiManager) context
					.getSystemService(Context.WIFI_SERVICE);
			wifiManager.setWifiEnabled(true);
		}
		ScanResult result = list.get(i);
		launchWifiConnecter(getActivity(), result);

	}

	/**
	 * Duplicates the styling done in the switch listener. Both places must be changed together to
	 * keep the two states looking the same.
	 */
	private void setConnectBtnStyle(boolean isConnected) {
		if (isConnected) {
			Drawable leftDrawable = context.getResources().getDrawable(
					R.drawable.connect_available_icon);
			leftDrawable.setBounds(0, 0, leftDrawable.getMinimumWidth(),
					leftDrawable.getMinimumHeight());
			Drawable rightDrawable = context.getResources().getDrawable(
					R.drawable.connect_available_arrow);
			rightDrawable.setBounds(0, 0, leftDrawable.getMinimumWidth(),
					leftDrawable.getMinimumHeight());
			connectBtn.setCompoundDrawables(leftDrawable, null, rightDrawable,
					null);
			connectBtn.setBackgroundResource(R.drawable.connect_available_bg);
			connectBtn.setText(context.getResources().getString(
					R.string.connect_wifi_device_text));
			connectBtn.setEnabled(true);
		} else {
			Drawable leftDrawable = context.getResources().getDrawable(
					R.drawable.connect_unavailable_icon);
			leftDrawable.setBounds(0, 0, leftDrawable.getMinimumWidth(),
					leftDrawable.getMinimumHeight());
			Drawable rightDrawable = null;
			connectBtn.setCompoundDrawables(leftDrawable, null, rightDrawable,
					null);
			connectBtn.setBackgroundResource(R.drawable.connect_unavailable_bg);
			connectBtn.setText(context.getResources().getString(
					R.string.wifi_device_unavailable_text));
			connectBtn.setEnabled(false);
		}
	}

	/**
	 * The index is resolved against the list only when confirm is pressed. The SSID, the typed
	 * password and the cipher type then go to wifiConnect.
	 */
	private void showWifiPasswordDialog(final int index,
			WifiManage.WifiCipherType wifiCipherType) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);

		View view = LayoutInflater.from(getActivity()).inflate(
				R.layout.wifi_password_dialog, null);
		final WifiManage.WifiCipherType type = wifiCipherType;
		passEdit = (EditText) view.findViewById(R.id.wifi_password_edit);
		confirmBtn = (Button) view.findViewById(R.id.confirm_btn);
		cancelBtn = (Button) view.findViewById(R.id.cancel_btn);

		confirmBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				wifiManage.wifiConnect(list.get(index).SSID, passEdit.getText().toString(), type);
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
		// The dialog is stored in a field so that both button listeners can dismiss it.
		dialog = builder.create();
		dialog.show();
	}

	private static void launchWifiConnecter(Context context,
			ScanResult hotspot) {

		// This is an implicit intent with a custom action. The ScanResult travels as a Parcelable
		// extra, and any installed app that handles the action receives it.
		Intent intent = new Intent(
				"com.farproc.wifi.connecter.action.CONNECT_OR_EDIT");

		intent.putExtra("com.farproc.wifi.connecter.extra.HOTSPOT", hotspot);

		try {
			context.startActivity(intent);
		} catch (ActivityNotFoundException e) {
			Toast.makeText(context, "Wifi Connecter is not installed.",
					Toast.LENGTH_LONG).show();

			downloadWifiConnecter(context);
		}
	}

	private static void downloadWifiConnecter(Context context) {
		// Three steps are tried in turn: a market details URI, then a web download page, then an
		// error toast. Each toast appears only after its startActivity call returns.
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setData(Uri.parse("market://details?id="
				+ "com.farproc.wifi.connecter"));

		try {
			context.startActivity(intent);
			Toast.makeText(context, "Please install this app.",
					Toast.LENGTH_LONG).show();
		} catch (ActivityNotFoundException e) {
			try {
				intent.setData(Uri
						.parse("http://code.google.com/p/android-wifi-connecter/downloads/list"));

				context.startActivity(intent);
				Toast.makeText(context,
						"Please download the apk and install it manully.",
						Toast.LENGTH_LONG).show();
			} catch (ActivityNotFoundException e1) {
				Toast.makeText(context,
						"Fatel error! No web browser app in your device!!!",
						Toast.LENGTH_LONG).show();
			}
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// The adapter is set again because the list view may be reattached from a cached view
		// after the fragment comes back.
		listView.setAdapter(adapter);
		adapter.notifyDataSetChanged();

		// This mirrors onPause. The scan receiver is re-registered and scanning restarts only if
		// the switch was on.
		if (switchState) {
			IntentFilter filter = new IntentFilter(  
					WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
			context.registerReceiver(mReceiver, filter);
			mWifiManager.startScan();
		}
		
		IntentFilter filter=new IntentFilter();
        filter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        filter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        // A new receiver instance is created on each resume, so onPause always unregisters the one
        // registered here. It is registered only when NORMAL_FLAG is 1. The one initView registered
        // is let go first; on later resumes onPause has already done so and the call throws.
        try {
            context.unregisterReceiver(networkStateReceiver);
        } catch (Exception e1) {
        }
        networkStateReceiver = new NetworkConnectChangedReceiver();
        if(StaticMember.NORMAL_FLAG == 1) {
			context.registerReceiver(networkStateReceiver,filter);
        }
	}

	@Override
	public void onPause() {
		super.onPause();
		// The guard matches how the receiver was registered. Unregistering a receiver that is not
		// registered throws IllegalArgumentException.
		if (switchState) {
			context.unregisterReceiver(mReceiver);
		}
		try {
			context.unregisterReceiver(networkStateReceiver);
		} catch (Exception e1) {
			e1.printStackTrace();
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// onPause runs before onDestroy, so both receivers are normally already unregistered by
		// now. The calls then throw and are caught here.
		if (switchState) {
			try {
				context.unregisterReceiver(mReceiver);
			} catch (Exception e) {
			}
		}
		try {
			context.unregisterReceiver(networkStateReceiver);
		} catch (Exception e1) {
			e1.printStackTrace();
		}

	}

	public static boolean isWifiConnected(Context context) {
		 
		ConnectivityManager connectivityManager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo wifiNetworkInfo = connectivityManager
				.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		// This uses the Wi-Fi-typed NetworkInfo, so it reports a Wi-Fi connection only and not
		// mobile data.
		return wifiNetworkInfo.isConnected();
  
	}
	
	private String getRunningActivityName(){  
		ActivityManager activityManager=(ActivityManager) context.getSystemService(Activity.ACTIVITY_SERVICE); 
		// getRunningTasks(1) returns at most the most recent task. get(0) takes its top activity,
		// and the code assumes at least one task is returned.
		ActivityManager.RunningTaskInfo runningActivity=activityManager.getRunningTasks(1).get(0); 
		String activityName = runningActivity.topActivity.getClassName();
		Log.d("activityName", activityName);
		return activityName;
	}  

}
