/*
 * Holds one group name behind a getter and a setter.
 */
package com.mc.monitor.bean;

public class DeviceDetailGroupBean {
	private String name;
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
}
