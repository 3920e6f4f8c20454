/*
 * Holds the protocol description of one device model: its name, version and host type, the counts
 * of real-time and setup variables, the ids of the screens that show them, and the DataBean and
 * SetupBean lists. It is a plain holder: each setter stores its value, and lists are kept as the
 * same objects the caller passes in. Nothing here checks that dataCount or setupCount match the
 * size of their lists.
 */
package com.mc.wifi;

import java.util.List;

public class ProtocolBean {
	private String version;
	private String deviceName; // 型号
	/**
	 * A stored number that is kept apart from dataList; the class never compares it with the list
	 * size.
	 */
	private int dataCount; // 实时数据个数
	private int setupCount; // 设置参数个数
	private int dataShowId; // 对应动态变化界面
	private int setupShowId1; //对应设置参数动态界面
	private int setupShowId2; //对应设置参数2动态界面
	private int startStopShowId; //对应启停机界面ID
	private int startStopSetupId; //对应启停机参数，供startstop启停界面使用
	private String type; //主机类型
	/**
	 * One DataBean per real-time variable; the list is shared with the caller and not copied.
	 */
	private List<DataBean> dataList;
	private List<SetupBean> setupList;

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public String getDeviceName() {
		return deviceName;
	}

	public void setDeviceName(String deviceName) {
		this.deviceName = deviceName;
	}

	public int getDataCount() {
		return dataCount;
	}

	public void setDataCount(int dataCount) {
		this.dataCount = dataCount;
	}

	public int getSetupCount() {
		return setupCount;
	}

	public void setSetupCount(int setupCount) {
		this.setupCount = setupCount;
	}

	public int getDataShowId() {
		return dataShowId;
	}

	public void setDataShowId(int dataShowId) {
		this.dataShowId = dataShowId;
	}

	public int getSetupShowId1() {
		return setupShowId1;
	}

	public void setSetupShowId1(int setupShowId1) {
		this.setupShowId1 = setupShowId1;
	}

	public int getSetupShowId2() {
		return setupShowId2;
	}

	public void setSetupShowId2(int setupShowId2) {
		this.setupShowId2 = setupShowId2;
	}

	public int getStartStopShowId() {
		return startStopShowId;
	}

	public void setStartStopShowId(int startStopShowId) {
		this.startStopShowId = startStopShowId;
	}

	public int getStartStopSetupId() {
		return startStopSetupId;
	}

	public void setStartStopSetupId(int startStopSetupId) {
		this.startStopSetupId = startStopSetupId;
	}

	public List<DataBean> getDataList() {
		return dataList;
	}

	public void setDataList(List<DataBean> dataList) {
		this.dataList = dataList;
	}

	public List<SetupBean> getSetupList() {
		return setupList;
	}

	public void setSetupList(List<SetupBean> setupList) {
		this.setupList = setupList;
	}

	@Override
	public String toString() {
		// Fields are joined with /, and version, type and both lists are left out.
		return deviceName + "/" + dataCount + "/" + setupCount + "/" + dataShowId + "/" + setupShowId1 + "/" + setupShowId2 + "/" + startStopShowId + "/" + startStopSetupId;
	}
}
