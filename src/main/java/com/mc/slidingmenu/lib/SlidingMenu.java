package com.mc.slidingmenu.lib;

import android.content.Context;
import android.widget.RelativeLayout;

/** The sliding menu view that {@link com.mc.slidingmenu.lib.app.SlidingActivityBase} hands out. */
public class SlidingMenu extends RelativeLayout {

	public SlidingMenu(Context context) {
		super(context);
	}
}
