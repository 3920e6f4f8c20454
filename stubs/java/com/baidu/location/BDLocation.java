/*
 * Stand-in for the Baidu location SDK's BDLocation (not served by any registry): a fix handed on
 * from Android's LocationManager by the LocationClient stand-in.
 */
package com.baidu.location;

public class BDLocation {
	private double latitude;
	private double longitude;

	public BDLocation(double latitude, double longitude) {
		this.latitude = latitude;
		this.longitude = longitude;
	}

	public double getLatitude() {
		return latitude;
	}

	public double getLongitude() {
		return longitude;
	}
}
