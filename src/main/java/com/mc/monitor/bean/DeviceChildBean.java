package com.mc.monitor.bean;

/**
 * One monitor point of a project in the device centre.
 */
public class DeviceChildBean {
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
