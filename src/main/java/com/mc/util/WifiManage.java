/*
 * Wraps the system WifiManager, taken from the application context, to switch WiFi off, read
 * connection and DHCP data, and add and join a network built from SSID, password and cipher type.
 */
package com.mc.util;

import android.content.Context;
import android.net.DhcpInfo;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

/**
 * WiFi 操作：开关、连接指定网络、当前连接信息与广播地址
 */
public class WifiManage {

	public enum WifiCipherType {
		WIFICIPHER_WEP, WIFICIPHER_WPA, WIFICIPHER_NOPASS, WIFICIPHER_INVALID
	}

	private WifiManager wifiManager;

	public WifiManage(Context context) {
		wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
	}

	public WifiManager getWifiManager() {
		return wifiManager;
	}

	public WifiInfo getWifiInfo() {
		return wifiManager.getConnectionInfo();
	}

	public void closeWifi() {
		if (wifiManager.isWifiEnabled()) {
			wifiManager.setWifiEnabled(false);
		}
	}

	/** 当前 WiFi 子网的广播地址，如 192.168.1.255 */
	public String getBroadcastIp() {
		DhcpInfo dhcp = wifiManager.getDhcpInfo();
		int broadcast = dhcp == null ? 0 : (dhcp.ipAddress & dhcp.netmask) | ~dhcp.netmask;
		// Octets are read from the low byte upward, so the low byte is printed as the first octet.
		return (broadcast & 0xff) + "." + ((broadcast >> 8) & 0xff) + "."
				+ ((broadcast >> 16) & 0xff) + "." + ((broadcast >> 24) & 0xff);
	}

	public void wifiConnect(String ssid, String password, WifiCipherType type) {
		if (!wifiManager.isWifiEnabled()) {
			wifiManager.setWifiEnabled(true);
		}
		WifiConfiguration config = new WifiConfiguration();
		// SSID and keys are wrapped in double quotes, the form WifiConfiguration uses for
		// plain-text values.
		config.SSID = "\"" + ssid + "\"";
		if (type == WifiCipherType.WIFICIPHER_WEP) {
			config.wepKeys[0] = "\"" + password + "\"";
			config.wepTxKeyIndex = 0;
			config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
			config.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.SHARED);
		} else if (type == WifiCipherType.WIFICIPHER_WPA) {
			config.preSharedKey = "\"" + password + "\"";
			config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
		} else {
			config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
		}
		int netId = wifiManager.addNetwork(config);
		// addNetwork returns -1 on failure, and then nothing is enabled; otherwise the new network
		// is enabled and the others disabled.
		if (netId != -1) {
			wifiManager.enableNetwork(netId, true);
		}
	}
}
