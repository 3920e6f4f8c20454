/*
 * Callbacks for a download's start, progress and finish.
 */
package com.mc.utils.Download;

/**
 * 下载过程回调，均在主线程调用；OnDownloading 收到已下载的百分比(Integer)
 */
public interface DownloadingCallback {
	void OnStart();

	void OnDownloading(Object result);

	void OnFinish();
}
