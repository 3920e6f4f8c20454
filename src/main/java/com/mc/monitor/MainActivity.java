/*
 * Hosts the app's four main pages as fragments that are added once into one container and then
 * switched by hiding all of them and showing one. The bottom buttons pick the page. A static
 * pageIndex records the chosen page so that setTab or backToMain can choose it from outside, and
 * onResumeFragments applies it each time the activity resumes. Startup also registers a push tag
 * and runs a quiet version check, unless StaticMember.NORMAL_FLAG is 0, in which case
 * WelcomeActivity opens instead and none of that setup runs.
 */
package com.mc.monitor;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import cn.jpush.android.api.JPushInterface;
import cn.jpush.android.api.TagAliasCallback;

import com.mc.monitor.fragment.DeviceFragment;
import com.mc.monitor.fragment.RemoteFragment;
import com.mc.monitor.fragment.UserFragment;
import com.mc.monitor.fragment.WifiFragment;
import com.mc.util.ApkDownLoad;
import com.mc.util.ApplicationList;
import com.mc.util.StaticMember;
import com.mc.utils.Dialog.OkCancelDialog;
import com.mc.utils.Dialog.SingleButtonDialog;
import com.mc.utils.Http.HttpRequest;
import com.mc.utils.Http.HttpRequestCallback;
import com.mc.utils.System.MPackageInfo;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashSet;
import java.util.Set;

public class MainActivity extends FragmentActivity implements
		View.OnClickListener {

	/**
	 * Static handle to the most recently created instance, set in onCreate.
	 */
	public static MainActivity instance = null;
	private Context context;

	private RemoteFragment remoteFragment = new RemoteFragment();
	private WifiFragment wifiFragment = new WifiFragment();
	private DeviceFragment deviceFragment = new DeviceFragment();
	private UserFragment userFragment = new UserFragment();
	FragmentManager fm;

	private Button bottom_remote;
	private Button bottom_wifi;
	private Button bottom_device;
	private Button bottom_user;

	private View userCenterPoint;// 用户中心提示点

	/**
	 * Static, so it outlives a single activity instance; 0 to 3 map to remote, wifi, device and
	 * user, and any other value is shown as remote.
	 */
	private static int pageIndex = 0;// 页码

	/**
	 * Time of the last back press that showed the exit toast; 0 means no such press yet.
	 */
	private long exitTime = 0;// 用户第一次点击之后的时间

	/**
	 * True between onResume and onPause, and public so other code can tell whether this screen is
	 * in the foreground.
	 */
	public static boolean isForeground = true;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		context = this;
		instance = this;

		ApplicationList.getInstance().addActivity(this);
		fm = getSupportFragmentManager();
		findView();

		// With the flag at 0, init is skipped, so no button listeners, fragments, push setup or
		// update check are set up in this instance.
		if (StaticMember.NORMAL_FLAG == 0) {
			Intent intent = new Intent();
			intent.setClass(context, WelcomeActivity.class);
			startActivity(intent);
		} else {
			init();
		}
	}

	private void findView() {
		bottom_remote = (Button) findViewById(R.id.bottom_remote_page);
		bottom_wifi = (Button) findViewById(R.id.bottom_wifi_page);
		bottom_device = (Button) findViewById(R.id.bottom_device_page);
		bottom_user = (Button) findViewById(R.id.bottom_user_page);

		userCenterPoint = findViewById(R.id.user_center_point);
	}

	/**
	 * Must run after findView, because it uses the button fields that findView fills.
	 */
	private void init() {
		// 注册按钮点击事件
		bottom_remote.setOnClickListener(this);
		bottom_wifi.setOnClickListener(this);
		bottom_device.setOnClickListener(this);
		bottom_user.setOnClickListener(this);

		// 各个界面的默认显示
		FragmentTransaction ft = fm.beginTransaction();
		// All four fragments share the same container id and are kept alive together; only their
		// visibility changes afterwards.
		ft.add(R.id.main_fragment, remoteFragment);
		ft.add(R.id.main_fragment, wifiFragment);
		ft.add(R.id.main_fragment, deviceFragment);
		ft.add(R.id.main_fragment, userFragment);

		if (remoteFragment != null) {
			ft.hide(remoteFragment);
		}

		if (wifiFragment != null) {
			ft.hide(wifiFragment);
		}

		if (deviceFragment != null) {
			ft.hide(deviceFragment);
		}

		if (userFragment != null) {
			ft.hide(userFragment);
		}
		// Everything starts hidden here; the visible page is chosen later by onResumeFragments
		// from pageIndex.
		ft.commit();

		// 推送初始化
		JPushInterface.init(getApplicationContext());
		setPushTag();

		// Passing true keeps the check silent unless an update is found.
		doUpdate(context, true);
	}

	// 根据界面，显示相应的页面
	private void showFragment(int id) {
		// Resets every button to its normal image and hides every fragment, then one case shows
		// the chosen page, highlights its button, stores its index and commits.
		FragmentTransaction ft = fm.beginTransaction();

		bottom_remote.setBackgroundResource(R.drawable.bottom_remote_normal);
		bottom_wifi.setBackgroundResource(R.drawable.bottom_wifi_normal);
		bottom_device.setBackgroundResource(R.drawable.bottom_device_normal);
		bottom_user.setBackgroundResource(R.drawable.bottom_user_normal);

		if (remoteFragment != null) {
			ft.hide(remoteFragment);
		}

		if (wifiFragment != null) {
			ft.hide(wifiFragment);
		}

		if (deviceFragment != null) {
			ft.hide(deviceFragment);
		}

		if (userFragment != null) {
			ft.hide(userFragment);
		}

		switch (id) {
		case R.id.bottom_remote_page:
			MainActivity.pageIndex = 0;
			bottom_remote
					.setBackgroundResource(R.drawable.bottom_remote_selected);
			ft.show(remoteFragment);
			ft.commit();
			break;
		case R.id.bottom_wifi_page:
			MainActivity.pageIndex = 1;
			bottom_wifi.setBackgroundResource(R.drawable.bottom_wifi_selected);
			ft.show(wifiFragment);
			ft.commit();
			break;
		case R.id.bottom_device_page:
			MainActivity.pageIndex = 2;
			bottom_device
					.setBackgroundResource(R.drawable.bottom_device_selected);
			ft.show(deviceFragment);
			ft.commit();
			break;
		case R.id.bottom_user_page:
			MainActivity.pageIndex = 3;
			bottom_user.setBackgroundResource(R.drawable.bottom_user_selected);
			ft.show(userFragment);
			ft.commit();
			break;
		// An unknown id leaves every button in its normal image, and the transaction is never
		// committed, so the hide calls do not take effect.
		default:
			break;
		}
	}

	/**
	 * 设置页码
	 * 
	 * @param item
	 */
	public static void setTab(int item) {
		// Only stores the index; the page changes when onResumeFragments next runs.
		MainActivity.pageIndex = item;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.bottom_remote_page:
			showFragment(R.id.bottom_remote_page);
			break;
		case R.id.bottom_wifi_page:
			showFragment(R.id.bottom_wifi_page);
			break;
		case R.id.bottom_device_page:
			showFragment(R.id.bottom_device_page);
			break;
		case R.id.bottom_user_page:
			showFragment(R.id.bottom_user_page);
			break;
		default:
			break;
		}
	}

	/**
	 * 返回到首页activity ，更新底部提示小红点
	 * 
	 * @param context
	 * @param item
	 */
	public static void backToMain(Context context, int item) {
		// Sets pageIndex before starting the activity, so the resumed MainActivity shows that tab.
		Intent intent = new Intent();
		intent.setClass(context, MainActivity.class);
		// CLEAR_TOP removes any activities stacked above an existing MainActivity, so the user
		// returns to it rather than to a new copy.
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		setTab(item);
		context.startActivity(intent);
	}

	// 拦截返回按钮
	@Override
	public void onBackPressed() {
		// From any page but the first, back returns to the remote page instead of leaving.
		if (MainActivity.pageIndex != 0) {
			showFragment(R.id.bottom_remote_page);
		} else {
			// Two presses within 2000 ms send the task to the background. Example: a press at
			// 10000 shows the toast and sets exitTime to 10000; a press at 11500 gives 1500, which
			// is not above 2000, so moveTaskToBack runs.
			if (System.currentTimeMillis() - exitTime > 2000) {
				Toast.makeText(getApplicationContext(),
						getResources().getString(R.string.exit_text),
						Toast.LENGTH_SHORT).show();
				exitTime = System.currentTimeMillis();
			} else // 如果按下按键时间小于2s,则会退到桌面
			{
				moveTaskToBack(false);
				return;
			}
		}
	}
	@Override
	protected void onResumeFragments() {
		super.onResumeFragments();
		// Reapplies the stored page each time fragments resume, which is also how the page set by
		// setTab or backToMain gets shown.
		switch (MainActivity.pageIndex) {
		case 0:
			showFragment(R.id.bottom_remote_page);
			break;
		case 1:
			showFragment(R.id.bottom_wifi_page);
			break;
		case 2:
			showFragment(R.id.bottom_device_page);
			break;
		case 3:
			showFragment(R.id.bottom_user_page);
			break;
		default:
			showFragment(R.id.bottom_remote_page);
			break;
		}
	}
	/**
	 * 调用极光API，设置极光推送TAG
	 */
	private void setPushTag() {
		// Registers StaticMember.pushTag as the device's only push tag; the result arrives
		// asynchronously in gotResult.
		Set<String> tagSet = new HashSet<String>();
		tagSet.add(StaticMember.pushTag);

		JPushInterface.setTags(context, tagSet, new TagAliasCallback() {

			@Override
			public void gotResult(int code, String alias, Set<String> tags) {
				Log.e("responseCode", code + "");
				// Codes not listed here are only logged as the raw number above.
				switch (code) {
				case 0:
					Log.e("tagResult", "设置成功");
					break;
				case 6001:
					Log.e("tagResult", "无效的设置，tag/alias 不应参数都为 null");
					break;
				case 6002:
					Log.e("tagResult", "设置超时");
					break;
				case 6005:
					Log.e("tagResult", "某一个 tag 字符串不合法");
					break;
				case 6008:
					Log.e("tagResult", "tag/alias 超出总长度限制");
					break;
				case 6011:
					Log.e("tagResult", "10s内设置tag或alias大于10次");
					break;
				}
			}
		});
	}

	/**
	 * 软件版本更新
	 * 
	 * @param context
	 * @param isBack
	 *            是否隐藏toast信息
	 */
	public static void doUpdate(final Context context, final boolean isBack) {
		// Posts to the version endpoint and reads the reply in a callback. When isBack is true,
		// fetch failures and the "already latest" dialog are not shown; an available update is
		// always announced.
		HttpRequest httpRequest = new HttpRequest(context,
				new HttpRequestCallback<String>() {
					@Override
					public void onResult(String result) {
						if (result == null) {// 数据获取失败
							if (!isBack) {
								Toast.makeText(context, "数据获取失败！！",
										Toast.LENGTH_SHORT).show();
							}
						} else {// 数据获取成功
							try {
								JSONObject jobj = new JSONObject(result);
								int resultCode = jobj.getInt("code");
								// A code of 0 ends the check silently, even when isBack is false.
								if (resultCode == 0) {// 服务器未返回数据
								} else {// 服务器已返回数据，正确的
									String versionStr = jobj
											.getString("versionCode");
									// An empty versionCode leaves the version at 0, which counts
									// as no update when the installed code is 0 or more.
									double version = 0;
									if (!versionStr.equals("")) {
										version = Double
												.parseDouble(versionStr);
									}
									MPackageInfo packageInfo = new MPackageInfo(
											context);
									int newResult;
									// Both codes are compared as doubles. Example: a server value
									// of "2.1" against an installed "2" gives 2.1 > 2.0, so an
									// update is offered.
									if (version > Double.parseDouble(packageInfo
											.getPackageCode())) {// 有更新
										newResult = 0;
										// Also updates the user page's version display to match
										// the result.
										UserFragment.instance
												.updateVersionShow(true);
									} else {// 没有更新
										newResult = 1;
										UserFragment.instance
												.updateVersionShow(false);
									}
									if (newResult == 0) {
										OkCancelDialog dialog = new OkCancelDialog(
												context,
												"温馨提示",
												"检测到有新版本，请更新最新版本！！！",
												"") {
											@Override
											protected void OnSure() {
												ApkDownLoad apkDownLoad = new ApkDownLoad(
														context);
												try {
													if (!jobj.getString("url")
															.equals("")) {
														apkDownLoad
																.download(
																		jobj.getString("url"),
																		"Monitor.apk",
																		"远程监控平台",
																		true);
													} else {
														Toast.makeText(context,
																"网络异常",
																Toast.LENGTH_SHORT)
																.show();
													}
												} catch (JSONException e) {
													Toast.makeText(context,
															"网络异常",
															Toast.LENGTH_SHORT)
															.show();
													e.printStackTrace();
												}
											}

											@Override
											protected void OnCancel() {
											}
										};
										// The update dialog cannot be dismissed with back; its
										// cancel button does nothing.
										dialog.setCancelable(false);
										dialog.show();
									} else {
										if (!isBack) {
											SingleButtonDialog dialog = new SingleButtonDialog(
													context, "温馨提示", "已是最新版本！") {
												@Override
												protected void OnSure() {
												}
											};
											dialog.show();
										}
									}
								}
							} catch (Exception e) {
								// Any parsing or format error, including a non-numeric version, is
								// treated the same as a failed fetch.
								if (!isBack) {
									Toast.makeText(context, "数据获取失败！！",
											Toast.LENGTH_SHORT).show();
								}
								e.printStackTrace();
							}
						}
					}
				});
		// Sends no parameters; the empty arrays give the request no fields.
		httpRequest.postForJSON(
				"http://www.monitor.example:5017//tools/User/GetVersion.ashx",
				new String[] {}, new String[] {}, false);
	}

	/**
	 * 显示或隐藏底部用户中心的提示点
	 */
	public void updatePointVisible() {
		// Any exception while changing the dot's visibility is swallowed. INVISIBLE hides the dot
		// but keeps its space in the layout.
		try {
			if (StaticMember.msgNumber > 0) {
				userCenterPoint.setVisibility(View.VISIBLE);
			} else {
				userCenterPoint.setVisibility(View.INVISIBLE);
			}
		} catch (Exception e) {
		}
	}

	@Override
	protected void onResume() {
		// Refreshing the dot here picks up msgNumber changes made on other screens, such as
		// MessageActivity clearing it.
		isForeground = true;
		JPushInterface.onResume(getApplicationContext());
		updatePointVisible();
		super.onResume();
	}

	@Override
	protected void onPause() {
		isForeground = false;
		JPushInterface.onPause(getApplicationContext());
		super.onPause();
	}

}
