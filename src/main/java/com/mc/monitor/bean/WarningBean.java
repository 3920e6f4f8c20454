/*
 * One alert. WarningListAdapter treats type 0 as a pre-warning and any other value as an alarm,
 * and it shows date and time as separate unparsed strings.
 */
package com.mc.monitor.bean;

public class WarningBean {
	private String message;
	private String date;
	private String time;
	private int type;
	public String getMessage() {
		return message;
	}
	public void setMessage(String message) {
		this.message = message;
	}
	public String getDate() {
		return date;
	}
	public void setDate(String date) {
		this.date = date;
	}
	public String getTime() {
		return time;
	}
	public void setTime(String time) {
		this.time = time;
	}
	public int getType() {
		return type;
	}
	public void setType(int type) {
		this.type = type;
	}
}
