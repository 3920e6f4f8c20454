/*
 * Downloads one URL into dirPath/fileName on a new background thread, creating the directory
 * first; progress, finish and error callbacks are posted to the main looper through handler, while
 * progress.OnStart runs at once on the caller's thread.
 */
package com.mc.utils.Download;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 把一个 url 下载到 dirPath + fileName
 */
public class Download {
	private String url;
	private String dirPath;
	private String fileName;
	private Handler handler = new Handler(Looper.getMainLooper());

	public Download(Context context, String url, String dirPath, String fileName) {
		this.url = url;
		this.dirPath = dirPath;
		this.fileName = fileName;
	}

	public void onStart(final DownloadCallback callback, final DownloadingCallback progress, final boolean isCover) {
		final File target = new File(dirPath, fileName);
		progress.OnStart();
		new Thread() {
			public void run() {
				try {
					new File(dirPath).mkdirs();
					HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
					conn.setConnectTimeout(10000);
					conn.setReadTimeout(10000);
					// Any status other than 200 is treated as a failure and reported as "error".
					if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
						throw new Exception("HTTP " + conn.getResponseCode());
					}
					int total = conn.getContentLength();
					InputStream in = conn.getInputStream();
					OutputStream out = new FileOutputStream(target);
					byte[] buf = new byte[4096];
					int n, done = 0, lastPercent = -1;
					try {
						while ((n = in.read(buf)) != -1) {
							out.write(buf, 0, n);
							done += n;
							// Percent of bytes written, e.g. 4096 of 8192 gives 50; with unknown
							// length (-1) it stays 0.
							final int percent = total > 0 ? done * 100 / total : 0;
							// Posting only on a change gives at most one progress callback per
							// percent value.
							if (percent != lastPercent) {
								lastPercent = percent;
								handler.post(new Runnable() {
									public void run() {
										progress.OnDownloading(percent);
									}
								});
							}
						}
					} finally {
						// Streams and connection are closed whether or not the copy fails.
						out.close();
						in.close();
						conn.disconnect();
					}
					// On success OnFinish runs before the "finish" result; on failure only "error"
					// is delivered, with no OnFinish.
					handler.post(new Runnable() {
						public void run() {
							progress.OnFinish();
							callback.OnBackResult("finish");
						}
					});
				} catch (Exception e) {
					e.printStackTrace();
					handler.post(new Runnable() {
						public void run() {
							callback.OnBackResult("error");
						}
					});
				}
			}
		}.start();
	}
}
