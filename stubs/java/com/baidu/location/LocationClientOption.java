/*
 * Stand-in for the Baidu location SDK's LocationClientOption (not served by any registry). The
 * coordinate type is kept but not applied: the stand-in passes on Android's WGS84 fixes.
 */
package com.baidu.location;

public class LocationClientOption {
	boolean openGps;
	String coorType = "gcj02";
	int scanSpan;

	public void setOpenGps(boolean openGps) {
		this.openGps = openGps;
	}

	public void setCoorType(String coorType) {
		this.coorType = coorType;
	}

	public void setScanSpan(int scanSpan) {
		this.scanSpan = scanSpan;
	}
}
