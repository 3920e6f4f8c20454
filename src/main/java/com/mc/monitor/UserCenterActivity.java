/*
 * Shows the signed-in user's profile screen. It loads the project count, monitor-point count, face
 * image and push setting from the server, lets the user change the push type or pick a new face
 * photo, opens related screens, and handles logout. HTTP callbacks parse the JSON reply and pass
 * results to the Handler as message 1 (profile data) or message 2 (push change saved), and the
 * Handler then updates the views. The dialog, setPushHttpConn and its callback all share pushType:
 * the dialog writes the new value first, the request reads it, and each failure path flips it
 * back. The static instance field exposes the latest activity so its public methods can be called
 * from outside.
 */
package com.mc.monitor;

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
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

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

/**
 * Acts as the single click listener for every row and button that init registers, and onClick
 * dispatches by view id.
 */
public class UserCenterActivity extends Activity implements View.OnClickListener
{
	View view = null;
	/**
	 * Built once in onCreate and reused for every face load, so the default face drawable shows
	 * while loading, for an empty URL and on failure.
	 */
	private DisplayImageOptions options;
	private TextView activityTitle, userName, projectNumber, monitorPointNumber, versionText;
	private TextView smsText, messageText;
	private ImageButton backBtn ,messageBtn;
	private ImageView userFace;
	private RelativeLayout myProjectRow, myMonitorPointRow, modifyPasswordRow;
	private RelativeLayout versionUpdateRow,feedBackRow;
	private RelativeLayout smsPushLayout, messagePushLayout; // 推送方式
	private RelativeLayout logoutRow,wifiLinkRow;
	private RelativeLayout pushTypeRow; // 推送类型
	private TextView pushTypeText; // 推送类型
	private String imagePath;
	private Context context;
	private Handler handler;
	/**
	 * Assigned in onCreate, so it points at the most recently created instance.
	 */
	public static UserCenterActivity instance;
	/**
	 * Created only in UploadHttpConn and dismissed in that upload's callback.
	 */
	private ProgressDialog mpDialog;
	private View smsIndicator, messageIndicator;
	/**
	 * The value 1 means message push, and anything else is shown as SMS push. It is written by the
	 * push dialog and by the HttpConn reply, and it is sent as the pushType parameter.
	 */
	private int pushType = 0;
	private View pointView;
	private TextView messageNumber;
	/**
	 * Replaced in init by the package code from MPackageInfo and sent to the server as
	 * currentVersion.
	 */
	private String currentVersion = "1.0";

	/**
	 * Both counts are set from the server reply in the handler and then bumped locally by
	 * updateProjectNumber and updateMonitorNumber.
	 */
	public int monitorCount; // 监测点数目
	public int projectCount; // 项目数目

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.user_center);
		instance = this;
		context = this;

		// IN_SAMPLE_INT downsamples by a power of two, and RGB_565 uses 2 bytes per pixel instead
		// of 4, which keeps face bitmaps small in the memory and disk caches.
		options = new DisplayImageOptions.Builder().showImageOnLoading(R.drawable.default_user_face)
				.showImageForEmptyUri(R.drawable.default_user_face)
				.showImageOnFail(R.drawable.default_user_face)
				.imageScaleType(ImageScaleType.IN_SAMPLE_INT) 
				.cacheInMemory(true)
				.cacheOnDisk(true)
				.bitmapConfig(Bitmap.Config.RGB_565).build();
		// Must run after setContentView because init looks up every view by id.
		init();
	}

	private void init()
	{
		activityTitle = (TextView) findViewById(R.id.title_bar_name);
		backBtn = (ImageButton) findViewById(R.id.title_top_left);
		userFace = (ImageView) findViewById(R.id.user_center_image);
		pointView = findViewById(R.id.user_center_point);
		userName = (TextView) findViewById(R.id.user_center_name);
		projectNumber = (TextView) findViewById(R.id.user_center_my_project_number);
		monitorPointNumber = (TextView) findViewById(R.id.user_center_my_monitor_point_number);
		versionText = (TextView) findViewById(R.id.user_center_version_update_version);

		smsText = (TextView) findViewById(R.id.sms_text);
		messageText = (TextView) findViewById(R.id.message_text);
		smsIndicator = findViewById(R.id.select_view_sms);
		messageIndicator = findViewById(R.id.select_view_message);

		myProjectRow = (RelativeLayout) findViewById(R.id.user_center_my_project);
		myMonitorPointRow = (RelativeLayout) findViewById(R.id.user_center_my_monitor_point);
		modifyPasswordRow = (RelativeLayout) findViewById(R.id.user_center_modify_password);
		versionUpdateRow = (RelativeLayout) findViewById(R.id.user_center_version_update);
		feedBackRow = (RelativeLayout) findViewById(R.id.user_center_feed_back);
		smsPushLayout = (RelativeLayout) findViewById(R.id.sms_indicator);
		messagePushLayout = (RelativeLayout) findViewById(R.id.message_indicatior);
		pushTypeRow = (RelativeLayout) findViewById(R.id.user_center_push_type);
		pushTypeText = (TextView) findViewById(R.id.user_center_push_type_text);
		messageNumber = (TextView) findViewById(R.id.message_number);
		messageBtn = (ImageButton) findViewById(R.id.message_btn);
		logoutRow = (RelativeLayout) findViewById(R.id.user_center_logout);
		wifiLinkRow = (RelativeLayout) findViewById(R.id.user_center_wifi_link);

		activityTitle.setText(getResources().getString(R.string.user_center_text));
		userName.setText(StaticMember.userName);
		// The counts stay blank until the message 1 reply fills them in.
		projectNumber.setText("");
		monitorPointNumber.setText("");
		pushTypeText.setText("(" + getResources().getString(R.string.sms_push_text) + ")");
		MPackageInfo packageInfo = new MPackageInfo(context);
		currentVersion= packageInfo.getPackageCode();
		// Shows the package code with a V prefix, so a code of "12" is shown as "V12".
		versionText.setText("V" +currentVersion);
		// Shows or hides pointView according to StaticMember.hasUpdate.
		updateVersionShow(StaticMember.hasUpdate);

		backBtn.setOnClickListener(this);
		myProjectRow.setOnClickListener(this);
		myMonitorPointRow.setOnClickListener(this);
		modifyPasswordRow.setOnClickListener(this);
		versionUpdateRow.setOnClickListener(this);
		feedBackRow.setOnClickListener(this);
		smsPushLayout.setOnClickListener(this);
		messagePushLayout.setOnClickListener(this);
		pushTypeRow.setOnClickListener(this);
		wifiLinkRow.setOnClickListener(this);

		userFace.setOnClickListener(this);
		messageBtn.setOnClickListener(this);
		logoutRow.setOnClickListener(this);

		// Created on the UI thread in init, so handleMessage runs there and can touch views that
		// the HTTP callbacks only hand data to.
		handler = new Handler()
		{
			public void handleMessage(Message msg)
			{
				// 获取数据的消息
				if (msg.what == 1)
				{
					Bundle bundle = msg.getData();
					try
					{
						URLDecoder.decode(bundle.getString("company"), "utf-8");
					}
					catch (UnsupportedEncodingException e)
					{
						e.printStackTrace();
					}
					// The counts are kept in fields so that later local increments start from the
					// server value.
					projectCount = bundle.getInt("projectNum");
					projectNumber.setText(projectCount + "");
					monitorCount = bundle.getInt("monitorNum");
					monitorPointNumber.setText(monitorCount + "");

					// StaticMember.userFaceUrl was set by HttpConn before it sent this message, so
					// the relative face path is appended to the server base address.
					ImageLoader.getInstance().displayImage(
							"http://www.monitor-server.example:5017/" + StaticMember.userFaceUrl, userFace,
							options);
					// pushType was written by the HttpConn callback before the message was sent,
					// so the label matches the server setting.
					if (pushType == 1)
					{
						pushTypeText.setText(getResources().getString(R.string.message_push_text));
					}
					else
					{
						pushTypeText.setText(getResources().getString(R.string.sms_push_text));
					}
				}
				// 设置推送消息的回调
				else if (msg.what == 2)
				{
					// Message 2 is sent only after the server confirms a push change, so the label
					// changes only on success.
					if (pushType == 1)
					{
						pushTypeText.setText(getResources().getString(R.string.message_push_text));
					}
					else
					{
						pushTypeText.setText(getResources().getString(R.string.sms_push_text));
					}
				}
				super.handleMessage(msg);
			}
		};
		// A NORMAL_FLAG of 0 is the state that logout sets. In that state the welcome screen is
		// started instead of fetching the profile.
		if (StaticMember.NORMAL_FLAG == 0)
		{
			Intent intent = new Intent();
			intent.setClass(context, WelcomeActivity.class);
			startActivity(intent);
		}
		else
		{
			HttpConn();
		}

	}

	@Override
	public void onClick(View v)
	{
		// One intent is shared by the cases, and each case sets its own target class.
		Intent intent = new Intent();
		switch (v.getId())
		{
			case R.id.title_top_left:
				finish();
				break;
			case R.id.message_btn:
				intent.setClass(context, MessageActivity.class);
				startActivity(intent);
				break;
			case R.id.user_center_image:

				// Item 0 (album) starts request code 1 and item 1 (camera) starts request code 2.
				// onActivityResult branches on these codes.
				final CharSequence[] items =
				{ "相册", "拍照" };
				AlertDialog.Builder builder = new AlertDialog.Builder(context);
				builder.setItems(items, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int item)
					{
						Intent intent = new Intent();
						switch (item)
						{
							case 0:
								intent.setType("image/*");
								intent.setAction(Intent.ACTION_GET_CONTENT);
								startActivityForResult(intent, 1);
								break;
							case 1:
								Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
								startActivityForResult(cameraIntent, 2);// 启动照相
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
				// Tells MyMonitorActivity that it was opened from here, with the value "home".
				intent.putExtra("from", "home");
				startActivity(intent);
				break;
			case R.id.user_center_wifi_link:
				intent.setClass(context, WifiControlActivity.class);
				startActivity(intent);
				break;
			case R.id.user_center_modify_password:
				intent.setClass(context, ModifyPasswordActivity.class);
				startActivity(intent);
				break;
			case R.id.user_center_version_update:

				// The version check is delegated to HomeActivity.doUpdate with false as its second
				// argument.
				HomeActivity.doUpdate(context,false);

				break;
			case R.id.user_center_feed_back:
				intent.setClass(context, FeedBackActivity.class);
				startActivity(intent);

				break;
			case R.id.user_center_push_type:
				// The item order matches the pushType values: index 0 is SMS and index 1 is
				// message push.
				final CharSequence[] pushTypeItems =
				{ getResources().getString(R.string.sms_push_text),
						getResources().getString(R.string.message_push_text) };
				AlertDialog.Builder pushTypeBuilder = new AlertDialog.Builder(context);
				pushTypeBuilder.setItems(pushTypeItems, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int item)
					{
						switch (item)
						{
							case 0:
								// A request is sent only when the choice differs from the current
								// value. pushType is set first because setPushHttpConn reads it
								// for the request, and its failure paths rely on the value having
								// just been flipped.
								if (pushType != 0)
								{
									pushType = 0;
									setPushHttpConn();
								}
								break;
							case 1:
								if (pushType != 1)
								{
									pushType = 1;
									setPushHttpConn();
								}
								break;
						}
					}
				});
				AlertDialog pushTypeAlert = pushTypeBuilder.create();
				pushTypeAlert.show();
				break;

			case R.id.user_center_logout:
				// Logout clears the flag that init checks, wipes the temp_info preferences, opens
				// the login screen, and finishes both the home activity (through its static
				// instance) and this one.
				StaticMember.NORMAL_FLAG = 0;
				context.getSharedPreferences("temp_info", Context.MODE_PRIVATE).edit().clear().commit();
				intent.setClass(context, LoginActivity.class);
				startActivity(intent);
				HomeActivity.instance.finish();
				finish();
				break;

		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		// 如果有数据返回
		if (resultCode == RESULT_OK)
		{
			// 选择相册
			if (requestCode == 1)
			{
				Uri uri = data.getData();
				Log.e("uri", uri.toString());
				// The resolved path goes into imagePath, but ClipImageActivity receives the raw
				// URI string under the "album" extra.
				imagePath = ParseURIUtil.getImageAbsolutePath(this, uri);
				Intent intent = new Intent();
				intent.setClass(context, ClipImageActivity.class);
				intent.putExtra("album", uri.toString());
				startActivity(intent);

			}
			else if (requestCode == 2)
			{
				Bundle extras = data.getExtras();
				// The camera returns its bitmap in the "data" extra.
				Bitmap bitmap = (Bitmap) extras.get("data");
				 Uri uri;
				String path;
				if(data.getData()!=null)
				{
					uri = data.getData();
				}
				else {
					path= MediaStore.Images.Media.insertImage(getContentResolver(), bitmap, null, null);//把原数据添加到系统图库中
					uri = path == null ? null : Uri.parse(path);
				}
				// Resolved before the storage check, so a URI inserted above stays in the media
				// store even when this method returns early.
				String imageUrl = ParseURIUtil.getImageAbsolutePath(this, uri);
				// 检测sd是否可用
				String state = Environment.getExternalStorageState();
				// If external storage is not mounted, the method returns without saving a file or
				// opening the clip screen.
				if (!state.equals(Environment.MEDIA_MOUNTED))
				{
					Log.i("TestFile", "SD card is not avaiable/writeable right now.");
					return;
				}

				// The file name depends only on the user name, so each capture overwrites the last
				// one; for user "li" the file is MonitorImage/li.jpg under external storage.
				String fileName = Environment.getExternalStorageDirectory().getAbsolutePath() + "/MonitorImage/";
				File destDir = new File(fileName);
				destDir.mkdirs();
				fileName =fileName +StaticMember.userName	+ ".jpg"; // 取照片路径

				FileOutputStream fos = null;
				try
				{
					fos = new FileOutputStream(fileName);
					// Quality 100 keeps the most JPEG detail at the cost of file size.
					bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);

				}
				catch (FileNotFoundException e)
				{
					e.printStackTrace();
				}
				finally
				{
					// The stream is flushed and closed in finally, so it is released even after a
					// FileNotFoundException leaves fos null or set.
					if (fos != null)
					{
						try
						{
							fos.flush();
							fos.close();
						}
						catch (IOException e)
						{
							e.printStackTrace();
						}
					}
				}
				imagePath = fileName;

				Intent intent = new Intent();
				intent.setClass(context, ClipImageActivity.class);
				// ClipImageActivity receives the media path resolved from the URI under the
				// "camera" extra, not the file saved above.
				intent.putExtra("camera", imageUrl);
				startActivity(intent);
			}
		}
	}

	/**
	 * Public so that code holding instance can replace the displayed face with a new bitmap.
	 */
	public void setUserFace(Bitmap bitmap)
	{
		userFace.setImageBitmap(bitmap);
	}

	/**
	 * Adds one to the count from the server and shows the result, so 3 becomes 4.
	 */
	public void updateProjectNumber()
	{
		projectCount++;
		projectNumber.setText(projectCount + "");
	}

	public void updateMonitorNumber()
	{
		monitorCount++;
		monitorPointNumber.setText(monitorCount + "");
	}
	/**
	 * Uses GONE rather than INVISIBLE, so the hidden view takes no layout space.
	 */
	public void updateVersionShow(boolean isShow)
	{
		if(isShow)
		{
			pointView.setVisibility(View.VISIBLE);
		}
		else {
			pointView.setVisibility(View.GONE);
		}
	}

	/**
	 * Posts userId and currentVersion. On code 1 it reads the first element of entitys, stores the
	 * face URL and pushType, and sends message 1. A null result or a parse error shows a toast,
	 * and any other code is ignored.
	 */
	public void HttpConn()
	{
		HttpRequest httpRequest = new HttpRequest(context, new HttpRequestCallback<String>()
		{
			@Override
			public void onResult(String result)
			{
				if (result == null)
				{
					Toast.makeText(context, "数据获取失败！！", Toast.LENGTH_SHORT).show();
				}
				else
				{
					int resultCode = 0;
					try
					{
						JSONObject json = new JSONObject(result);
						resultCode = json.getInt("code");
						if (resultCode == 1 )
						{
							// Only the first entity is used. getJSONArray or getJSONObject throws
							// if it is missing, which lands in the catch below.
							JSONObject jobj = json.getJSONArray("entitys").getJSONObject(0);
							StaticMember.userFaceUrl = jobj.getString("face");
							Bundle bundle = new Bundle();
							bundle.putString("trueName", jobj.getString("trueName"));
							bundle.putString("company", jobj.getString("company"));
							bundle.putString("face", jobj.getString("face"));
							bundle.putInt("projectNum", jobj.getInt("projectNum"));
							bundle.putInt("monitorNum", jobj.getInt("monitorNum"));
							bundle.putInt("isLatestVersion", jobj.getInt("isLatestVersion")); 
							// Written here, before the message is sent, because the handler reads
							// pushType to choose the label.
							pushType = jobj.getInt("push");
							StaticMember.userFaceUrl = jobj.getString("face");
							Message msg = new Message();
							msg.what = 1;
							msg.setData(bundle);
							handler.sendMessage(msg);
						}

					}
					catch (Exception e)
					{
						Toast.makeText(context, "数据获取失败！！", Toast.LENGTH_SHORT).show();
						e.printStackTrace();
					}
				}
			}
		});

		httpRequest.postForJSON("http://www.monitor-server.example:5017//tools/User/UserShowV2.ashx",
				new String[]
				{"userId","currentVersion"}, new String[]
				{ StaticMember.userId + "" ,currentVersion}, false);
	}

	/**
	 * Sends the current pushType. On success it shows a toast and sends message 2. A null result,
	 * a code other than 1, or an exception flips pushType between 0 and 1, which restores the
	 * value it had before the dialog changed it. For example, if pushType was 0, the user picks 1
	 * and the server replies with code 0, it goes back to 0.
	 */
	public void setPushHttpConn()
	{
		HttpRequest httpRequest = new HttpRequest(context, new HttpRequestCallback<String>()
		{
			@Override
			public void onResult(String result)
			{
				if (result == null)
				{
					if (pushType == 1)
					{
						pushType = 0;
					}
					else
					{
						pushType = 1;
					}
					Toast.makeText(context, "数据获取失败！！", Toast.LENGTH_SHORT).show();
				}
				else
				{
					int resultCode = 0;
					try
					{
						JSONObject json = new JSONObject(result);
						resultCode = json.getInt("code");
						if (resultCode == 1)
						{
							Toast.makeText(context,
									getResources().getString(R.string.setup_success_text), Toast.LENGTH_SHORT).show();
							Message msg = new Message();
							msg.what = 2;
							handler.sendMessage(msg);
						}
						else
						{
							if (pushType == 1)
							{
								pushType = 0;
							}
							else
							{
								pushType = 1;
							}
							Toast.makeText(context,
									getResources().getString(R.string.setup_fail_text), Toast.LENGTH_SHORT).show();
						}
					}
					catch (Exception e)
					{
						if (pushType == 1)
						{
							pushType = 0;
						}
						else
						{
							pushType = 1;
						}
						Toast.makeText(context, "设置失败！！", Toast.LENGTH_SHORT).show();
						e.printStackTrace();
					}
				}
			}
		});

		httpRequest.postForJSON("http://www.monitor-server.example:5017//tools/User/UpdatePush.ashx",
				new String[]
				{ "userId", "pushType" }, new Object[]
				{ StaticMember.userId + "", pushType }, true);
	}

	/**
	 * Encodes the bitmap as a quality-100 JPEG with Base64Coder.encodeLines and posts it as the
	 * photo field. A null bitmap sends an empty string.
	 */
	public void UploadHttpConn(Bitmap bitmap)
	{
		HttpRequest httpRequest = new HttpRequest(context, new HttpRequestCallback<String>()
		{
			@Override
			public void onResult(String result)
			{
				// Closes the spinner shown below before any result toast.
				mpDialog.dismiss();
				if (result == null)
				{
					Toast.makeText(context, "数据获取失败！！", Toast.LENGTH_SHORT).show();
				}
				else
				{
					int resultCode = 0;
					try
					{
						JSONObject json = new JSONObject(result);
						resultCode = json.getInt("code");
						if (resultCode == 1)
						{
							Toast.makeText(context,
									getResources().getString(R.string.upload_success_text), Toast.LENGTH_SHORT).show();
						}
						else
						{

							Toast.makeText(context,
									getResources().getString(R.string.upload_fail_text), Toast.LENGTH_SHORT).show();
						}
					}
					catch (Exception e)
					{
						Toast.makeText(context, "上传失败！！", Toast.LENGTH_SHORT).show();
						e.printStackTrace();
					}
				}
			}
		});

		String imageString = "";
		if (bitmap != null)
		{
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);
			byte[] b = baos.toByteArray();
			imageString = new String(Base64Coder.encodeLines(b));
		}
		httpRequest.postForJSON("http://www.monitor-server.example:5017//tools/User/UserUploadPhoto.ashx",
				new String[]
				{ "userId", "photo" }, new String[]
				{ StaticMember.userId + "", imageString }, true);
		// The spinner is created and shown after the request is issued. It can be cancelled, and
		// its cancel listener does nothing.
		mpDialog = new ProgressDialog(context);
		mpDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		mpDialog.setMessage("正在上传...");
		mpDialog.setIndeterminate(false);
		mpDialog.setCancelable(true);
		mpDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
		{
			@Override
			public void onCancel(DialogInterface dialogInterface)
			{

			}
		});
		mpDialog.show();
	}
	@Override
	public void onResume()
	{
		super.onResume();
	}
}
