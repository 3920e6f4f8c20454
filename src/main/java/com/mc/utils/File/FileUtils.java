/*
 * Checks whether external storage is mounted, and builds the download folder path under external
 * storage, creating the folder if it is missing.
 */
package com.mc.utils.File;

import android.os.Environment;

import java.io.File;

/**
 * 文件工具
 */
public class FileUtils {

	/** SD卡是否插入 */
	public static boolean hasSDCard() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/** 下载文件的存放目录，以分隔符结尾 */
	public static String getFilePath() {
		File dir = new File(Environment.getExternalStorageDirectory(), "MonitorDownload");
		dir.mkdirs();
		return dir.getAbsolutePath() + File.separator;
	}
}
