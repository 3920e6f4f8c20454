/*
 * Reads this app's version name from the package manager. It returns "0" if the lookup throws.
 */
package com.mc.utils.System;

import android.content.Context;

/**
 * 应用的版本信息
 */
public class MPackageInfo {
	private Context context;

	public MPackageInfo(Context context) {
		this.context = context;
	}

	/** 清单里的版本名，如"1.0" */
	public String getPackageCode() {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (Exception e) {
			return "0";
		}
	}
}
