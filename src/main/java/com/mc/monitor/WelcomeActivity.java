/*
 * Logs the user back in automatically at startup, using the credentials kept in the temp_info
 * preferences, and picks the next page from the server's answer. On success it fills the shared
 * StaticMember fields and opens HomeActivity. A null response, a code other than 1 or a parse
 * error opens LoginActivity instead, and every path finishes this page.
 */
package com.mc.monitor;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.widget.Toast;

import com.mc.util.ApplicationList;
import com.mc.util.EncryptUtil;
import com.mc.util.StaticMember;
import com.mc.utils.Http.HttpRequest;
import com.mc.utils.Http.HttpRequestCallback;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.json.JSONArray;
import org.json.JSONObject;

public class WelcomeActivity extends Activity{

	private Context context;
	
	@Override
	protected void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.welcome_layout);
		
		context=this;
				
		/**
		 * 重新连接服务器
		 */
		reconnectServer();
	}
	
	private void reconnectServer(){
		SharedPreferences sp=context.getSharedPreferences("temp_info", Context.MODE_PRIVATE);
		// Missing entries default to empty strings and are still sent. The user name is final
		// because the callback below reads it.
		final String userNameStr=sp.getString("user_name", "");
		final String passwordStr =sp.getString("password","");
		// Only the MD5 digest of the stored password is posted, never the password itself.
		String passwordEnStr=EncryptUtil.md5(passwordStr);
		
		HttpRequest httpRequest=new HttpRequest(context,new HttpRequestCallback<String>(){
			public void onResult(String result){
				if(result==null){
					Toast.makeText(context, "数据获取失败！！", Toast.LENGTH_SHORT).show();
					
					/**当服务器没有响应时，启动登录页**/
					Intent intent = new Intent();
					intent.setClass(context, LoginActivity.class);
					startActivity(intent);
					finish();
				}else{
					try {
						JSONObject json=new JSONObject(result);
						int loginResult=json.getInt("code");
						if(loginResult == 1){
							/**登录成功，保存用户信息**/
							JSONArray jarray = json.getJSONArray("userLogins");
							// Only the first entry of userLogins is read, and its userId also
							// serves as the push tag; for example, userId 42 gives the tag "42".
							StaticMember.userId=jarray.getJSONObject(0).getInt("userId");
							StaticMember.userName=userNameStr;
							StaticMember.pushTag=jarray.getJSONObject(0).getInt("userId")+"";
							StaticMember.NORMAL_FLAG=1;
							
							ApplicationList.getInstance().applicationExit();	//关闭打开的所有页面
							
							Intent intent = new Intent();
							intent.setClass(context,HomeActivity.class);
							intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							// CLEAR_TOP removes any pages above an existing HomeActivity in its
							// task; both flags have to be set before startActivity.
							intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
							startActivity(intent);
							finish();
						}else{
							/**登录失败则启动登录页**/
							Intent intent=new Intent();
							intent.setClass(context, LoginActivity.class);
							startActivity(intent);
							finish();
						}
					}catch(Exception e){
						Toast.makeText(context, "数据获取失败！！", Toast.LENGTH_SHORT).show();
						ApplicationList.getInstance().applicationExit();	//关闭打开的所有页面
						
						/**数据解析失败时，启动登录页**/
						Intent intent = new Intent();
						intent.setClass(context, LoginActivity.class);
						startActivity(intent);
						finish();
						e.printStackTrace();
					}
				}
			}
		});
				
		String userNameEnStr="";
		try {
			// UTF-8 is a charset every Java platform must support, so the catch is not expected to
			// run; if it did, the user name would be sent empty.
			userNameEnStr = URLEncoder.encode(userNameStr,"utf-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		httpRequest.postForJSON("http://www.monitor.example:5017//tools/User/UserLogin.ashx",
									new String[]{"userName","pass"},new String[]{userNameEnStr,passwordEnStr}, false);
	}
	
}
