/*
 * Registration form that checks the user name, phone number and password pair on the client, then
 * posts them to the server and closes on success. onClick copies the field texts into instance
 * strings that HttpConn later reads, so HttpConn depends on onClick having run first. The register
 * button is disabled while a request is out and re-enabled when the callback runs.
 */
package com.mc.monitor;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.mc.util.ApplicationList;
import com.mc.util.EncryptUtil;
import com.mc.utils.Http.HttpRequest;
import com.mc.utils.Http.HttpRequestCallback;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.json.JSONObject;

/*
 * 注册界面
 */
public class RegistActivity extends Activity implements View.OnClickListener {
	private Context context;
	private TextView activityTitle;
	private ImageButton backBtn, rightBtn;
	private EditText userNameEdit, phoneEdit, passwordEdit, confirmPasswordEdit;
	private Button registBtn;

	/**
	 * Filled in by onClick just before HttpConn is called, and read when the request is built.
	 */
	private String userNameStr = "", phoneStr = "", passwordStr = "", confirmPasswordStr = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.regist_layout);
		context = this;
		ApplicationList.getInstance().addActivity(this);

		activityTitle = (TextView) findViewById(R.id.title_bar_name);
		backBtn = (ImageButton) findViewById(R.id.title_top_left);
		rightBtn = (ImageButton) findViewById(R.id.title_top_right);
		userNameEdit = (EditText) findViewById(R.id.regist_user_name_edit);
		phoneEdit = (EditText) findViewById(R.id.regist_phone_edit);
		passwordEdit = (EditText) findViewById(R.id.regist_password_edit);
		confirmPasswordEdit = (EditText) findViewById(R.id.regist_confirm_password_edit);
		registBtn = (Button) findViewById(R.id.regist_btn);

		activityTitle.setText(getResources().getString(R.string.regist_text));
		backBtn.setOnClickListener(this);
		rightBtn.setVisibility(View.GONE);
		registBtn.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.title_top_left:
			finish();
			break;
		case R.id.regist_btn:
			// Name and phone are trimmed, but the passwords are taken as typed. Spaces therefore
			// count toward the length check and toward matching.
			userNameStr = userNameEdit.getText().toString().trim();
			phoneStr = phoneEdit.getText().toString().trim();
			passwordStr = passwordEdit.getText().toString();
			confirmPasswordStr = confirmPasswordEdit.getText().toString();
			// The checks run in a fixed order and only the first failure is shown: name, phone
			// format, empty password, empty confirmation, length, then match.
			if (userNameStr.equals("")) {
				Toast.makeText(context, getResources().getString(R.string.login_edit_account), Toast.LENGTH_SHORT).show();
			} else if (!AddMonitorActivity.isMobileNO(phoneStr)) {
				Toast.makeText(context, getResources().getString(R.string.regist_phone_error_text), Toast.LENGTH_SHORT).show();
			} else if (passwordStr.equals("")) {
				Toast.makeText(context, getResources().getString(R.string.new_password_empty_text), Toast.LENGTH_SHORT).show();
			} else if (confirmPasswordStr.equals("")) {
				Toast.makeText(context, getResources().getString(R.string.confirm_password_empty_text), Toast.LENGTH_SHORT).show();
			} else if (passwordStr.length() < 6 || confirmPasswordStr.length() < 6) {
				Toast.makeText(context, getResources().getString(R.string.password_length_too_short_text), Toast.LENGTH_SHORT).show();
			} else if (!passwordStr.equals(confirmPasswordStr)) {
				Toast.makeText(context, getResources().getString(R.string.confirm_password_error_text), Toast.LENGTH_SHORT).show();
			} else {
				// The button is disabled so repeated taps do not register twice. The callback
				// re-enables it.
				registBtn.setEnabled(false);
				HttpConn();
			}
			break;
		default:
			break;
		}
	}

	private void HttpConn() {
		HttpRequest httpRequest = new HttpRequest(context, new HttpRequestCallback<String>() {

			@Override
			public void onResult(String result) {
				// The button is re-enabled on every outcome so the user can correct the input and
				// retry.
				registBtn.setEnabled(true);
				if (result == null) {
					Toast.makeText(context, "数据获取失败！！", Toast.LENGTH_SHORT).show();
				} else {
					try {
						JSONObject json = new JSONObject(result);
						// A code of 1 means success and closes the page. Any other code shows the
						// server's msg and keeps the form.
						if (json.getInt("code") == 1) {
							Toast.makeText(context, getResources().getString(R.string.regist_success_text), Toast.LENGTH_SHORT).show();
							finish();
						} else {
							Toast.makeText(context, json.getString("msg"), Toast.LENGTH_SHORT).show();
						}
					} catch (Exception e) {
						Toast.makeText(context, "数据获取失败！！", Toast.LENGTH_SHORT).show();
						e.printStackTrace();
					}
				}
			}
		});
		// Only the user name is URL-encoded. The phone and the EncryptUtil.md5 output are sent as
		// they are.
		String userNameEnStr = "";
		try {
			userNameEnStr = URLEncoder.encode(userNameStr, "utf-8");
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
		}
		// Keys and values are matched by position, so both arrays must stay in the same order.
		httpRequest.postForJSON("http://monitor.example:5017//tools/User/UserRegist.ashx",
				new String[] { "userName", "phone", "password" },
				new String[] { userNameEnStr, phoneStr, EncryptUtil.md5(passwordStr) }, true);
	}
}
