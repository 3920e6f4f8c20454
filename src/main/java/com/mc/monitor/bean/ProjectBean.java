/*
 * Mutable holder for one project. ProjectListAdapter shows name, address and projectContent;
 * SelectProjectListAdapter shows only name.
 */
package com.mc.monitor.bean;

public class ProjectBean {
	private int id;
	private String name;
	/**
	 * Numeric key kept beside address, which is the display text; nothing here keeps the two
	 * consistent.
	 */
	private int addressId;
	private String address;
	/**
	 * Shown as the project's description line in the project list.
	 */
	private String projectContent;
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
	public int getAddressId() {
		return addressId;
	}
	public void setAddressId(int addressId) {
		this.addressId = addressId;
	}
	public String getAddress() {
		return address;
	}
	public void setAddress(String address) {
		this.address = address;
	}
	public String getProjectContent() {
		return projectContent;
	}
	public void setProjectContent(String projectContent) {
		this.projectContent = projectContent;
	}
}
