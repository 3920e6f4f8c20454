/*
 * Runs a password-reset screen where the user enters an account name, requests a verification
 * code, and then sets a new password. onClick handles both buttons. The code request posts the
 * URL-encoded name and, when the response code is 1, stores the returned vCode in getVerifyCode.
 * Submit checks the fields in order, compares the typed code with that stored value, then posts
 * the name with the new password passed through EncryptUtil.md5. The static
 * StaticMember.isSendCode flag and the sendCountDown timer together allow one code request per
 * two-minute countdown.
 */
package com.mc.monitor;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.Selection;
import android.text.Spannable;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.mc.util.ApplicationList;
import com.mc.util.EncryptUtil;
import com.mc.util.StaticMember;
import com.mc.utils.Http.HttpRequest;
import com.mc.utils.Http.HttpRequestCallback;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.json.JSONObject;

public class ForgetPasswordActivity extends Activity implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {
	
	private Context context;
	private TextView activityTitle;
	private ImageButton backBtn, rightBtn;
	private EditText userNameEdit, verfiyCodeEdit, newPasswordEdit, confirmPasswordEdit;
	private Button submitBtn, getVerifyBtn;
	private CheckBox showConfirmCheck, showNewCheck;
	/**
	 * Created fresh on each accepted code request; its onFinish re-opens the shared send flag.
	 */
	private sendCountDown countDown;
	
	private String userNameStr = "", verifyCodeStr = "", newPasswordStr = "", confirmPasswordStr = "";
	/**
	 * Stays empty until a code request gets a code of 1. Submit rejects an empty typed code
	 * earlier in its checks, so it cannot pass before a successful request.
	 */
	private String getVerifyCode = "";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.forget_password);
		context = this;
		ApplicationList.getInstance().addActivity(this);
		// Must run before init, because init uses the view fields that findView assigns.
		findView();
		init();
	}
	
	private void findView() {
		activityTitle = (TextView) findViewById(R.id.title_bar_name);
		backBtn = (ImageButton) findViewById(R.id.title_top_left);
		rightBtn = (ImageButton) findViewById(R.id.title_top_right);
		userNameEdit = (EditText) findViewById(R.id.user_name_edit);
		verfiyCodeEdit = (EditText) findViewById(R.id.verify_code_edit);
		newPasswordEdit = (EditText) findViewById(R.id.new_password_edit);
		confirmPasswordEdit = (EditText) findViewById(R.id.confirm_password_edit);
		submitBtn = (Button) findViewById(R.id.submit_btn);
		showConfirmCheck = (CheckBox) findViewById(R.id.show_confirm_pass_check);
		showNewCheck = (CheckBox) findViewById(R.id.show_new_pass_check);
		getVerifyBtn = (Button) findViewById(R.id.get_verify_btn);
	}
	
	private void init() {
		activityTitle.setText(getResources().getString(R.string.forget_password_text));
		backBtn.setOnClickListener(this);
		rightBtn.setVisibility(View.GONE);
		submitBtn.setOnClickListener(this);
		getVerifyBtn.setOnClickListener(this);
		showNewCheck.setOnCheckedChangeListener(this);
		showConfirmCheck.setOnCheckedChangeListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.title_top_left:
			finish();
			break;
		case R.id.get_verify_btn:
			userNameStr = userNameEdit.getText().toString();
			if(userNameStr.equals("")) {
				Toast.makeText(context, getResources().getString(R.string.login_edit_account), Toast.LENGTH_SHORT).show();
			}else {
				// The flag is static, so it is shared by every instance of this screen. It stays
				// false from an accepted request until the countdown finishes.
				if (StaticMember.isSendCode) {
					// Cleared before the request is sent, so further taps are refused while the
					// request and countdown are running.
					StaticMember.isSendCode = false;
					VerifyHttpConn();
					getVerifyBtn.setText(getResources().getString(R.string.send_verify_code_again_text));
					getVerifyBtn.setBackgroundResource(R.drawable.get_verify_code_again_bg);
					// The countdown lasts 2 * 60 * 1000 = 120000 ms and ticks every 1000 ms, so
					// the button counts down about 120 seconds.
					countDown = new sendCountDown(2 * 60 * 1000, 1000);
					countDown.start();
				}else {
					Toast.makeText(context, getResources().getString(R.string.request_too_fast_text), Toast.LENGTH_SHORT).show();
				}
			}
			break;
		case R.id.submit_btn:
			userNameStr = userNameEdit.getText().toString();
			verifyCodeStr = verfiyCodeEdit.getText().toString();
			newPasswordStr = newPasswordEdit.getText().toString();
			confirmPasswordStr = confirmPasswordEdit.getText().toString();
			// The first failing check shows its message and stops; only input that passes every
			// check reaches the server.
			if(userNameStr.equals("")) {
				Toast.makeText(context, getResources().getString(R.string.login_edit_account), Toast.LENGTH_SHORT).show();
			}else if(verifyCodeStr.equals("")) {
				Toast.makeText(context, getResources().getString(R.string.input_verify_code_text), Toast.LENGTH_SHORT).show();
			}else if(newPasswordStr.equals("")) {
				Toast.makeText(context, getResources().getString(R.string.new_password_empty_text), Toast.LENGTH_SHORT).show();
			}else if(confirmPasswordStr.equals("")) {
				Toast.makeText(context, getResources().getString(R.string.confirm_password_empty_text), Toast.LENGTH_SHORT).show();
			}else if(newPasswordStr.length() < 6) {
				Toast.makeText(context, getResources().getString(R.string.password_length_too_short_text), Toast.LENGTH_SHORT).show();
			}else if(confirmPasswordStr.length() < 6) {
				Toast.makeText(context, getResources().getString(R.string.password_length_too_short_text), Toast.LENGTH_SHORT).show();
			}else if(!newPasswordStr.equals(confirmPasswordStr)) {
				Toast.makeText(context, getResources().getString(R.string.confirm_password_error_text), Toast.LENGTH_SHORT).show();
			}else if(!verifyCodeStr.equals(getVerifyCode)) {
				Toast.makeText(context, getResources().getString(R.string.verify_code_error_text), Toast.LENGTH_SHORT).show();
			}else {
				// Disabled to block repeat submits while the request is pending; the callback
				// turns it back on.
				submitBtn.setEnabled(false);
				HttpConn();
			}
			break;
		default:
			break;
		}
	}
	
	private void VerifyHttpConn() {
		HttpRequest httpRequest = new HttpRequest(context, new HttpRequestCallback<String>() {
			
			@Override
			public void onResult(String result) {
				if(result == null){
					Toast.makeText(context, "数据获取失败！！", Toast.LENGTH_SHORT).show();
				}else{
					try {
						JSONObject json = new JSONObject(result);
						int codes = json.getInt("code");
						if(codes == 1){
							getVerifyCode = json.getString("vCode");
							Toast.makeText(context, getResources().getString(R.string.get_verify_code_success_text), Toast.LENGTH_SHORT).show();
						}else {
							Toast.makeText(context, getResources().getString(R.string.get_verify_code_fail_text), Toast.LENGTH_SHORT).show();
						}
					} catch (Exception e) {
						Toast.makeText(context, "数据获取失败！！", Toast.LENGTH_SHORT).show();
						e.printStackTrace();
					}
				}
			}
		});
		// If encoding throws, the name is sent as an empty string. UTF-8 is a standard charset, so
		// in practice this should not happen.
		String userNameEnStr = "";
		try {
			userNameEnStr = URLEncoder.encode(userNameStr, "utf-8");
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
		}
        // The phone field is sent empty and action is "1"; the account is identified only by
        // userName.
        httpRequest.postForJSON("http://monitor.example:5017//tools/User/MsgValid.ashx", 
        		new String[]{"phone", "userName", "action"}, 
        		new String[]{"", userNameEnStr, "1"}, true);
	}
	
	private void HttpConn() {
		HttpRequest httpRequest = new HttpRequest(context, new HttpRequestCallback<String>() {
			
			@Override
			public void onResult(String result) {
				// Re-enabled first, so success, server failure, null results and parse errors all
				// restore the button.
				submitBtn.setEnabled(true);
				if(result == null){
					Toast.makeText(context, "数据获取失败！！", Toast.LENGTH_SHORT).show();
				}else{
					try {
						JSONObject json = new JSONObject(result);
						int success = json.getInt("code");
						if(success == 1){
							Toast.makeText(context, getResources().getString(R.string.modify_success_text), Toast.LENGTH_SHORT).show();
							// The screen closes only when the server returns code 1; otherwise the
							// user stays on the screen and can retry.
							finish();
						}else {
							Toast.makeText(context, getResources().getString(R.string.modify_fail_text), Toast.LENGTH_SHORT).show();
						}
					} catch (Exception e) {
						Toast.makeText(context, "数据获取失败！！", Toast.LENGTH_SHORT).show();
						e.printStackTrace();
					}
				}
			}
		});
		// Only the processed password is sent; the confirm field was used only for the local match
		// check.
		String passwordEnStr = EncryptUtil.md5(newPasswordStr);
		String userNameEnStr = "";
		try {
			userNameEnStr = URLEncoder.encode(userNameStr, "utf-8");
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
		}
        httpRequest.postForJSON("http://monitor.example:5017//tools/User/UserFindPwd.ashx", 
        		new String[]{"userName", "password"}, 
        		new String[]{userNameEnStr, passwordEnStr}, true);
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		switch (buttonView.getId()) {
		case R.id.show_new_pass_check:
			showPassword(newPasswordEdit, isChecked);
			break;
		case R.id.show_confirm_pass_check:
			showPassword(confirmPasswordEdit, isChecked);
			break;
		default:
			break;
		}
	}
	
	/**
	 * Switches one field between plain and masked display.
	 */
	private void showPassword(EditText mPasswordEditText, boolean isShowPassword){
		if(isShowPassword){
			mPasswordEditText.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
		}else{
			mPasswordEditText.setTransformationMethod(PasswordTransformationMethod.getInstance());
		}
		mPasswordEditText.postInvalidate();
		// Changing the transformation can move the cursor, so the selection is set back to the end
		// of the text.
		CharSequence charSequence = mPasswordEditText.getText();
		if(charSequence instanceof Spannable){
			Spannable spanText = (Spannable)charSequence;
			Selection.setSelection(spanText, charSequence.length());
		}
	}
	
	class sendCountDown extends CountDownTimer {  

		// 构造函数：总时长和每隔多久刷新一次  
		public sendCountDown(long millisInFuture, long countDownInterval) {  
			super(millisInFuture, countDownInterval);  
		}  

		//完成时执行的代码  
		@Override  
		public void onFinish() {  
			// Reopening the flag and resetting the label lets the user request a code again.
			StaticMember.isSendCode = true;
			getVerifyBtn.setEnabled(true);
			getVerifyBtn.setBackgroundResource(R.drawable.get_verify_code_bg);
			getVerifyBtn.setText(getResources().getString(R.string.send_verify_code_text));
		}

		// 表示每隔一段时间倒计时后实现的代码  
		@Override  
		public void onTick(long millisUntilFinished) {  
			// millisUntilFinished is cut down by integer division, so 59400 ms shows as (59).
			getVerifyBtn.setText(getResources().getString(R.string.send_verify_code_again_text) + "(" + millisUntilFinished / 1000 + ")");
			// Set on every tick so the button stays disabled for the whole countdown; only
			// onFinish enables it again.
			getVerifyBtn.setEnabled(false);
		}  

	}  

}
