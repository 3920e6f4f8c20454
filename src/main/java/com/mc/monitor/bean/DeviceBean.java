/*
 * Holds the data of one device in plain fields, each read and written through a matching getter
 * and setter with no checks, conversion or derived values. Int fields start at 0 and the rest at
 * null until a setter runs, so a stored 0 cannot be told apart from an unset int.
 */
package com.mc.monitor.bean;

import java.util.List;

public class DeviceBean {
	private int id;
	private String name;
	/**
	 * digit, currentDigit and currentDigitText are kept as strings; the bean never parses or
	 * compares them, so their format is whatever the caller stores.
	 */
	private String digit;
	private String currentDigit;
	private String currentDigitText;
	private String imageUrl;
	private int state;
	private String unit;
	private String unitName;
	private int monitorType;
	private int isShowPower;
	private int sysState;
	/**
	 * Separate from the string digit fields; the bean does not link the id to any of them.
	 */
	private int digitId;//数值标识
	private String sid;//WIFIId
	/**
	 * startOn and startOff are independent ints; nothing here keeps them consistent with each
	 * other or with state.
	 */
	private int startOn;//开关启停
	private int startOff;//开关启停
	private int moduleId;//模块id
	private int controllerId;//主控ID
	private int modeType;
	private String cmd;//二级设置命令
	/**
	 * Both list fields keep the reference passed to the setter, and the getters return that same
	 * list, so edits through either side are seen by the other; both are null until set.
	 */
	private List<ValueBean> rangeList;//数值列表
	private List<ValueTextBean> valueTextList;//数字控制列表
	/**
	 * Stored on its own and not derived from the list sizes, so it can disagree with them.
	 */
	private int setupCount;//设置命令数
	private String startCmd;//开启命令
	private String passCode;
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
	public String getDigit() {
		return digit;
	}
	
	public void setDigit(String digit) {
		this.digit = digit;
	}
	
	public String getCurrentDigit() {
		return currentDigit;
	}
	public void setCurrentDigit(String currentDigit) {
		this.currentDigit = currentDigit;
	}
	public String getCurrentDigitText() {
		return currentDigitText;
	}
	public void setCurrentDigitText(String currentDigitText) {
		this.currentDigitText = currentDigitText;
	}
	public String getImageUrl() {
		return imageUrl;
	}
	public void setImageUrl(String imageUrl) {
		this.imageUrl = imageUrl;
	}
	public int getState() {
		return state;
	}
	public void setState(int state) {
		this.state = state;
	}
	public String getUnit() {
		return unit;
	}
	public void setUnit(String unit) {
		this.unit = unit;
	}
	public String getUnitName() {
		return unitName;
	}
	public void setUnitName(String unitName) {
		this.unitName = unitName;
	}
	
	public int getMonitorType() {
		return monitorType;
	}
	public void setMonitorType(int monitorType) {
		this.monitorType = monitorType;
	}
	
	public int getIsShowPower() {
		return isShowPower;
	}
	public void setIsShowPower(int isShowPower) {
		this.isShowPower = isShowPower;
	}
	
	public int getSysState() {
		return sysState;
	}
	public void setSysState(int sysState) {
		this.sysState = sysState;
	}
	public int getDigitId() {
		return digitId;
	}
	public void setDigitId(int digitId) {
		this.digitId = digitId;
	}
	public String getSid() {
		return sid;
	}
	public void setSid(String sid) {
		this.sid = sid;
	}
	public int getStartOn() {
		return startOn;
	}
	public void setStartOn(int startOn) {
		this.startOn = startOn;
	}
	public int getStartOff() {
		return startOff;
	}
	public void setStartOff(int startOff) {
		this.startOff = startOff;
	}
	
	public int getModuleId() {
		return moduleId;
	}
	public void setModuleId(int moduleId) {
		this.moduleId = moduleId;
	}
	public int getControllerId() {
		return controllerId;
	}
	public void setControllerId(int controllerId) {
		this.controllerId = controllerId;
	}
	public int getModeType() {
		return modeType;
	}
	public void setModeType(int modeType) {
		this.modeType = modeType;
	}
	public String getCmd() {
		return cmd;
	}
	public void setCmd(String cmd) {
		this.cmd = cmd;
	}
	public List<ValueBean> getRangeList() {
		return rangeList;
	}
	public void setRangeList(List<ValueBean> rangeList) {
		this.rangeList = rangeList;
	}
	public List<ValueTextBean> getValueTextList() {
		return valueTextList;
	}
	public void setValueTextList(List<ValueTextBean> valueTextList) {
		this.valueTextList = valueTextList;
	}
	public int getSetupCount() {
		return setupCount;
	}
	public void setSetupCount(int setupCount) {
		this.setupCount = setupCount;
	}
	public String getStartCmd() {
		return startCmd;
	}
	public void setStartCmd(String startCmd) {
		this.startCmd = startCmd;
	}
	public String getPassCode() {
		return passCode;
	}
	public void setPassCode(String passCode) {
		this.passCode = passCode;
	}
}
