/*
 * Holds the style and content of one menu button, which SwipeMenuListView reads when it builds a
 * row's TextView; the Context argument is ignored.
 */
package com.mc.swipemenulistview;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;

/** 滑动菜单中的一项 */
public class SwipeMenuItem {

	private Drawable background;
	/**
	 * Used as the button's layout width in pixels; if it is left at 0, the button takes no space.
	 */
	private int width;
	private String title;
	private int titleColor = Color.BLACK;
	/**
	 * Passed to TextView.setTextSize, so it is read as scaled pixels.
	 */
	private int titleSize = 14;

	public SwipeMenuItem(Context context) {
	}

	public Drawable getBackground() {
		return background;
	}

	public void setBackground(Drawable background) {
		this.background = background;
	}

	public int getWidth() {
		return width;
	}

	public void setWidth(int width) {
		this.width = width;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public int getTitleColor() {
		return titleColor;
	}

	public void setTitleColor(int titleColor) {
		this.titleColor = titleColor;
	}

	public int getTitleSize() {
		return titleSize;
	}

	public void setTitleSize(int titleSize) {
		this.titleSize = titleSize;
	}
}
