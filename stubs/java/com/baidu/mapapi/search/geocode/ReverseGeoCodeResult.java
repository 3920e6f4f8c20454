/*
 * Stand-in for the Baidu map SDK's ReverseGeoCodeResult (not served by any registry): the
 * address that the GeoCoder stand-in got from android.location.Geocoder.
 */
package com.baidu.mapapi.search.geocode;

import com.baidu.mapapi.search.core.SearchResult;

public class ReverseGeoCodeResult extends SearchResult {
	private AddressComponent addressDetail;

	public static class AddressComponent {
		public String district;
	}

	ReverseGeoCodeResult(AddressComponent addressDetail, ERRORNO error) {
		this.addressDetail = addressDetail;
		this.error = error;
	}

	public AddressComponent getAddressDetail() {
		return addressDetail;
	}
}
