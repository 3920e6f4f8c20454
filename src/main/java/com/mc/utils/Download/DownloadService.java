package com.mc.utils.Download;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.mc.monitor.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 下载文件到指定目录，通知栏显示进度，结束后回调
 */
public class DownloadService {
	private static final int NOTIFY_ID = 0x3f1;
	private Context appContext;
	private String name = "";
	private Handler handler = new Handler(Looper.getMainLooper());

	public DownloadService(Context context) {
		appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
	}

	/** 通知栏显示的名称 */
	public void setName(String name) {
		this.name = name;
	}

	public void start(Context context, final String url, final String fileName, final String dirPath,
			final DownloadCallback callback, boolean isShowDialog) {
		final NotificationManager manager = (NotificationManager) appContext
				.getSystemService(Context.NOTIFICATION_SERVICE);
		final Notification.Builder builder = new Notification.Builder(appContext)
				.setSmallIcon(R.drawable.home_icon).setContentTitle(name).setOngoing(true);
		final ProgressDialog dialog;
		if (isShowDialog && context instanceof Activity && !((Activity) context).isFinishing()) {
			dialog = new ProgressDialog(context);
			dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			dialog.setMessage(name);
			dialog.setMax(100);
			dialog.show();
		} else {
			dialog = null;
		}
		new Thread() {
			@Override
			public void run() {
				boolean ok = false;
				HttpURLConnection conn = null;
				try {
					new File(dirPath).mkdirs();
					conn = (HttpURLConnection) new URL(url).openConnection();
					conn.setConnectTimeout(10000);
					conn.setReadTimeout(20000);
					int total = conn.getContentLength();
					InputStream in = conn.getInputStream();
					FileOutputStream out = new FileOutputStream(new File(dirPath, fileName));
					byte[] buf = new byte[8192];
					int n, done = 0, shown = -1;
					while ((n = in.read(buf)) != -1) {
						out.write(buf, 0, n);
						done += n;
						final int percent = total > 0 ? (int) (done * 100L / total) : 0;
						if (percent != shown) {
							shown = percent;
							progress(manager, builder, dialog, percent);
						}
					}
					out.close();
					in.close();
					ok = true;
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					if (conn != null) {
						conn.disconnect();
					}
				}
				final Object result = ok ? "finish" : "error";
				handler.post(new Runnable() {
					@Override
					public void run() {
						manager.cancel(NOTIFY_ID);
						if (dialog != null && dialog.isShowing()) {
							dialog.dismiss();
						}
						callback.OnBackResult(result);
					}
				});
			}
		}.start();
	}

	private void progress(final NotificationManager manager, final Notification.Builder builder,
			final ProgressDialog dialog, final int percent) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				builder.setProgress(100, percent, false).setContentText(percent + "%");
				manager.notify(NOTIFY_ID, builder.build());
				if (dialog != null) {
					dialog.setProgress(percent);
				}
			}
		});
	}
}
