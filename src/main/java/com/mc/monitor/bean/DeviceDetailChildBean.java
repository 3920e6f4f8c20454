/*
 * One live reading: a name plus a value and unit kept as strings, which
 * WifiDeviceDetailListAdapter joins for display. id can be set but has no getter.
 */
package com.mc.monitor.bean;

public class DeviceDetailChildBean {
	private int id;
	private String name;
	private String unit;
	private String value;
	public void setId(int id) {
		this.id = id;
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public String getUnit() {
		return unit;
	}
	public void setUnit(String unit) {
		this.unit = unit;
	}
	public String getValue() {
		return value;
	}
	public void setValue(String value) {
		this.value = value;
	}
}
