/*
 * Holds a year and a month as plain ints with no range checks; the third month is stored as 2.
 */
package com.mc.monitor.bean;

/** Month is 0-based, as java.util.Calendar.MONTH. */
public class DateBean {
	private int year;
	private int month;
	public int getYear() {
		return year;
	}
	public void setYear(int year) {
		this.year = year;
	}
	public int getMonth() {
		return month;
	}
	public void setMonth(int month) {
		this.month = month;
	}
}
