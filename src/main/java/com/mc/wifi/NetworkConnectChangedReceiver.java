/*
 * Decides in order: a Wi-Fi state change to anything other than enabled means disconnected.
 * Otherwise, network info of Wi-Fi type gives its connected flag. Failing both,
 * WifiFragment.isWifiConnected decides. Every broadcast sends a message, even when the state has
 * not changed.
 */
package com.mc.wifi;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;

import com.mc.monitor.fragment.WifiFragment;

/**
 * WiFi 断开或关闭时通知 WifiFragment.handler 1，连接上时通知 2
 */
public class NetworkConnectChangedReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		Handler handler = WifiFragment.handler;
		if (handler == null) {
			// With no handler registered, the broadcast is dropped.
			return;
		}
		boolean connected;
		NetworkInfo info = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
		if (WifiManager.WIFI_STATE_CHANGED_ACTION.equals(intent.getAction())
				&& intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_UNKNOWN) != WifiManager.WIFI_STATE_ENABLED) {
			connected = false;
		} else if (info != null && info.getType() == ConnectivityManager.TYPE_WIFI) {
			connected = info.isConnected();
		} else {
			connected = WifiFragment.isWifiConnected(context);
		}
		handler.sendEmptyMessage(connected ? 2 : 1);
	}
}
