/*
 * Runs a Download and mirrors its progress in an ongoing notification and, when asked, a
 * horizontal progress dialog; when the result arrives both are removed and the result is passed on
 * to the caller's callback.
 */
package com.mc.utils.Download;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;

import com.mc.monitor.R;

/**
 * 下载文件到指定目录，通知栏显示进度，结束后回调
 */
public class DownloadService {
	/**
	 * Fixed id, so every download started through this class updates the same notification.
	 */
	private static final int NOTIFY_ID = 0x3f1;
	private Context appContext;
	private String name = "";

	public DownloadService(Context context) {
		// Falls back to the given context when it has no application context.
		appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
	}

	/** 通知栏显示的名称 */
	public void setName(String name) {
		this.name = name;
	}

	public void start(Context context, String url, String fileName, String dirPath,
			final DownloadCallback callback, boolean isShowDialog) {
		final NotificationManager manager = (NotificationManager) appContext
				.getSystemService(Context.NOTIFICATION_SERVICE);
		final Notification.Builder builder = new Notification.Builder(appContext)
				.setSmallIcon(R.drawable.home_icon).setContentTitle(name).setOngoing(true);
		final ProgressDialog dialog;
		// The dialog needs a live Activity; otherwise progress shows only in the notification.
		if (isShowDialog && context instanceof Activity && !((Activity) context).isFinishing()) {
			dialog = new ProgressDialog(context);
			dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			dialog.setMessage(name);
			dialog.setMax(100);
			dialog.show();
		} else {
			dialog = null;
		}
		new Download(context, url, dirPath, fileName).onStart(new DownloadCallback() {
			@Override
			public void OnBackResult(Object result) {
				// Runs on the main thread for both "finish" and "error", so notification and
				// dialog are cleared either way.
				manager.cancel(NOTIFY_ID);
				if (dialog != null && dialog.isShowing()) {
					dialog.dismiss();
				}
				callback.OnBackResult(result);
			}
		}, new DownloadingCallback() {
			@Override
			public void OnStart() {
			}

			@Override
			public void OnDownloading(Object result) {
				// Download posts the percent as a boxed int, on the same scale as the maximum of
				// 100 used here.
				int percent = (Integer) result;
				builder.setProgress(100, percent, false).setContentText(percent + "%");
				manager.notify(NOTIFY_ID, builder.build());
				if (dialog != null) {
					dialog.setProgress(percent);
				}
			}

			@Override
			public void OnFinish() {
			}
		}, true);
	}
}
