/*
 * Writes debug messages under one fixed log tag.
 */
package com.mc.utils.Log;

import android.util.Log;

/**
 * 日志输出
 */
public class LogUtils {
	private static final String TAG = "Monitor";

	public void p(String msg) {
		Log.d(TAG, String.valueOf(msg));
	}
}
