/*
 * Lets the user create a project or edit an existing one, chosen by the "action" extra, and posts
 * the name, address and description to the server. onCreate reads the extras and, when editing,
 * fills the fields and keeps the project and address ids. onClick checks the name and disables the
 * submit button before addHttpConn sends the request. The callback re-enables the button. On a
 * code of 1 it refreshes whichever related screens still exist, through their static instance
 * fields, and then finishes.
 */
package com.mc.monitor;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.mc.monitor.fragment.DeviceFragment;
import com.mc.monitor.fragment.UserFragment;
import com.mc.util.ApplicationList;
import com.mc.util.StaticMember;
import com.mc.utils.Http.HttpRequest;
import com.mc.utils.Http.HttpRequestCallback;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.json.JSONObject;

/**
 * 添加或编辑项目
 */
public class AddProjectActivity extends Activity implements View.OnClickListener {
	private Context context;
	private ImageButton backBtn, rightBtn;
	private TextView activityTitle;
	private EditText nameEdit, addressEdit, contentEdit;
	private Button submitBtn;
	private int action;//0=添加1=修改
	private int from;//页面来源 0=设备中心 1=我的项目
	/**
	 * Only the edit branch of onCreate sets this, so when adding it keeps its default of 0 and is
	 * posted as pId.
	 */
	private int projectId;//项目id
	/**
	 * Like projectId, this stays 0 unless the edit branch sets it, and it is posted as pAddressId.
	 */
	private int addressId;//地址id

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.add_project);
		context = this;
		ApplicationList.getInstance().addActivity(this);

		// A missing extra defaults to 0, so an intent without "action" opens the add form and an
		// intent without "from" counts as the device centre.
		action = getIntent().getIntExtra("action", 0);
		from = getIntent().getIntExtra("from", 0);

		activityTitle = (TextView) findViewById(R.id.title_bar_name);
		backBtn = (ImageButton) findViewById(R.id.title_top_left);
		rightBtn = (ImageButton) findViewById(R.id.title_top_right);
		nameEdit = (EditText) findViewById(R.id.project_name_edit);
		addressEdit = (EditText) findViewById(R.id.project_address_edit);
		contentEdit = (EditText) findViewById(R.id.project_description_edit);
		submitBtn = (Button) findViewById(R.id.submit_btn);

		activityTitle.setText(getResources().getString(action == 0 ? R.string.add_project_text : R.string.project_detail_text));
		rightBtn.setVisibility(View.GONE);
		backBtn.setOnClickListener(this);
		submitBtn.setOnClickListener(this);

		// Only the edit path reads the bundle. When adding, the fields start empty and both ids
		// stay 0.
		if (action == 1) {
			Bundle bundle = getIntent().getExtras();
			projectId = bundle.getInt("id");
			addressId = bundle.getInt("addressId");
			nameEdit.setText(bundle.getString("name"));
			addressEdit.setText(bundle.getString("address"));
			contentEdit.setText(bundle.getString("content"));
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.title_top_left:
			finish();
			break;
		case R.id.submit_btn:
			// Only the name is required. Trimming means a name made only of spaces is rejected.
			if (TextUtils.isEmpty(nameEdit.getText().toString().trim())) {
				Toast.makeText(context, getResources().getString(R.string.project_name_empty_text), Toast.LENGTH_SHORT).show();
				return;
			}
			// The button is disabled before the request so a second tap cannot send a duplicate.
			// The callback re-enables it on every outcome.
			submitBtn.setEnabled(false);
			addHttpConn();
			break;
		default:
			break;
		}
	}

	/**
	 * 添加或编辑项目连接
	 */
	private void addHttpConn() {
		HttpRequest httpRequest = new HttpRequest(context, new HttpRequestCallback<String>() {
			@Override
			public void onResult(String result) {
				// The button is re-enabled first so the user can retry after any of the failure
				// returns below.
				submitBtn.setEnabled(true);
				// A null result is treated as a failed request and the form stays open.
				if (result == null) {
					Toast.makeText(context, "数据获取失败！！", Toast.LENGTH_SHORT).show();
					return;
				}
				try {
					JSONObject json = new JSONObject(result);
					// Any code other than 1 shows the server's msg and leaves the form open for
					// correction.
					if (json.getInt("code") != 1) {
						Toast.makeText(context, json.getString("msg"), Toast.LENGTH_SHORT).show();
						return;
					}
					Toast.makeText(context, getResources().getString(R.string.submit_success_text), Toast.LENGTH_SHORT).show();
					//刷新来源页面
					if (MyProjectActivity.instance != null) {
						MyProjectActivity.instance.refreshData();
					}
					// MyProjectActivity above is refreshed whenever it exists, whatever the
					// source. The device centre is reloaded only when it was the source page (from
					// 0) and is still alive.
					if (from == 0 && DeviceFragment.instance != null) {
						DeviceFragment.instance.HttpConn(true);
					}
					//更新用户中心项目数量
					if (action == 0) {
						// Edits leave the project count unchanged, so only an add reaches this.
						// Each screen is updated only if its instance exists.
						if (UserCenterActivity.instance != null) {
							UserCenterActivity.instance.updateProjectNumber();
						}
						if (UserFragment.instance != null) {
							UserFragment.instance.updateProjectNumber();
						}
					}
					finish();
				} catch (Exception e) {
					Toast.makeText(context, "数据获取失败！！", Toast.LENGTH_SHORT).show();
					e.printStackTrace();
				}
			}
		});

		// These empty defaults would only be sent if encoding failed. UTF-8 is a charset every
		// Java platform must support, so the catch exists only for the checked exception.
		String nameEnStr = "";
		String addressEnStr = "";
		String contentEnStr = "";
		try {
			// Name and address are trimmed, but the description keeps its surrounding whitespace.
			// Each value is form-encoded, so for example "A B" becomes "A+B".
			nameEnStr = URLEncoder.encode(nameEdit.getText().toString().trim(), "utf-8");
			addressEnStr = URLEncoder.encode(addressEdit.getText().toString().trim(), "utf-8");
			contentEnStr = URLEncoder.encode(contentEdit.getText().toString(), "utf-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		// Names and values are matched by position, so the two arrays must keep the same length
		// and order.
		httpRequest.postForJSON("http://www.monitor.example:5017//tools/Project/AddProject.ashx",
				new String[] { "userId", "pId", "pName", "pAddressId", "pAddressName", "pContent", "action" },
				new Object[] { StaticMember.userId, projectId, nameEnStr, addressId, addressEnStr, contentEnStr, action }, true);
	}
}
