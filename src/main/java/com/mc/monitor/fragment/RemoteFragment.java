/*
 * Shows a paged, searchable list of remote devices loaded from a server, and sends value and
 * on/off updates for single devices. initView wires the buttons and the pull-to-refresh list and
 * may start the first load. HttpConn posts the user id, keyword, page and size, then parses the
 * returned deviceList into DeviceBean entries in the list the adapter shows. Pulling from the end
 * runs GetDataTask, which waits, advances curPage and loads the next page without clearing. A
 * failed load-more rolls curPage back. setValueHttpConn and setOnOffHttpConn post an update and
 * send message what=1 to the caller's Handler on success; onCreate stores the fragment in the
 * static instance.
 */
package com.mc.monitor.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Toast;

import com.mc.monitor.AddMonitorActivity;
import com.mc.monitor.R;
import com.mc.monitor.adapter.RemoteListAdapter;
import com.mc.monitor.bean.DeviceBean;
import com.mc.monitor.bean.ValueBean;
import com.mc.monitor.bean.ValueTextBean;
import com.mc.util.StaticMember;
import com.mc.utils.Http.HttpRequest;
import com.mc.utils.Http.HttpRequestCallback;
import com.mc.utils.Pullrefresh.PullToRefreshBase;
import com.mc.utils.Pullrefresh.PullToRefreshListView;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RemoteFragment extends Fragment implements View.OnClickListener, AdapterView.OnItemClickListener {
	/**
	 * Items per page for normal loads. The refresh button asks for curPage*3 items as page 1 to
	 * reload everything shown, so with curPage 2 it requests six items.
	 */
	public static final int DEVICE_PAGESIZE = 3;
	/**
	 * Root view, kept across onCreateView calls so the list and its state survive view recreation.
	 */
	View view = null;
	
	public static RemoteFragment instance;
	private ImageButton addBtn;
	private Button allBtn;
	private Button searchBtn;
	private Button refreshBtn;
	private Context context;
	private EditText searchEdit;
	private PullToRefreshListView listView;
	private RemoteListAdapter adapter;
	/**
	 * The same list object is given to the adapter, so HttpConn changes it in place and then calls
	 * notifyDataSetChanged.
	 */
	private List<DeviceBean> list = new ArrayList<DeviceBean>();
	
	/**
	 * Search keyword, URL-encoded on every request. An empty keyword applies no filter.
	 */
	private String keyWordStr = "";
	/**
	 * 1-based number of the last requested page. HttpConn resets it to 1 for refreshes,
	 * GetDataTask increments it, and a failed load-more decrements it.
	 */
	private int curPage = 1;
	public Handler handler;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		instance = this;
		context = getActivity();
	}
	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// 绑定布局文件
				if (view == null) {
					// Inflated only once. Later calls detach the cached view from its old parent,
					// because a view with a parent cannot be added to the new container.
					view = inflater.inflate(R.layout.remote_control, null);
					initView(view);
				} else {
					ViewGroup parent = (ViewGroup) view.getParent();
					if (parent != null) {
						parent.removeView(view);
					}
				}

			

				return view;
	}
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		
	}
	private void initView(View view){
		allBtn = (Button) view.findViewById(R.id.title_top_left);
		searchBtn = (Button) view.findViewById(R.id.title_top_right);
		refreshBtn = (Button) view.findViewById(R.id.refresh_btn);
		searchEdit = (EditText) view.findViewById(R.id.search_edit);
		addBtn = (ImageButton) view.findViewById(R.id.add_btn);
		listView = (PullToRefreshListView) view.findViewById(R.id.device_list_view);
		
		allBtn.setOnClickListener(this);
		searchBtn.setOnClickListener(this);
		refreshBtn.setOnClickListener(this);
		addBtn.setOnClickListener(this);
		
		adapter = new RemoteListAdapter(context, list);
		listView.setAdapter(adapter);
		// PULL_FROM_END makes a pull at the bottom of the list load the next page rather than
		// reload the top.
		listView.setMode(PullToRefreshBase.Mode.PULL_FROM_END);
		
		listView.setOnItemClickListener(this);
		listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener() {
			@Override
			public void onRefresh(PullToRefreshBase refreshView) {
				new GetDataTask().execute();
			}
		});
		
		
		keyWordStr = "";
		searchEdit.setText("");
		// The first load runs only when StaticMember.NORMAL_FLAG is 1; otherwise the list stays
		// empty until a button is pressed.
		if(StaticMember.NORMAL_FLAG==1) HttpConn(true, DEVICE_PAGESIZE, true);
	}
	@Override
	public void onClick(View v) {
		Intent intent = new Intent();
		switch (v.getId()) {
		case R.id.title_top_left:
			keyWordStr = "";
			searchEdit.setText("");
			// The three buttons stay disabled until onResult re-enables them, so a second request
			// cannot start while one is pending.
			allBtn.setEnabled(false);
			searchBtn.setEnabled(false);
			refreshBtn.setEnabled(false);
			HttpConn(true, DEVICE_PAGESIZE, true);
			break;
		case R.id.title_top_right:
			// The text is used exactly as typed and is only URL-encoded inside HttpConn.
			keyWordStr = searchEdit.getText().toString();
			allBtn.setEnabled(false);
			searchBtn.setEnabled(false);
			refreshBtn.setEnabled(false);
			HttpConn(true, DEVICE_PAGESIZE, true);
			break;
		case R.id.refresh_btn:
			// reload all pages loaded so far, then keep the current page number
			int page = curPage;
			allBtn.setEnabled(false);
			searchBtn.setEnabled(false);
			refreshBtn.setEnabled(false);
			// HttpConn sets curPage to 1 before it sends, so curPage is restored afterwards. With
			// curPage 3 this requests page 1 with size 9, and the next pull then asks for page 4
			// with size 3.
			HttpConn(true, curPage*DEVICE_PAGESIZE, true);
			curPage = page;
			break;
		case R.id.add_btn:
			intent.setClass(context, AddMonitorActivity.class);
			intent.putExtra("from", 0);
			intent.putExtra("action", 0);
			startActivity(intent);
			break;
		}
	}
	/**
	 * Item taps are received but do nothing.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
	}
	
	/**
	 * isRefresh chooses between replacing the list from page 1 and appending the page in curPage.
	 * pageSize is sent as "size", and isShow is passed on to postForJSON.
	 */
	private void HttpConn(final boolean isRefresh, final int pageSize, final boolean isShow){
		HttpRequest httpRequest = new HttpRequest(context, new HttpRequestCallback<String>() {
			@Override
			public void onResult(String result) {
				// Runs for every result, including null, so the pull indicator always stops and
				// the buttons come back.
				listView.onRefreshComplete();
				allBtn.setEnabled(true);
				searchBtn.setEnabled(true);
				refreshBtn.setEnabled(true);
				if (result == null) {
					Toast.makeText(context, "数据获取失败！！",
							Toast.LENGTH_SHORT).show();
				} else {
					JSONObject json;
					try {
						json = new JSONObject(result);
						int resultCode = json.getInt("code");
						if (resultCode == 1) {
							// Clearing happens only after a successful response, so a failed
							// refresh leaves the old entries visible.
							if(isRefresh) list.clear();
							
							JSONArray jarray = json.getJSONArray("deviceList");
							if(jarray.length()>0){
								for(int i=0; i<jarray.length(); i++){
									JSONObject jobj = jarray.getJSONObject(i);
									
									DeviceBean bean = new DeviceBean();
									bean.setId(jobj.getInt("deviceId")); //设备id
									bean.setName(jobj.getString("deviceName")); //设备名称
									try {
										// Numeric values are normalised through double, so "25"
										// becomes "25.0". Non-numeric text is cut to three
										// characters plus "...", so "Running" becomes "Run...".
										double digitValue = Double.parseDouble(jobj.getString("value")); //传感器参数值
										bean.setDigit(digitValue+"");
									} catch (Exception e) {
										String value = jobj.getString("value");
										if(value.length()>3){
											value = value.substring(0,3)+"...";
										}
										bean.setDigit(value);
									}
									String currentStr = jobj.getString("setValue");
									bean.setCurrentDigit(currentStr);//当前设置参数值
									bean.setCurrentDigitText(jobj.getString("setValueText"));//当前设置参数值名称
									bean.setImageUrl(jobj.getString("deviceImgUrl")); //图片链接
									bean.setState(jobj.getInt("status")); //设备状态
									bean.setSetupCount(jobj.getInt("setupCount")); //setup控制个数
									bean.setUnit(jobj.getString("unit")); //传感器参数编码
									bean.setUnitName(jobj.getString("name")); //传感器参数名称
									bean.setMonitorType(jobj.getInt("monitorType")); //传感器参数类型
									bean.setIsShowPower(jobj.getInt("isShowPower")); //是否显示开关机按钮
									bean.setSysState(jobj.getInt("sysStatusValue")); //系统状态值
									bean.setDigitId(jobj.getInt("id")); //模块dm中的id
									bean.setSid(jobj.getString("sid")); //模块dm中的sid
									bean.setStartOn(jobj.getInt("on")); //模块dm中的开机值
									bean.setStartOff(jobj.getInt("off")); //模块dm中的关机值
									bean.setStartCmd(jobj.getString("cmd")); //模块dm中的cmd命令
									bean.setModuleId(jobj.getInt("moduleId")); //模块id
									bean.setControllerId(jobj.getInt("controllerId")); // 控制器id
									bean.setModeType(jobj.getInt("modeType")); //setup对象类型
									bean.setCmd(jobj.getString("cmdList")); //setup对象命令
									
									// Each rangeList entry becomes a ValueBean holding a name, a
									// numeric value and a step.
									JSONArray rangeJarray = jobj.getJSONArray("rangeList");
									List<ValueBean> valueList = new ArrayList<ValueBean>();
									for(int j=0; j<rangeJarray.length(); j++){
										JSONObject valueJson = rangeJarray.getJSONObject(j);
										ValueBean valueBean = new ValueBean();
										valueBean.setName(valueJson.getString("name"));
										valueBean.setValue(valueJson.getDouble("value"));
										valueBean.setStep(valueJson.getDouble("step"));
										valueList.add(valueBean);
									}
									// A missing or wrongly typed field in any entry throws
									// JSONException to the outer catch. Beans added before that
									// point stay in the list.
									bean.setRangeList(valueList);
									
									JSONArray valueTextJarray = jobj.getJSONArray("valueTextList");
									List<ValueTextBean> valueTextList = new ArrayList<ValueTextBean>();
									for(int j=0; j<valueTextJarray.length(); j++){
										JSONObject valueTextJson = valueTextJarray.getJSONObject(j);
										ValueTextBean valueTextBean = new ValueTextBean();
										valueTextBean.setId(valueTextJson.getInt("id"));
										valueTextBean.setValue(valueTextJson.getString("value"));
										valueTextList.add(valueTextBean);
									}
									bean.setValueTextList(valueTextList);
									list.add(bean);
								}
								adapter.notifyDataSetChanged();
							}else{
								// With an empty page after a refresh, the list is already cleared,
								// so it shows as empty. After a load-more, curPage goes back one
								// so the next pull asks for the same page again.
								adapter.notifyDataSetChanged();
								if(isRefresh) Toast.makeText(context, getResources().getString(R.string.no_data_text),
										Toast.LENGTH_SHORT).show();
								else {
									curPage--;
									Toast.makeText(context, getResources().getString(R.string.no_more_data_text),
											Toast.LENGTH_SHORT).show();
								}
							}
						} else {
							// A code other than 1 counts as failure. Only load-more rolls back the
							// page counter, because a refresh has already set curPage to 1.
							if(!isRefresh) curPage--;
							Toast.makeText(context, getResources().getString(R.string.get_data_fail_text),
									Toast.LENGTH_SHORT).show();
						}
					} catch (Exception e) {
						if(!isRefresh) curPage--;
						Toast.makeText(context, "数据获取失败！！",
								Toast.LENGTH_SHORT).show();
						e.printStackTrace();
					}
					
				}
			}
		});
		// If encoding fails, the keyword stays empty and the request returns results without a
		// filter.
		String keyWordEnStr = "";
		try {
			keyWordEnStr = URLEncoder.encode(keyWordStr,"utf-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		// The reset comes before the parameter array is built, so a refresh always sends pageId 1.
		if(isRefresh) curPage = 1;
		httpRequest.postForJSON("http://www.monitor.example:5017//tools/Device/DeviceShow.ashx", new String[]{"userId","keyword","pageId","size"},
				new String[]{StaticMember.userId+"",keyWordEnStr,curPage+"",pageSize+""},isShow);
	}
	
	/**
	 * Posts a new setting for one device. The given Handler receives a message with what=1 only
	 * when the server answers with code 1; failures only show a toast.
	 */
	public void setValueHttpConn(int deviceId, String unit, String unitName, String sid, String cmd , 
			String controllerId, String setupId, String value, List<ValueTextBean> valueTextList, int modeType, final Handler handler){
		HttpRequest httpRequest = new HttpRequest(context, new HttpRequestCallback<String>() {
			@Override
			public void onResult(String result) {
				if (result == null) {
					Toast.makeText(context, "数据获取失败！！",
							Toast.LENGTH_SHORT).show();
				} else {
					JSONObject json;
					try {
						json = new JSONObject(result);
						int resultCode = json.getInt("code");
						if (resultCode == 1) {
							Toast.makeText(context, getResources().getString(R.string.setup_success_text),
									Toast.LENGTH_SHORT).show();
							Message msg = new Message();
							msg.what = 1;
							handler.sendMessage(msg);
						} else {
							Toast.makeText(context, getResources().getString(R.string.setup_fail_text),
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
		
		// The value-text entries become a JSON array of {id, value} objects. It is passed as an
		// object inside an Object[] array, not as a string.
		JSONArray jarray=new JSONArray(); //定义json数组
		for(int i=0; i<valueTextList.size(); i++){
			JSONObject jobj=new JSONObject();//json对象
			try {
				jobj.put("id", valueTextList.get(i).getId());
				jobj.put("value", valueTextList.get(i).getValue());
				jarray.put(i, jobj);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		System.out.println("valueTextList="+jarray.toString());
		
		String unitNameEn = "";
		try {
			// Only unitName is URL-encoded here; the other string arguments are sent unchanged.
			unitNameEn = URLEncoder.encode(unitName,"utf-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		httpRequest.postForJSON("http://www.monitor.example:5017//tools/Device/UpdateDeviceValue.ashx", new String[]{"deviceId","userId","unit","name","sid","cmd","controllerId","id","value","valueTextList","modeType"},
				new Object[]{deviceId+"",StaticMember.userId+"",unit,unitNameEn,sid,cmd,controllerId,setupId,value,jarray,modeType+""},true);
	}
	
	/**
	 * Posts an on/off value for one device. It uses the same result handling as setValueHttpConn,
	 * but sends no unit, name or value-text list.
	 */
	public void setOnOffHttpConn(int deviceId,String sid, String cmd , 
			String controllerId, String setupId, String value, int modeType, final Handler handler){
		HttpRequest httpRequest = new HttpRequest(context, new HttpRequestCallback<String>() {
			@Override
			public void onResult(String result) {
				if (result == null) {
					Toast.makeText(context, "数据获取失败！！",
							Toast.LENGTH_SHORT).show();
				} else {
					JSONObject json;
					try {
						json = new JSONObject(result);
						int resultCode = json.getInt("code");
						if (resultCode == 1) {
							Toast.makeText(context, getResources().getString(R.string.setup_success_text),
									Toast.LENGTH_SHORT).show();
							Message msg = new Message();
							msg.what = 1;
							handler.sendMessage(msg);
						} else {
							Toast.makeText(context, getResources().getString(R.string.setup_fail_text),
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
		httpRequest.postForJSON("http://www.monitor.example:5017//tools/Device/UpdateDeviceSwitch.ashx", new String[]{"deviceId","userId","sid","cmd","controllerId","id","value","modeType"},
				new String[]{deviceId+"",StaticMember.userId+"",sid,cmd,controllerId,setupId,value,modeType+""},true);
	}
	/**
	 * Runs after a pull at the end of the list. It sleeps for two seconds in the background, then
	 * loads the next page on the UI thread.
	 */
	private class GetDataTask extends AsyncTask<Void, Void, String> {

		@Override
		protected String doInBackground(Void... params) {
			try {
				// Simulates a background job.
				Thread.sleep(2000);
			} catch (InterruptedException e) {
			}
			// The result is not used by onPostExecute; it only marks that the wait has finished.
			return "";
		}

		@Override
		protected void onPostExecute(String result) {
			// load the next page
			curPage++;
			// curPage is increased before the call, and isRefresh false stops HttpConn from
			// resetting it, so the request asks for the following page and appends it.
			HttpConn(false, DEVICE_PAGESIZE,true);
		}
	}
}
