/*
 * Logs the user in and remembers their credentials. Clicking login checks that both fields are
 * non-empty, hashes the password with MD5, locks the form and posts the URL-encoded user name and
 * the hash. The callback unlocks the form. On code 1 it stores the user id in StaticMember,
 * updates the "user_info" and "temp_info" preferences, and opens HomeActivity. At startup,
 * "user_info" prefills the fields and the protocol directory is created if absent. The other links
 * open the registration, password recovery and wifi control screens, and onResume and onPause
 * report to JPush.
 */
package com.mc.monitor;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import cn.jpush.android.api.JPushInterface;

import com.mc.util.ApplicationList;
import com.mc.util.EncryptUtil;
import com.mc.util.StaticMember;
import com.mc.utils.Http.HttpRequest;
import com.mc.utils.Http.HttpRequestCallback;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.json.JSONArray;
import org.json.JSONObject;

/*
 * 登录界面
 */
public class LoginActivity extends Activity implements View.OnClickListener {
	private Context context;
	private EditText userNameEdit;
	private EditText passwordEdit;
	private TextView forgetPasswordText;
	private Button loginBtn;
	private TextView turnToRegist;
	private CheckBox rememberCheck;
	private SharedPreferences sp;
	private SharedPreferences tempSp;
	private ProgressDialog mpDialog;

	private String userNameStr = "";
	private String passwordStr = "";
	private String passwordEnStr = "";
	/**
	 * This starts true, so init always prefills the fields; after that, the checkbox listener
	 * keeps it equal to the checkbox state.
	 */
	private boolean isRemember = true;

	private ImageButton wifiControlBtn;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.login_layout);
		context = this;

		ApplicationList.getInstance().addActivity(LoginActivity.this);

		findView();
		init();
	}

	private void findView() {
		userNameEdit = (EditText) findViewById(R.id.login_user_name_edit);
		passwordEdit = (EditText) findViewById(R.id.login_password_edit);
		loginBtn = (Button) findViewById(R.id.login_btn);
		turnToRegist = (TextView) findViewById(R.id.turn_to_regist);
		forgetPasswordText = (TextView) findViewById(R.id.forget_password_text);
		rememberCheck = (CheckBox) findViewById(R.id.remember_password_check);

		wifiControlBtn = (ImageButton) findViewById(R.id.wifi_control_btn);
	}

	private void init() {
		loginBtn.setOnClickListener(this);
		turnToRegist.setOnClickListener(this);
		forgetPasswordText.setOnClickListener(this);
		wifiControlBtn.setOnClickListener(this);

		rememberCheck
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(CompoundButton arg0,
							boolean isCheck) {
						if (isCheck) {
							isRemember = true;
						} else {
							isRemember = false;
						}
					}
				});

		// "user_info" holds credentials only while remember is chosen, while "temp_info" receives
		// the credentials of every successful login.
		tempSp = context.getSharedPreferences("temp_info", Context.MODE_PRIVATE);
		sp = context.getSharedPreferences("user_info", Context.MODE_PRIVATE);

		if (isRemember) {
			// Missing keys yield "", so the fields are empty on first run. setChecked(true) fires
			// the listener, which leaves isRemember true.
			userNameStr = sp.getString("user_name", "");
			passwordStr = sp.getString("password", "");
			userNameEdit.setText(userNameStr);
			passwordEdit.setText(passwordStr);
			rememberCheck.setChecked(true);
		}

		// 当前用于存储协议书的文件路径
		File file = new File(StaticMember.PROTOCOLPATH);

		if (!file.exists()) {
			file.mkdir();
		}
	}

	@Override
	public void onClick(View v) {
		Intent intent = new Intent();
		switch (v.getId()) {
		case R.id.login_btn:
			// 返回的用户名和密码是从编辑框里获取的

			userNameStr = userNameEdit.getText().toString();
			// The checks run in order, so an empty user name is reported even when the password is
			// also empty. A field holding only spaces passes.
			passwordStr = passwordEdit.getText().toString();
			if (userNameStr.equals("")) {
				Toast.makeText(context,
						getResources().getString(R.string.username_empty_text),
						Toast.LENGTH_SHORT).show();
			} else if (passwordStr.equals("")) {
				Toast.makeText(context,
						getResources().getString(R.string.password_empty_text),
						Toast.LENGTH_SHORT).show();
			} else {

				mpDialog = new ProgressDialog(context);
				mpDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				mpDialog.setMessage("正在登录...");
				mpDialog.setIndeterminate(false);
				mpDialog.setCancelable(true);
				// The dialog can be cancelled, but that only closes it; the request keeps going,
				// and its callback still unlocks the form.
				mpDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

					@Override
					public void onCancel(DialogInterface dialogInterface) {
					}
				});
				mpDialog.show();

				// Only the MD5 hash goes to the server, while passwordStr keeps the typed text for
				// saving after success.
				passwordEnStr = EncryptUtil.md5(passwordStr);
				// The inputs stay disabled until the callback runs, which blocks a second request
				// while one is pending.
				loginBtn.setEnabled(false);
				userNameEdit.setEnabled(false);
				passwordEdit.setEnabled(false);
				rememberCheck.setEnabled(false);
				HttpConn();
			}
			break;
		case R.id.turn_to_regist:
			intent.setClass(context, RegistActivity.class);
			startActivity(intent);
			break;
		case R.id.forget_password_text:
			intent.setClass(context, ForgetPasswordActivity.class);
			startActivity(intent);
			break;
		case R.id.wifi_control_btn:
			intent.setClass(context, WifiControlActivity.class);
			startActivity(intent);
			break;
		default:
			break;
		}
	}

	/**
	 * commit() writes synchronously. The remember flag is stored so a later login can tell whether
	 * saved credentials exist.
	 */
	private void saveUserInfo(String userName, String password,
			boolean isRemember) {
		SharedPreferences.Editor editor = sp.edit();
		editor.putBoolean("remember", isRemember);
		editor.putString("user_name", userName);
		editor.putString("password", password);
		editor.commit();
	}

	private void HttpConn() {
		HttpRequest httpRequest = new HttpRequest(context,
				new HttpRequestCallback<String>() {

					@Override
					public void onResult(String result) {
						// The dialog is dismissed and the form unlocked before the result is
						// inspected, so a null reply, an error code or a parse exception all leave
						// the form usable.
						if (mpDialog != null && mpDialog.isShowing()) {
							mpDialog.dismiss();
						}
						loginBtn.setEnabled(true);
						userNameEdit.setEnabled(true);
						passwordEdit.setEnabled(true);
						rememberCheck.setEnabled(true);

						if (result == null) {
							Toast.makeText(context, "数据获取失败！！",
									Toast.LENGTH_SHORT).show();
						} else {

							try {
								JSONObject json = new JSONObject(result);

								int loginResult = json.getInt("code");

								if (loginResult == 1) {
									JSONArray jarray = json
											.getJSONArray("userLogins");
									// Only the first userLogins entry is read; its userId is
									// stored as an int and as the string pushTag. An empty array
									// throws, and the catch shows the failure toast.
									StaticMember.userId = jarray
											.getJSONObject(0).getInt("userId");
									StaticMember.userName = userNameStr;
									StaticMember.pushTag = jarray
											.getJSONObject(0).getInt("userId")
											+ "";

									// 记住密码
									if (isRemember) {
										saveUserInfo(userNameStr, passwordStr,
												isRemember);
									} else {
										// If the box is unchecked, the whole "user_info" file is
										// cleared, but only when a previous login saved
										// remember=true. For example, a checked login saves
										// remember=true, and the next unchecked login erases it.
										boolean getRemember = sp.getBoolean(
												"remember", false);

										// 以前有存，但现在没存
										if (getRemember == true) {
											SharedPreferences.Editor editor = sp
													.edit();
											editor.clear();
											editor.commit();
										}
									}

									// 登录成功后保存用户名和密码
									SharedPreferences.Editor tempEditor = tempSp
											.edit();
									// "temp_info" is overwritten on every successful login,
									// whatever the checkbox says.
									tempEditor
											.putString("user_name", userNameStr);
									tempEditor.putString("password",
											passwordStr);

									tempEditor.commit();

									StaticMember.NORMAL_FLAG = 1;

									Toast.makeText(
											context,
											getResources()
													.getString(
															R.string.login_success_text),
											Toast.LENGTH_SHORT).show();
									Intent intent = new Intent();
									intent.setClass(context, HomeActivity.class);
									startActivity(intent);
									// Finishing here removes the login screen, so Back from
									// HomeActivity does not return to it.
									finish();
								} else {
									// Any other code shows the server's "msg"; if that key is
									// missing, the catch shows the generic failure toast instead.
									Toast.makeText(context,
											json.getString("msg"),
											Toast.LENGTH_SHORT).show();
								}

							} catch (Exception e) {
								Toast.makeText(context, "数据获取失败！！",
										Toast.LENGTH_SHORT).show();
								e.printStackTrace();
							}
						}
					}
				});

		String userNameEnStr = "";

		try {
			// Only the user name is URL-encoded. If encoding throws, an empty name is sent, while
			// the hash is passed as produced.
			userNameEnStr = URLEncoder.encode(userNameStr, "utf-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

		httpRequest.postForJSON("http://www.monitor-service.example:5017//tools/User/UserLogin.ashx",
				new String[] { "userName", "pass" }, new String[] {
						userNameEnStr, passwordEnStr }, false);
	}

	@Override
	protected void onResume() {
		// Both lifecycle hooks report to JPush before calling super.
		JPushInterface.onResume(getApplicationContext());
		super.onResume();
	}

	@Override
	protected void onPause() {
		JPushInterface.onPause(getApplicationContext());
		super.onPause();
	}
}
