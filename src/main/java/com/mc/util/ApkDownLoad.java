/*
 * Downloads a file through the application's shared download service and opens the system package
 * installer on it when the service reports completion. download stores the URL and file name in
 * fields, checks for an SD card, and starts the service with the callback field. The callback
 * later reads FilePath and Filename, so these fields must stay unchanged until the result arrives.
 */
package com.mc.util;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import com.mc.monitor.MainApp;
import com.mc.utils.Download.DownloadCallback;
import com.mc.utils.File.FileUtils;

import java.io.File;

public class ApkDownLoad {
	private Context context;

	public ApkDownLoad(Context c) {
		this.context = c;
	}

	private String Url;
	private String Filename;
	private String FilePath;

	public void download(String url, String filename, String Name,
			boolean isShowDialog) {
		Url = url;
		Filename = filename;

		boolean isSDHave = FileUtils.hasSDCard();// 判断SD卡是否插入
		if (!isSDHave) {
			Toast.makeText(context, "SD卡未插入", Toast.LENGTH_SHORT).show();
		} else {
			FilePath = FileUtils.getFilePath();

			MainApp.theApp.Log.p(Url);
			MainApp.theApp.downloadService.setName(Name);
			MainApp.theApp.downloadService.start(context, Url, Filename,
					FilePath, callback, isShowDialog);
		}

	}

	private DownloadCallback callback = new DownloadCallback() {

		@Override
		public void OnBackResult(Object result) {
			// The service's outcome arrives as the string "finish" or "error"; any other value is
			// ignored.
			if ("finish".equals(result)) {
				Toast.makeText(context, "下载完成", Toast.LENGTH_SHORT).show();
				installApk();
			} else if ("error".equals(result)) {
				Toast.makeText(context, "下载出错", Toast.LENGTH_SHORT).show();
			}
		}
	};

	private void installApk() {
		// FilePath is joined directly to Filename with no separator added; if no file exists at
		// that path, nothing is launched.
		File apkfile = new File(FilePath + Filename);
		if (!apkfile.exists()) {
			return;
		}
		Intent i = new Intent(Intent.ACTION_VIEW);
		i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		i.setDataAndType(Uri.parse("file://" + apkfile.toString()),
				"application/vnd.android.package-archive");
		context.startActivity(i);

	}
}
