/*
 * Runs the user-centre tab of the main screen. It shows the user name, the project and
 * monitor-point counts, the app version and the push mode, and opens the related screens from each
 * menu row. initView starts the profile request through HttpConn when StaticMember.NORMAL_FLAG is
 * 1, and that request's callback passes the data to the UI through handler. The push-mode dialog
 * changes pushType first and then calls setPushHttpConn, which flips the value back if the server
 * call fails. A new avatar is picked from the gallery or camera, handed to ClipImageActivity, and
 * can be sent by UploadHttpConn.
 */
package com.mc.monitor.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.mc.monitor.ClipImageActivity;
import com.mc.monitor.FeedBackActivity;
import com.mc.monitor.LoginActivity;
import com.mc.monitor.MainActivity;
import com.mc.monitor.MessageActivity;
import com.mc.monitor.ModifyPasswordActivity;
import com.mc.monitor.MyMonitorActivity;
import com.mc.monitor.MyProjectActivity;
import com.mc.monitor.R;
import com.mc.util.Base64Coder;
import com.mc.util.ParseURIUtil;
import com.mc.util.StaticMember;
import com.mc.utils.Http.HttpRequest;
import com.mc.utils.Http.HttpRequestCallback;
import com.mc.utils.System.MPackageInfo;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

import org.json.JSONObject;

public class UserFragment extends Fragment implements View.OnClickListener {
	/**
	 * Inflated once and kept across onCreateView calls, so the widgets and listeners set up in
	 * initView survive when the fragment's view is recreated.
	 */
	View view = null;
	private Context context;
	private TextView activityTitle;			//标题
	private ImageButton backBtn;			//返回按钮
	private ImageButton messageBtn;
	private ImageView userFace;				//用户头像
	private View pointView;
	private TextView userName;				//用户名
	private TextView projectNumber;			//我的项目
	private TextView monitorPointNumber;	//我的测点
	private TextView versionText;			//版本更新
	private TextView smsText;				//短信推送
	private TextView messageText;			//信息推送
	private View smsIndicator;				//短信推送选中样式
	private View messageIndicator;				//信息推送选中样式
	
	private RelativeLayout myProjectRow;			//我的项目菜单行
	private RelativeLayout myMonitorPointRow;		//我的测点菜单行
	private RelativeLayout modifyPasswordRow;		//修改密码菜单行
	private RelativeLayout versionUpdateRow;		//版本更新菜单行
	private RelativeLayout feedBackRow;				//意见反馈菜单行
	private RelativeLayout smsPushLayout;			//短信推送布局
	private RelativeLayout messagePushLayout;		//信息推送布局
	private RelativeLayout pushTypeRow;				//推送方式菜单行
	private RelativeLayout logoutRow;				//退出登录菜单行
	
	private TextView messageNumber;		//消息数量
	private TextView pushTypeText;		//推送方式
	private DisplayImageOptions options;	//Universal-image-loader配置项
	private Handler handler;					//Handler对象
	/**
	 * Push mode sent to the server and used to pick the label: 1 shows the message-push text, any
	 * other value shows the SMS text; the dialog only ever sets 0 or 1.
	 */
	private int pushType = 0;					//记录推送方式
	/**
	 * Replaced in initView by the package code from MPackageInfo, shown as "V" plus that value and
	 * sent to the server in HttpConn.
	 */
	private String currentVersion = "1.0";		//当前版本号
	private String imagePath = null;       //图片路径
	//我的项目个数和我的测点个数
	public int projectCount;
	public int monitorCount;
	
	/**
	 * Set to the latest created fragment in onCreate, so other screens can reach its public update
	 * methods without holding a reference.
	 */
	public static UserFragment instance;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		instance = this;
		context = this.getActivity();
		
		// Loader options shared by every avatar load: the default face drawable is shown while
		// loading, for an empty URI and on failure, and RGB_565 uses two bytes per pixel instead
		// of four.
		options = new DisplayImageOptions.Builder()
		.showImageOnLoading(R.drawable.default_user_face)
		.showImageForEmptyUri(R.drawable.default_user_face)
		.showImageOnFail(R.drawable.default_user_face)
		.imageScaleType(ImageScaleType.IN_SAMPLE_INT)
		.cacheInMemory(true)
		.cacheOnDisk(true)
		.bitmapConfig(Bitmap.Config.RGB_565)
		.build();
	}
	
	
	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// A View can have only one parent, so a cached view is detached from its old container
		// before it is returned; otherwise adding it again would throw IllegalStateException.
		if(view == null){
			//装载我的界面
			view = inflater.inflate(R.layout.user_center, null);
			initView(view);
		}else{
			ViewGroup parent = (ViewGroup)view.getParent();
			if(null != parent){
				parent.removeView(view);
			}
		}
		 
		return view;
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);	
	}
	
	/**
	 * 初始化所有控件
	 */
	private void initView(View view){
		activityTitle = (TextView)view.findViewById(R.id.title_bar_name);
		backBtn = (ImageButton)view.findViewById(R.id.title_top_left);
		userFace = (ImageView)view.findViewById(R.id.user_center_image);
		pointView = view.findViewById(R.id.user_center_point);
		userName = (TextView)view.findViewById(R.id.user_center_name);
		projectNumber = (TextView)view.findViewById(R.id.user_center_my_project_number);
		monitorPointNumber = (TextView)view.findViewById(R.id.user_center_my_monitor_point_number);
		versionText = (TextView)view.findViewById(R.id.user_center_version_update_version);
		smsText = (TextView)view.findViewById(R.id.sms_text);
		messageText = (TextView)view.findViewById(R.id.message_text);
		smsIndicator = view.findViewById(R.id.select_view_sms);
		messageIndicator = view.findViewById(R.id.select_view_message);
		
		
		myProjectRow = (RelativeLayout)view.findViewById(R.id.user_center_my_project);
		myMonitorPointRow = (RelativeLayout)view.findViewById(R.id.user_center_my_monitor_point);
		modifyPasswordRow = (RelativeLayout)view.findViewById(R.id.user_center_modify_password);
		versionUpdateRow = (RelativeLayout)view.findViewById(R.id.user_center_version_update);
		feedBackRow = (RelativeLayout)view.findViewById(R.id.user_center_feed_back);
		smsPushLayout = (RelativeLayout)view.findViewById(R.id.sms_indicator);
		messagePushLayout = (RelativeLayout)view.findViewById(R.id.message_indicatior);
		pushTypeRow = (RelativeLayout)view.findViewById(R.id.user_center_push_type);
		pushTypeText = (TextView)view.findViewById(R.id.user_center_push_type_text);
		messageNumber = (TextView)view.findViewById(R.id.message_number);
		messageBtn = (ImageButton)view.findViewById(R.id.message_btn);
		logoutRow = (RelativeLayout)view.findViewById(R.id.user_center_logout);
		//赋值
		activityTitle.setText(getResources().getString(R.string.user_center_text));
		backBtn.setVisibility(View.GONE);
		userName.setText(StaticMember.userName);
		projectNumber.setText("");
		monitorPointNumber.setText("");
		// Placeholder label, in parentheses, shown until the profile response arrives and the
		// handler replaces it with the label for pushType.
		pushTypeText.setText("("+getResources().getString(R.string.sms_push_text)+")");
		MPackageInfo packageInfo = new MPackageInfo(context);
		currentVersion = packageInfo.getPackageCode();
		versionText.setText("V"+currentVersion);
		//监听处理
		myProjectRow.setOnClickListener(this);
		myMonitorPointRow.setOnClickListener(this);
		modifyPasswordRow.setOnClickListener(this);
		versionUpdateRow.setOnClickListener(this);
		feedBackRow.setOnClickListener(this);
		smsPushLayout.setOnClickListener(this);
		messagePushLayout.setOnClickListener(this);
		pushTypeRow.setOnClickListener(this);
		userFace.setOnClickListener(this);
		messageBtn.setOnClickListener(this);
		logoutRow.setOnClickListener(this);
		//Handler对象初始化
		handler = new Handler(){
			
			@Override
			public void handleMessage(Message msg) {
				if(msg.what == 1){
					Bundle bundle = msg.getData();
					try {
						URLDecoder.decode(bundle.getString("company"),"utf-8");
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					}
					
					// The counts are shown bare here, for example projectNum 3 shows "3", while
					// the update methods below show them in parentheses.
					projectCount = bundle.getInt("projectNum");
					projectNumber.setText(projectCount+"");
					monitorCount = bundle.getInt("monitorNum");
					monitorPointNumber.setText(monitorCount+"");
					//设置用户头像
					ImageLoader.getInstance().displayImage("http://monitor.example:5017/"+StaticMember.userFaceUrl, userFace,options);
					
					if(pushType == 1){
						pushTypeText.setText(getResources().getString(R.string.message_push_text));
					}else{
						pushTypeText.setText(getResources().getString(R.string.sms_push_text));
					}
				}else if(msg.what == 2){
					if(pushType == 1){
						pushTypeText.setText(getResources().getString(R.string.message_push_text));
					}else{
						pushTypeText.setText(getResources().getString(R.string.sms_push_text));
					}
				}
				
				super.handleMessage(msg);
			}
		};
		// handler is assigned just above because HttpConn's callback sends its result to it;
		// calling HttpConn before that assignment would reach a null handler.
		if (StaticMember.NORMAL_FLAG==1) {
			HttpConn();
		}
		
	}

	/**
	 * OnClick监听处理
	 */
	@Override
	public void onClick(View v) {
		Intent intent = new Intent();
		switch (v.getId()) {
		
		case R.id.message_btn:
			intent.setClass(context, MessageActivity.class);
			startActivity(intent);
			break;
		case R.id.user_center_image:
			// The position in this list is the request code minus one: item 0 opens the gallery
			// with code 1, and item 1 opens the camera with code 2, and onActivityResult tells
			// them apart by those codes.
			final CharSequence[] items = { "相册", "拍照" };
			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			builder.setItems(items, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int item) {
					Intent intent = new Intent();
					switch (item) {
					case 0:
						intent.setType("image/*");
						intent.setAction(Intent.ACTION_GET_CONTENT);
						startActivityForResult(intent, 1);
						break;
					case 1:
						Intent getImageByCamera = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
						startActivityForResult(getImageByCamera, 2);
						break;
					default:
						break;
					}
				}
			});
			AlertDialog alert = builder.create();
			alert.show();
			break;
		case R.id.user_center_my_project:
			intent.setClass(context, MyProjectActivity.class);
			startActivity(intent);
			break;
		case R.id.user_center_my_monitor_point:
			intent.setClass(context, MyMonitorActivity.class);
			intent.putExtra("from", "home");
			startActivity(intent);
			break;
		case R.id.user_center_modify_password:
			intent.setClass(context,ModifyPasswordActivity.class);
			startActivity(intent);
			break;
		case R.id.user_center_version_update:
			MainActivity.doUpdate(context,false);
			break;
		case R.id.user_center_feed_back:
			intent.setClass(context,FeedBackActivity.class);
			startActivity(intent);
			break;
		case R.id.user_center_push_type:
			final CharSequence[] pushItems = {getResources().getString(R.string.sms_push_text),getResources().getString(R.string.message_push_text) };
			AlertDialog.Builder pushBuilder = new AlertDialog.Builder(context);
			// pushType is set before setPushHttpConn is called because that method sends the
			// current field value. Picking the mode already in use sends nothing.
			pushBuilder.setItems(pushItems, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int item) {
					switch (item) {
					case 0:
						if(pushType != 0){
							pushType = 0;
							setPushHttpConn();
						}
						break;
					case 1:
						if(pushType != 1){
							pushType = 1;
							setPushHttpConn();
						}
						break;
					default:
						break;
					}
				}
			});
			AlertDialog pushAlert = pushBuilder.create();
			pushAlert.show();
			break;
		case R.id.user_center_logout:
			// Logout clears the normal-login flag and the "temp_info" preferences, opens the login
			// screen, resets the main tab to 0 and finishes MainActivity, which hosts this
			// fragment.
			StaticMember.NORMAL_FLAG = 0;
			context.getSharedPreferences("temp_info", Context.MODE_PRIVATE).edit().clear().commit();
			intent.setClass(context, LoginActivity.class);
			startActivity(intent);
			MainActivity.setTab(0);
			MainActivity.instance.finish();
			
			break;
		}
	}
	
	/**
	 * 拍照或相册后回调
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data){
		super.onActivityResult(requestCode, resultCode, data);
		//可以根据多个请求代码来作相应的操作
		if(resultCode == Activity.RESULT_OK) {
			if(requestCode == 1){
				// The gallery branch passes the content URI to ClipImageActivity as the "album"
				// string extra and also stores the resolved file path in imagePath.
				Uri uri = data.getData();
				Log.e("uri",uri.toString());
				imagePath = ParseURIUtil.getImageAbsolutePath(getActivity(), uri);
				Intent intent = new Intent();
				intent.setClass(context, ClipImageActivity.class);
				intent.putExtra("album", uri.toString());
				startActivity(intent);
			}else if (requestCode == 2) {
				// Without mounted external storage the camera image cannot be saved, so the method
				// returns without opening the clip screen.
				if (!Environment.getExternalStorageState().equals(
						Environment.MEDIA_MOUNTED)) {
					Log.i("TestFile", "SD card is not avaiable/writeable right now.");
					return;
				} else {
					// With no output location given, ACTION_IMAGE_CAPTURE returns only a small
					// bitmap in the "data" extra; that bitmap is what gets saved here.
					Bitmap b = (Bitmap) data.getExtras().get("data");
					FileOutputStream fos = null;
					File file = new File(Environment
							.getExternalStorageDirectory().getAbsolutePath()
							+ "/MonitorImage/");
					// mkdirs creates the MonitorImage folder if it is missing; the file is named
					// after the user, so each capture overwrites the previous one, for example
					// MonitorImage/<userName>.jpg.
					file.mkdirs();
					String fileName = Environment
							.getExternalStorageDirectory().getAbsolutePath()
							+ "/MonitorImage/"
							+ StaticMember.userName+".jpg";
					try {
						fos = new FileOutputStream(fileName);
						b.compress(Bitmap.CompressFormat.JPEG, 100, fos);
					} catch (FileNotFoundException e) {
						e.printStackTrace();
					} finally {
						// 文件未能打开时流为空
						if (fos != null) {
							try {
								fos.flush();
								fos.close();
							} catch (IOException e) {
								e.printStackTrace();
							}
						}
					}
					
					// The clip screen still opens if writing failed, with the path of a file that
					// may be missing or old.
					imagePath = fileName;
					Intent intent = new Intent();
					intent.setClass(context, ClipImageActivity.class);
					intent.putExtra("camera", fileName);
					startActivity(intent);
				}
			}
		}
	}
	
	/**
	 * 设置用户头像
	 * @param bitmap
	 */
	public void setUserFace(Bitmap bitmap){
		// Public so the clip flow can show the new avatar at once, before the next profile load.
		userFace.setImageBitmap(bitmap);
	}
	
	/**
	 * 更新我的项目个数显示
	 */
	public void updateProjectNumber(){
		// Adds one to the count loaded from the server and shows it in parentheses: for example 3
		// becomes "(4)".
		projectCount++;
		projectNumber.setText("("+projectCount+")");
	}
	
	/**
	 * 更新我的测点个数显示
	 */
	public void updateMonitorNumber(){
		monitorCount++;
		monitorPointNumber.setText("("+monitorCount+")");
	}
	
	/**
	 * 版本更新显示
	 * @param isShow
	 */
	public void updateVersionShow(boolean isShow){
		// pointView is a marker on the version row, shown when an update is available and hidden
		// otherwise.
		if(isShow){
			pointView.setVisibility(View.VISIBLE);
		}else{
			pointView.setVisibility(View.GONE);
		}
	}
	
	/**
	 * 连接服务器获取用户信息
	 */
	public void HttpConn(){
		// Posts userId and currentVersion, reads the first object of the "entitys" array, and
		// sends its fields to handler as message 1. A response whose code is not 1 is dropped
		// without a message.
		HttpRequest httpRequest = new HttpRequest(context, new HttpRequestCallback<String>() {

			@Override
			public void onResult(String result) {
				if (result == null) {
					Toast.makeText(context, "数据获取失败！！", Toast.LENGTH_SHORT)
					.show();
				} else {
					try {
						JSONObject json = new JSONObject(result);
						int resultCode = json.getInt("code");
						if (resultCode == 1) {
							JSONObject jobj = json.getJSONArray("entitys").getJSONObject(0);
							StaticMember.userFaceUrl = jobj.getString("face");
							Bundle bundle = new Bundle();
							bundle.putString("trueName", jobj.getString("trueName"));
							bundle.putString("company",jobj.getString("company"));
							bundle.putString("face",jobj.getString("face"));
							bundle.putInt("projectNum",jobj.getInt("projectNum"));
							bundle.putInt("monitorNum",jobj.getInt("monitorNum"));
							bundle.putInt("isLatestVersion",jobj.getInt("isLatestVersion"));
							
							// pushType is set here, before the message is sent, so handleMessage
							// picks the label for the mode saved on the server.
							pushType = jobj.getInt("push");
							StaticMember.userFaceUrl = jobj.getString("face");
							
							Message msg = new Message();
							msg.what = 1;
							msg.setData(bundle);
							handler.sendMessage(msg);
							
						} 
					} catch (Exception e) {
						Toast.makeText(context,"数据获取失败！！", Toast.LENGTH_SHORT).show();
						e.printStackTrace();
					}
				}
			}

		});
		httpRequest.postForJSON("http://monitor.example:5017//tools/User/UserShow.ashx",
				new String[] { "userId", "currentVersion"},
				new String[] {""+StaticMember.userId, currentVersion}, false);

	}
	
	/**
	 * 连接服务器设置推送方式
	 */
	public void setPushHttpConn(){
		// Sends the pushType already chosen in the dialog. Because only 0 and 1 are used, flipping
		// the value on failure restores the mode from before: a change from 0 to 1 that fails sets
		// it back to 0.
		HttpRequest httpRequest = new HttpRequest(context, new HttpRequestCallback<String>() {

			@Override
			public void onResult(String result) {
				// A null result, a code other than 1 and a parse error all restore the old mode
				// and leave the label alone; only success sends message 2 to refresh it.
				if (result == null) {
					if(pushType == 1){
						pushType = 0;
					}else{
						pushType = 1;
					}
					
					Toast.makeText(context, "数据获取失败！！", Toast.LENGTH_SHORT)
							.show();
				} else {
					try {
						JSONObject json = new JSONObject(result);
						int resultCode = json.getInt("code");
						if (resultCode == 1) {
							Toast.makeText(context,getResources().getString(R.string.setup_success_text), Toast.LENGTH_SHORT).show();
							
							Message msg = new Message();
							msg.what = 2;
							handler.sendMessage(msg);
							
						} else {
							if(pushType == 1){
								pushType = 0;
							}else{
								pushType = 1;
							}
							
							Toast.makeText(context,getResources().getString(R.string.setup_fail_text), Toast.LENGTH_SHORT).show();
						}
					} catch (Exception e) {
						if(pushType == 1){
							pushType = 0;
						}else{
							pushType = 1;
						}
						Toast.makeText(context,"设置失败！！", Toast.LENGTH_SHORT).show();
						e.printStackTrace();
					}
				}
			}

		});
		httpRequest.postForJSON("http://monitor.example:5017//tools/User/UpdatePush.ashx",
				new String[] { "userId", "pushType" },
				new Object[] { ""+StaticMember.userId, pushType },true);

	}
	
	/**
	 * 连接服务器上传用户头像图片
	 */
	private ProgressDialog mpDialog;
	/**
	 * Sends the avatar as Base64 text from Base64Coder.encodeLines after JPEG compression at
	 * quality 100; a null bitmap sends an empty photo string.
	 */
	public void UploadHttpConn(Bitmap bitmap){
		HttpRequest httpRequest = new HttpRequest(context, new HttpRequestCallback<String>() {

			@Override
			public void onResult(String result) {
				// The progress dialog is dismissed before the result is checked, so it closes on
				// success, on failure and on a null result.
				mpDialog.dismiss();
				if (result == null) {
					Toast.makeText(context, "数据获取失败！！", Toast.LENGTH_SHORT)
							.show();
				} else {
					try {
						JSONObject json = new JSONObject(result);
						int resultCode = json.getInt("code");
						if (resultCode == 1) {
							Toast.makeText(context,getResources().getString(R.string.upload_success_text), Toast.LENGTH_SHORT).show();
						} else {
							Toast.makeText(context,getResources().getString(R.string.upload_fail_text), Toast.LENGTH_SHORT).show();
						}
					} catch (Exception e) {
						Toast.makeText(context,"上传失败！！", Toast.LENGTH_SHORT).show();
						e.printStackTrace();
					}
				}
			}

		});
		
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		String photo = "";
		if(bitmap != null){
			bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);
			byte[] b = baos.toByteArray();
			photo = new String(Base64Coder.encodeLines(b));
		}
		
		
		httpRequest.postForJSON("http://monitor.example:5017//tools/User/UserUploadPhoto.ashx",
				new String[] { "userId", "photo" },
				new String[] { ""+StaticMember.userId, photo},true);
		// The spinner can be cancelled by the user; its cancel listener does nothing, so
		// cancelling only hides the dialog and the upload result is still handled by the callback.
		mpDialog = new ProgressDialog(context);
		mpDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		mpDialog.setMessage("正在上传...");
		mpDialog.setIndeterminate(false);
		mpDialog.setCancelable(true);
		mpDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialogInterface) {
			}
		});
		mpDialog.show();
		
	}
	
	@Override
	public void onResume() {
		super.onResume();
	}

}
