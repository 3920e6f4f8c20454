/*
 * Lets the user pick one of their projects and hands it back to the caller. The project list is
 * fetched once from the server when the screen opens and shown through a SelectProjectListAdapter
 * over a shared list. Tapping a row returns that project's name and id in a Bundle under the
 * "project" extra, with result code 1, and closes the screen. The back button closes it without
 * setting a result.
 */
package com.mc.monitor;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.mc.monitor.adapter.SelectProjectListAdapter;
import com.mc.monitor.bean.ProjectBean;
import com.mc.util.ApplicationList;
import com.mc.util.StaticMember;
import com.mc.utils.Http.HttpRequest;
import com.mc.utils.Http.HttpRequestCallback;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 选择项目
 */
public class SelectProjectActivity extends Activity implements View.OnClickListener {
	private Context context = null;
	private TextView activityTitle = null;
	private ImageButton backBtn = null;
	private ImageButton rightBtn = null;//右侧按钮
	private ListView listView = null;
	private SelectProjectListAdapter adapter = null;
	private List<ProjectBean> list = new ArrayList<ProjectBean>();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Reuses the monitor list layout, which is why the list view is looked up by
		// my_monitor_list_view.
		setContentView(R.layout.my_monitor_list);
		context = this;
		ApplicationList.getInstance().addActivity(this);
		
		findView();
		init();
	}

	private void findView() {
		activityTitle = (TextView)findViewById(R.id.title_bar_name);
		backBtn = (ImageButton)findViewById(R.id.title_top_left);
		rightBtn = (ImageButton)findViewById(R.id.title_top_right);
		listView = (ListView)findViewById(R.id.my_monitor_list_view);
	}
	
	private void init() {
		activityTitle.setText(getResources().getString(R.string.select_project_text));
		backBtn.setOnClickListener(this);
		// The right button has no role on this screen, so it is hidden.
		rightBtn.setVisibility(View.GONE);
		adapter = new SelectProjectListAdapter(context, list);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Only the name and id are returned, nested as a Bundle inside the "project"
				// extra; the result code is 1, not RESULT_OK.
				Bundle bundle = new Bundle();
				bundle.putString("projectName", list.get(position).getName());
				bundle.putInt("projectId", list.get(position).getId());
				Intent intent = new Intent();
				intent.putExtra("project", bundle);
				setResult(1, intent);//返回所选项目
				finish();
			}
		});
        
        // Loaded once per creation; the list is never cleared, since nothing else fills it.
        HttpConn();
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.title_top_left://返回
			finish();
			break;
		default:
			break;
		}
	}
	
	/**
	 * Parses only pId and pName from each entry; a null reply, a code other than 1, or a parse
	 * exception ends in a toast.
	 */
	private void HttpConn() {
		HttpRequest httpRequest = new HttpRequest(context, new HttpRequestCallback<String>() {
			@Override
			public void onResult(String result) {
				if (result == null) {
	            	Toast.makeText(context, "数据获取失败！！", Toast.LENGTH_SHORT).show();
				} else {
					try {
						JSONObject json = new JSONObject(result);
						if (json.getInt("code") == 1) {
							JSONArray jarray = json.getJSONArray("projectList");
							// With no rows the adapter is not notified, since the list is still
							// empty from creation and nothing changes on screen.
							if (jarray.length() > 0) {
								for (int i = 0; i < jarray.length(); i++) {
									ProjectBean bean = new ProjectBean();
									JSONObject jobj = jarray.getJSONObject(i);
									bean.setId(jobj.getInt("pId"));
									bean.setName(jobj.getString("pName"));
									list.add(bean);
								}
								adapter.notifyDataSetChanged();
							} else {
								Toast.makeText(context, getResources().getString(R.string.no_data_text), Toast.LENGTH_SHORT).show();
							}
							
						} else {
							Toast.makeText(context, getResources().getString(R.string.get_data_fail_text), Toast.LENGTH_SHORT).show();
						}
					} catch (Exception e) {
						Toast.makeText(context, "数据获取失败！！", Toast.LENGTH_SHORT).show();
						e.printStackTrace();
					}
				}
			}
		});
		httpRequest.postForJSON("http://www.monitor.example:5017//tools/Project/UserProjectShow.ashx", new String[] { "userId" }, new String[] { StaticMember.userId + "" }, true);
	}
}
