/*
 * Holds one parsed device reply. Everything except type is kept as a string. Fields stay null,
 * with type 0, until set, and nothing here checks their values.
 */
package com.mc.wifi;

/**
 * 设备返回帧的解析结果
 */
public class ReturnOrderBean {
	private String address;
	private String sid;
	private int type;
	private String model;
	private String time;
	private String data;
	private String crc;
	private String originalOrder;

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public String getSid() {
		return sid;
	}

	public void setSid(String sid) {
		this.sid = sid;
	}

	public void setType(int type) {
		this.type = type;
	}

	public void setModel(String model) {
		this.model = model;
	}

	public String getTime() {
		return time;
	}

	public void setTime(String time) {
		this.time = time;
	}

	public void setData(String data) {
		this.data = data;
	}

	public void setCrc(String crc) {
		this.crc = crc;
	}

	public void setOriginalOrder(String originalOrder) {
		this.originalOrder = originalOrder;
	}
}
