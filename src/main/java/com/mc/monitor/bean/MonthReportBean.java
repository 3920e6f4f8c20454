/*
 * Holds four report figures as strings through plain accessors with no parsing, so number format
 * and null handling are left to callers.
 */
package com.mc.monitor.bean;

public class MonthReportBean {
	private String power;//功率
	private String preWarning;//预警
	private String warning;//报警
	private String open;//开启
	public String getPower() {
		return power;
	}
	public void setPower(String power) {
		this.power = power;
	}
	public String getPreWarning() {
		return preWarning;
	}
	public void setPreWarning(String preWarning) {
		this.preWarning = preWarning;
	}
	public String getWarning() {
		return warning;
	}
	public void setWarning(String warning) {
		this.warning = warning;
	}
	public String getOpen() {
		return open;
	}
	public void setOpen(String open) {
		this.open = open;
	}
	
}
