/*
 * Lets the user switch a device on or off with a single button. onCreate reads the device's
 * current state, its ids, cmd, the two values to post for on and off, and modeType from the
 * intent; init then picks the button images. If StaticMember.isSending is set, the button starts
 * disabled and shows the sending images; otherwise the images follow whether state equals the stop
 * ordinal. A tap posts startOn when the device is stopped and startOff otherwise. A successful
 * reply sets isSending, calls SystemAlarmRefresh and closes the screen.
 */
package com.mc.monitor;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.mc.util.EnumUtil;
import com.mc.util.StaticMember;
import com.mc.util.SystemAlarmRefresh;
import com.mc.utils.Http.HttpRequest;
import com.mc.utils.Http.HttpRequestCallback;

import org.json.JSONObject;

public class DeviceStartActivity extends Activity implements View.OnClickListener {
	private TextView activityTitle;
	private ImageButton backBtn, rightBtn;
	private ImageButton startBtn;
	private ImageView startTextImage;
	private Context context;
	/**
	 * startOn and startOff are the values posted as "value" to turn the device on or off; state is
	 * compared against EnumUtil.systemState.stop's ordinal.
	 */
	private int state, deviceId, startOn, startOff, modeType,
	// 设备ID、On、Off、ON/Off状态、Datastore的ControllerID、DeviceHardWare的ID
			controllerId, digitId;
	private String cmd = "", sid = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.device_start_layout);
		context = this;
		state = this.getIntent().getIntExtra("state", 0);
		deviceId = this.getIntent().getIntExtra("deviceId", 0);
		sid = this.getIntent().getStringExtra("sid");
		cmd = this.getIntent().getStringExtra("cmd");
		controllerId = this.getIntent().getIntExtra("controllerId", 0);
		digitId = this.getIntent().getIntExtra("digitId", 0);
		startOn = this.getIntent().getIntExtra("on", 0);
		startOff = this.getIntent().getIntExtra("off", 0);
		modeType = this.getIntent().getIntExtra("modeType", 0);
		findView();
		init();
	}

	private void findView() {
		activityTitle = (TextView) this.findViewById(R.id.title_bar_name);
		backBtn = (ImageButton) this.findViewById(R.id.title_top_left);
		rightBtn = (ImageButton) this.findViewById(R.id.title_top_right);
		startBtn = (ImageButton) this.findViewById(R.id.device_start_btn);
		startTextImage = (ImageView) this.findViewById(R.id.device_start_text_image);
	}

	private void init() {
		activityTitle.setText(this.getResources().getString(R.string.start_off_device));
		backBtn.setOnClickListener(this);
		rightBtn.setVisibility(View.GONE);
		startBtn.setOnClickListener(this);
		// Checked before state, so while this flag is set the screen shows the sending images and
		// disables the button, whatever the device state; it is set to true after a successful
		// send below.
		if (StaticMember.isSending) {
			startBtn.setEnabled(false);
			startBtn.setImageResource(R.drawable.device_start_sending_image);
			startTextImage.setImageResource(R.drawable.device_start_sending_text_image);
		} else if (state == EnumUtil.systemState.stop.ordinal()) {
			startBtn.setImageResource(R.drawable.device_start_off_image);
			startTextImage.setImageResource(R.drawable.device_start_off_text_image);
		} else if (state != -1) {
			startBtn.setImageResource(R.drawable.device_start_on_image);
			startTextImage.setImageResource(R.drawable.device_start_on_text_image);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.title_top_left:
			this.finish();
			break;
		case R.id.device_start_btn:
			// Stopped devices get startOn and every other state, including -1, gets startOff; for
			// example, if state equals the stop ordinal and on is 1, "1" is posted as value.
			if (state == EnumUtil.systemState.stop.ordinal()) {
				setOnOffHttpConn(deviceId, sid, cmd, controllerId + "", digitId+ "", startOn + "", modeType);
			} else {
				setOnOffHttpConn(deviceId, sid, cmd, controllerId + "", digitId+ "", startOff + "", modeType);
			}
			// Blocks repeated taps while the request is pending; the callback re-enables the
			// button for every outcome.
			startBtn.setEnabled(false);
			break;
		}
	}

	@SuppressWarnings("unused")
	public void setOnOffHttpConn(int deviceId, String sid, String cmd,
			String controllerId, String setupId, String value, int modeType) {
		HttpRequest httpRequest = new HttpRequest(context,
				new HttpRequestCallback<String>() {
					@Override
					public void onResult(String result) {
						// Re-enabled before the result is checked, so after a failure or a null
						// reply the user can tap again.
						startBtn.setEnabled(true);
						if (result != null) {
							// 请求数据成功
							int resultCode = 0;
							try {
								JSONObject resultObj = new JSONObject(result);
								resultCode = resultObj.getInt("code");
								if (resultCode == 1) {
									Toast.makeText(context,getResources().getString(R.string.setup_success_text),Toast.LENGTH_SHORT).show();
									// Flags a command as sent, so the next time this screen opens,
									// init shows the sending state with the button disabled.
									StaticMember.isSending=true;
									SystemAlarmRefresh.setSystemAlarmRefresh("value",false);
									finish();
								} else {
									Toast.makeText(context,getResources().getString(R.string.setup_fail_text),Toast.LENGTH_SHORT).show();
								}
							} catch (Exception e) {
								Toast.makeText(context,"\u6570\u636e\u83b7\u53d6\u5931\u8d25\uff01\uff01",Toast.LENGTH_SHORT).show();
								e.printStackTrace();
							}

						} else {
							// 请求数据失败
							Toast.makeText(context,"\u6570\u636e\u83b7\u53d6\u5931\u8d25\uff01\uff01",Toast.LENGTH_SHORT).show();
						}
					}
				});
		// Keys and values are matched by position, so the "id" key receives setupId, which onClick
		// fills from digitId.
		httpRequest.postForJSON("http://monitor.example:5017//tools/Device/UpdateDeviceSwitch.ashx", new String[] {
						"deviceId", "userId", "sid", "cmd",
						// 设备ID、系统标识、Cmd、DatastoreID、Datahardware的ID
						"controllerId", "id", "value", "modeType" },
				new String[] { deviceId + "", StaticMember.userId + "", sid, cmd,
						controllerId, setupId, value, modeType + ""
				}, true);
	}
}
