/*
 * Sends the phone's current WiFi name and a typed password to devices, building on
 * SmartConfig2Activity. The base class supplies the shared fields, doConnect and the callbacks
 * overridden here. renderView binds the views into the inherited fields and sets the tip texts.
 * The connect button strips quotes from the SSID, sets CONFIGURING and disables itself before
 * calling doConnect. onConfigResult clears the flag, re-enables the button and shows either the
 * MAC on success or the timeout tip.
 */
package com.mc.monitor;

import android.content.Intent;
import android.os.Bundle;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.velmevan.easy.joine.lib.ConfigUdpBroadcast.ConfigRetObj;
import com.velmevan.easy.joine.lib.Setting2Activity;
import com.velmevan.easy.joine.lib.SmartConfig2Activity;

/**
 * 一键配置：把手机当前 WiFi 的名称和输入的密码发给设备，显示配置成功的设备 MAC
 */
public class SmartConfigActivityDemoBak extends SmartConfig2Activity {
	private TextView resultText;

	@Override
	protected void renderView(Bundle savedInstanceState) {
		setContentView(R.layout.smart_config);
		// The inherited tip strings are replaced with this app's resources before any of them can
		// be shown.
		TIP_WIFI_NOT_CONNECTED = getString(R.string.tip_wifi_not_connected);
		TIP_CONFIGURING_DEVICE = getString(R.string.tip_configuring_device);
		TIP_DEVICE_CONFIG_SUCCESS = getString(R.string.tip_device_config_success);

		((TextView) findViewById(R.id.title_bar_name)).setText(R.string.smart_config_title_text);
		findViewById(R.id.title_top_left).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
		ImageButton rightBtn = (ImageButton) findViewById(R.id.title_top_right);
		rightBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The right title button opens the library's Setting2Activity.
				startActivity(new Intent(SmartConfigActivityDemoBak.this, Setting2Activity.class));
			}
		});

		ssidEt = (TextView) findViewById(R.id.smart_config_ssid_text);
		pwdEt = (EditText) findViewById(R.id.smart_config_pwd_edit);
		showPwd = (CheckBox) findViewById(R.id.smart_config_show_pwd);
		connectBtn = (Button) findViewById(R.id.smart_config_connect_btn);
		resultText = (TextView) findViewById(R.id.smart_config_result_text);

		showPwd.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// When checked the password is shown as plain text; when unchecked it is masked.
				pwdEt.setTransformationMethod(isChecked ? HideReturnsTransformationMethod.getInstance()
						: PasswordTransformationMethod.getInstance());
			}
		});
		connectBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				String ssid = ssidEt.getText().toString();
				// An empty SSID text is treated as no WiFi connection, and nothing is sent.
				if (ssid.length() == 0) {
					onShowWifiNotConnectedMsg();
					return;
				}
				// Android 4.2 起 getSSID() 两边带引号
				if (ssid.length() > 1 && ssid.startsWith("\"") && ssid.endsWith("\"")) {
					// For example, "\"Home\"" becomes Home. The length check above keeps a lone
					// quote character, which both starts and ends with a quote, from reaching
					// substring(1, 0).
					ssid = ssid.substring(1, ssid.length() - 1);
				}
				CONFIGURING = true;
				connectBtn.setEnabled(false);
				resultText.setText(TIP_CONFIGURING_DEVICE);
				doConnect(ssid, pwdEt.getText().toString());
			}
		});
	}

	@Override
	protected void onConfigResult(ConfigRetObj configRetObj) {
		CONFIGURING = false;
		connectBtn.setEnabled(true);
		// errcode 0 means success. Any other value is shown as a timeout.
		if (configRetObj.errcode == 0) {
			resultText.setText(TIP_DEVICE_CONFIG_SUCCESS + configRetObj.mac);
		} else {
			resultText.setText(R.string.tip_config_timeout);
		}
	}

	@Override
	protected void onShowWifiNotConnectedMsg() {
		resultText.setText(TIP_WIFI_NOT_CONNECTED);
	}
}
