/*
 * Stand-in for the Baidu map SDK's initializer (not served by any registry). The map engine
 * is not rebuilt here; the location and geocoder stand-ins beside it hand on to Android's own.
 */
package com.baidu.mapapi;

import android.content.Context;

public class SDKInitializer {
	private static Context appContext;

	public static void initialize(Context context) {
		appContext = context.getApplicationContext();
	}

	/** The context given to initialize(): GeoCoder hands on to android.location.Geocoder with it. */
	public static Context getContext() {
		return appContext;
	}
}
