/*
 * Sets up process-wide services when the application starts. It stores itself and its application
 * context in static fields, creates a LogUtils, initializes the Baidu map SDK and the image loader
 * with its default configuration, creates the download service and notification manager if they
 * are absent, and installs the crash handler. getSystemContext returns the stored context, which
 * is null until onCreate has run.
 */
package com.mc.monitor;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import com.baidu.mapapi.SDKInitializer;
import com.mc.util.CrashHandler;
import com.mc.utils.Download.DownloadService;
import com.mc.utils.Log.LogUtils;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

public class MainApp extends Application {
	public static MainApp theApp;
	public LogUtils Log;

	private static Context context;
	
	public Notification notification = new Notification();
	public DownloadService downloadService = null;
	public NotificationManager notificationManager;

	// 图片加载用到的参数
	public DisplayImageOptions options;

	@Override
	public void onCreate() {
		super.onCreate();
		
		theApp = this;
		

		context = getApplicationContext();

		// The null checks mean these objects are created only once per application object.
		if (Log == null) {
			Log = new LogUtils();
		}

		// 初始化百度地图
		SDKInitializer.initialize(this);

        // 初始化Universal Image loader配置
        ImageLoaderConfiguration configuration = ImageLoaderConfiguration.createDefault(this);
        ImageLoader.getInstance().init(configuration);
	

        if (downloadService == null) {
            downloadService = new DownloadService(this);
        }
        if (notificationManager == null) {
            notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        }

		/**
		 * 全局异常捕获
		 */
		CrashHandler crashHandler = CrashHandler.getInstance();
		crashHandler.init(getApplicationContext());
	}
	
	
	public static Context getSystemContext() {
		return context;
	}
	
}
