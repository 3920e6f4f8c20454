/*
 * Stand-in for the Baidu map SDK's GeoCoder (not served by any registry). Reverse geocoding hands
 * on to android.location.Geocoder (with the context given to SDKInitializer.initialize) on a
 * worker thread; the district is the address's sub-locality, else its locality. The result goes
 * to the listener on the main thread, RESULT_NOT_FOUND when Android finds no address.
 */
package com.baidu.mapapi.search.geocode;

import android.location.Address;
import android.location.Geocoder;
import android.os.Handler;
import android.os.Looper;

import com.baidu.mapapi.SDKInitializer;
import com.baidu.mapapi.search.core.SearchResult;

import java.util.List;

public class GeoCoder {
	private final Geocoder geocoder;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private OnGetGeoCoderResultListener listener;
	private volatile boolean destroyed;

	private GeoCoder() {
		geocoder = new Geocoder(SDKInitializer.getContext());
	}

	public static GeoCoder newInstance() {
		return new GeoCoder();
	}

	public void setOnGetGeoCodeResultListener(OnGetGeoCoderResultListener listener) {
		this.listener = listener;
	}

	public boolean reverseGeoCode(final ReverseGeoCodeOption option) {
		if (destroyed || option == null || option.location == null) {
			return false;
		}
		new Thread() {
			@Override
			public void run() {
				ReverseGeoCodeResult.AddressComponent component = null;
				try {
					List<Address> list = geocoder.getFromLocation(option.location.latitude, option.location.longitude, 1);
					if (list != null && !list.isEmpty()) {
						Address address = list.get(0);
						component = new ReverseGeoCodeResult.AddressComponent();
						component.district = address.getSubLocality() != null ? address.getSubLocality() : address.getLocality();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				final ReverseGeoCodeResult result = new ReverseGeoCodeResult(component,
						component == null || component.district == null ? SearchResult.ERRORNO.RESULT_NOT_FOUND : SearchResult.ERRORNO.NO_ERROR);
				handler.post(new Runnable() {
					@Override
					public void run() {
						if (!destroyed && listener != null) {
							listener.onGetReverseGeoCodeResult(result);
						}
					}
				});
			}
		}.start();
		return true;
	}

	public void destroy() {
		destroyed = true;
	}
}
