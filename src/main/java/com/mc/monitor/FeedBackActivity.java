/*
 * Collects a feedback title and body and posts them for the logged-in user. onCreate adds the
 * activity to the ApplicationList singleton, then binds the views and wires the buttons.
 * Submitting rejects an empty title, disables the button and calls HttpConn. HttpConn URL-encodes
 * both fields and posts them. On success the screen closes; on failure it stays open with the
 * typed text, and the button is enabled again.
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
import com.mc.util.StaticMember;
import com.mc.utils.Http.HttpRequest;
import com.mc.utils.Http.HttpRequestCallback;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.json.JSONObject;

public class FeedBackActivity extends Activity implements View.OnClickListener{
	private ImageButton backBtn,rightBtn;
	private EditText titleEdit,contentEdit;
	private Button submitBtn;
	private TextView activityTitle;
	private Context context;
	private String titleStr="",contentStr="";
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.feed_back);
		context=this;
		// Adds this activity to the app-wide ApplicationList singleton before the views are set
		// up.
		ApplicationList.getInstance().addActivity(this);
		findView();
		init();
	}

	private void findView(){
		activityTitle=(TextView)this.findViewById(R.id.title_bar_name);
		backBtn=(ImageButton)this.findViewById(R.id.title_top_left);
		rightBtn=(ImageButton)this.findViewById(R.id.title_top_right);
		titleEdit=(EditText)this.findViewById(R.id.consult_title_edit);
		contentEdit=(EditText)this.findViewById(R.id.consult_content_edit);
		submitBtn=(Button)this.findViewById(R.id.submit_btn);
	}
	
	private void init(){
		activityTitle.setText(this.getResources().getString(R.string.feed_back_text));
		backBtn.setOnClickListener(this);
		rightBtn.setVisibility(View.GONE);
		submitBtn.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()){
			case R.id.title_top_left:
				finish();
				break;
			case R.id.submit_btn:
				titleStr=titleEdit.getText().toString();
				contentStr=contentEdit.getText().toString();
				// Only an exactly empty title is rejected; a title of spaces passes, and the
				// content may be empty.
				if(titleStr.equals("")){
					Toast.makeText(context, getResources().getString(R.string.feed_back_title_empty_text), Toast.LENGTH_SHORT).show();
					break;
				}
				// Prevents duplicate submissions while the request is pending; the callback
				// re-enables the button for every result.
				submitBtn.setEnabled(false);
				HttpConn();
				break;
		}
	}
	
	@SuppressWarnings("unused")
	private void HttpConn(){
		HttpRequest httpRequest = new HttpRequest(context,
				new HttpRequestCallback<String>() {
					@Override
					public void onResult(String result) {
						submitBtn.setEnabled(true);
						if (result != null) {
							// 请求数据成功
							int resultCode=0;
							try {
								JSONObject resultObj=new JSONObject(result);
								resultCode=resultObj.getInt("code");
								// Only code 1 closes the screen; any other code keeps the typed
								// text so the user can resubmit.
								if(resultCode==1){
									Toast.makeText(context,getResources().getString(R.string.submit_success_text), Toast.LENGTH_SHORT).show();
									finish();
								}else{
									Toast.makeText(context,getResources().getString(R.string.submit_fail_text), Toast.LENGTH_SHORT).show();
								}
							} catch (Exception e) {
								Toast.makeText(context,"\u6570\u636e\u83b7\u53d6\u5931\u8d25\uff01\uff01", Toast.LENGTH_SHORT).show();
								e.printStackTrace();
							}
							
						} else {
							// 请求数据失败
							Toast.makeText(context,"\u6570\u636e\u83b7\u53d6\u5931\u8d25\uff01\uff01", Toast.LENGTH_SHORT).show();
						}
						
					}

				});
		// Both fields are URL-encoded as UTF-8 before posting; for example, "a b" becomes "a+b".
		// If encoding threw, the empty defaults would be sent instead.
		String titleEnStr="",contentEnStr="";
		try{
			titleEnStr = URLEncoder.encode(titleStr,"utf-8");
			contentEnStr = URLEncoder.encode(contentStr, "utf-8");
		}catch(UnsupportedEncodingException e){
			e.printStackTrace();
		}
		// Keys and values are matched by position: userId first, then the encoded title and
		// content.
		httpRequest.postForJSON("http://monitor.example:5017//tools/FeedBack/FeedbackAdd.ashx",
				new String[] {"userId","feedTitle","feedContent"
		},			
				new String[] {StaticMember.userId+"",titleEnStr,contentEnStr},true);
	}
}
