/*
 * Mutable holder for one monitor point, with no validation. MonitorListAdapter displays only name,
 * project, monitorTypeName and sidCode; the other fields are carried as set.
 */
package com.mc.monitor.bean;

public class MonitorBean {
	private int id;
	private String name;
	/**
	 * Numeric project key, kept beside project, which is the name text the list shows.
	 */
	private int projectId;
	private String project;
	/**
	 * Shown with a SID: prefix in the monitor list.
	 */
	private String sidCode;
	private String keyCode;
	private int delayTime;
	/**
	 * Held as a string rather than a time type, and its format is not checked here.
	 */
	private String stopSmsTime;
	private int smsLimit;
	/**
	 * Held as an int, not a boolean, and nothing here limits it to 0 or 1.
	 */
	private int isStart;
	private String content;
	/**
	 * Numeric type code; monitorTypeName carries the label the list displays, and nothing here
	 * keeps the two consistent.
	 */
	private int monitorType;
	private String monitorTypeName;
	private String phone;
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
	public int getProjectId() {
		return projectId;
	}
	public void setProjectId(int projectId) {
		this.projectId = projectId;
	}
	public String getProject() {
		return project;
	}
	public void setProject(String project) {
		this.project = project;
	}
	public String getSidCode() {
		return sidCode;
	}
	public void setSidCode(String sidCode) {
		this.sidCode = sidCode;
	}
	public String getKeyCode() {
		return keyCode;
	}
	public void setKeyCode(String keyCode) {
		this.keyCode = keyCode;
	}
	public int getDelayTime() {
		return delayTime;
	}
	public void setDelayTime(int delayTime) {
		this.delayTime = delayTime;
	}
	public String getStopSmsTime() {
		return stopSmsTime;
	}
	public void setStopSmsTime(String stopSmsTime) {
		this.stopSmsTime = stopSmsTime;
	}
	public int getSmsLimit() {
		return smsLimit;
	}
	public void setSmsLimit(int smsLimit) {
		this.smsLimit = smsLimit;
	}
	public int getIsStart() {
		return isStart;
	}
	public void setIsStart(int isStart) {
		this.isStart = isStart;
	}
	public String getContent() {
		return content;
	}
	public void setContent(String content) {
		this.content = content;
	}
	public int getMonitorType() {
		return monitorType;
	}
	public void setMonitorType(int monitorType) {
		this.monitorType = monitorType;
	}
	public String getMonitorTypeName() {
		return monitorTypeName;
	}
	public void setMonitorTypeName(String monitorTypeName) {
		this.monitorTypeName = monitorTypeName;
	}
	public String getPhone() {
		return phone;
	}
	public void setPhone(String phone) {
		this.phone = phone;
	}
}
