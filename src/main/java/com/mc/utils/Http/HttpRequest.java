/*
 * Posts the form from a new background thread and hands the reply to the callback on the main
 * thread, through a Handler on the main looper. An optional wait dialog is shown first and
 * dismissed just before the callback runs. The dialog is shown only when the context is an
 * Activity that is not finishing. The context is not used for anything else.
 */
package com.mc.utils.Http;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.mc.util.StaticMember;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * 以表单方式POST数据，把返回内容（失败时为null）交给主线程的回调
 */
public class HttpRequest {
	private Context context;
	private HttpRequestCallback<String> callback;
	private ProgressDialog waitDialog;
	/**
	 * Bound to the main looper, so results posted from the worker thread always run on the UI
	 * thread, whichever thread created this object.
	 */
	private Handler handler = new Handler(Looper.getMainLooper());

	public HttpRequest(Context context, HttpRequestCallback<String> callback) {
		this.context = context;
		this.callback = callback;
	}

	/**
	 * @param showWait 是否显示等待对话框
	 */
	public void postForJSON(final String url, String[] names, Object[] values, boolean showWait) {
		final StringBuilder form = new StringBuilder();
		try {
			// Names and values are paired by index and joined as name=value with '&'. For example,
			// {"id","n"} with {5,"a b"} gives "id=5&n=a+b", because URLEncoder writes a space as
			// '+'.
			for (int i = 0; i < names.length; i++) {
				if (i > 0) {
					form.append('&');
				}
				form.append(URLEncoder.encode(names[i], StaticMember.ENCODE)).append('=')
						.append(URLEncoder.encode(String.valueOf(values[i]), StaticMember.ENCODE));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// The dialog is cancelable, so the user can close it. Closing it does not stop the
		// request, and the callback still runs.
		if (showWait && context instanceof Activity && !((Activity) context).isFinishing()) {
			waitDialog = ProgressDialog.show(context, null, "请稍候...", true, true);
		}
		new Thread() {
			@Override
			public void run() {
				// The form is complete before the thread starts, so the worker only reads it.
				final String result = post(url, form.toString());
				handler.post(new Runnable() {
					@Override
					public void run() {
						// There may be no dialog, or the user may already have cancelled it.
						if (waitDialog != null && waitDialog.isShowing()) {
							waitDialog.dismiss();
						}
						callback.onResult(result);
					}
				});
			}
		}.start();
	}

	private static String post(String url, String form) {
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(url).openConnection();
			// The read timeout is twice the connect timeout. Both come from
			// StaticMember.DELAY_TIME in milliseconds.
			conn.setConnectTimeout(StaticMember.DELAY_TIME);
			conn.setReadTimeout(StaticMember.DELAY_TIME * 2);
			conn.setRequestMethod("POST");
			conn.setDoOutput(true);
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=utf-8");
			OutputStream out = conn.getOutputStream();
			out.write(form.getBytes(StaticMember.ENCODE));
			out.close();
			// A reply other than 200 returns null without reading the body. The finally block
			// still disconnects.
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return null;
			}
			InputStream in = conn.getInputStream();
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			int n;
			while ((n = in.read(buf)) != -1) {
				body.write(buf, 0, n);
			}
			in.close();
			// The body is decoded with the same encoding used to write the request.
			return body.toString(StaticMember.ENCODE);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}
}
