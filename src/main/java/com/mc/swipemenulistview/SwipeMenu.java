/*
 * Items keep their insertion order, which sets their left-to-right place in a row and the index
 * reported on click.
 */
package com.mc.swipemenulistview;

import java.util.ArrayList;
import java.util.List;

/** 一行滑出的菜单：若干个 {@link SwipeMenuItem} */
public class SwipeMenu {

	private List<SwipeMenuItem> menuItems = new ArrayList<SwipeMenuItem>();

	public void addMenuItem(SwipeMenuItem item) {
		menuItems.add(item);
	}

	public List<SwipeMenuItem> getMenuItems() {
		return menuItems;
	}
}
