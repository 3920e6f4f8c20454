/*
 * Receives a download's outcome; Download delivers it on the main thread.
 */
package com.mc.utils.Download;

/**
 * 下载结果回调："finish"表示完成，"error"表示出错
 */
public interface DownloadCallback {
	void OnBackResult(Object result);
}
