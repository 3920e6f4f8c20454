/*
 * Exposes an array to WheelView. getItemText returns null outside 0..length-1, and the wheel
 * leaves those rows blank. The context argument is not stored.
 */
package com.mc.wheel.widget.adapters;

import android.content.Context;

/**
 * 以数组为数据的滚轮适配器，每项显示为 toString() 的文字
 */
public class ArrayWheelAdapter<T> {
	private T[] items;

	public ArrayWheelAdapter(Context context, T[] items) {
		this.items = items;
	}

	public int getItemsCount() {
		return items.length;
	}

	public CharSequence getItemText(int index) {
		if (index < 0 || index >= items.length) {
			return null;
		}
		T item = items[index];
		return item instanceof CharSequence ? (CharSequence) item : item.toString();
	}
}
