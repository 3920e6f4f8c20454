package com.mc.monitor.bean;

/**
 * One project in the device centre: a group of monitor points.
 */
public class DeviceGroupBean {
	private int id;
	private String name;
	public int getId() {
		return id;
	}
	public void setId(int id) {
		this.id = id;
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
}
