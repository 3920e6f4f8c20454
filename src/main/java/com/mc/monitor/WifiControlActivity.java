/*
 * Hosts a WifiFragment in the wifi_fragment container of its layout, adding it through a fragment
 * transaction only on first creation.
 */
package com.mc.monitor;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import com.mc.monitor.fragment.WifiFragment;

public class WifiControlActivity extends FragmentActivity{

	private Context context;
	private WifiFragment wifiFragment=new WifiFragment();
	FragmentManager fm;
	
	@Override
	protected void onCreate(@Nullable Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.wifi_layout);
		
		fm=getSupportFragmentManager();
		// A recreated activity gets its fragment back from the saved state.
		if(savedInstanceState==null){
			FragmentTransaction ft=fm.beginTransaction();
			// The container view exists only after setContentView has run, so this transaction
			// must come after it.
			ft.add(R.id.wifi_fragment, wifiFragment);
			ft.show(wifiFragment);
			ft.commit();
		}
	}
	
	
}
