/*
 * Holds one setup entry from the protocol XML as plain fields with getters and setters.
 * ProtocolXMLParser.readSetups fills FCode, name, address, type, bit, min, max, unit, group name,
 * value text, isShow and the on/off values, while DI, listnum and groupId are not set by that
 * parser.
 */
package com.mc.wifi;

public class SetupBean {
	
	private String DI;
	private String FCode;	
	private String dataName;
	private int byteAddress;
	private String dataType;
	private int bitAddress;
	private int min;
	private int max;
	private String unit;
	private String groupName;
	private String valueText;
	private int listnum;
	private int isShow;
	private int groupId;
	
	/**
	 * startOn and startOff stay 0 unless the XML gives non-empty on and off values.
	 */
	private int startOn;
	private int startOff;
	
	public String getDI() {
		return DI;
	}
	public void setDI(String dI) {
		DI = dI;
	}
	
	public String getFCode() {
		return FCode;
	}
	public void setFCode(String fCode) {
		FCode = fCode;
	}
	public String getDataName() {
		return dataName;
	}
	public void setDataName(String dataName) {
		this.dataName = dataName;
	}
	public int getByteAddress() {
		return byteAddress;
	}
	public void setByteAddress(int byteAddress) {
		this.byteAddress = byteAddress;
	}
	public String getDataType() {
		return dataType;
	}
	public void setDataType(String dataType) {
		this.dataType = dataType;
	}
	public int getBitAddress() {
		return bitAddress;
	}
	public void setBitAddress(int bitAddress) {
		this.bitAddress = bitAddress;
	}
	public int getMin() {
		return min;
	}
	public void setMin(int min) {
		this.min = min;
	}
	public int getMax() {
		return max;
	}
	public void setMax(int max) {
		this.max = max;
	}
	public String getUnit() {
		return unit;
	}
	public void setUnit(String unit) {
		this.unit = unit;
	}
	public String getGroupName() {
		return groupName;
	}
	public void setGroupName(String groupName) {
		this.groupName = groupName;
	}
	public String getValueText() {
		return valueText;
	}
	public void setValueText(String valueText) {
		this.valueText = valueText;
	}
	public int getListnum() {
		return listnum;
	}
	public void setListnum(int listnum) {
		this.listnum = listnum;
	}
	public int getIsShow() {
		return isShow;
	}
	public void setIsShow(int isShow) {
		this.isShow = isShow;
	}
	public int getGroupId() {
		return groupId;
	}
	public void setGroupId(int groupId) {
		this.groupId = groupId;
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
	/**
	 * Joins 13 fields with "]" in a fixed order, with startOff before startOn and DI, listnum and
	 * groupId left out; unset String fields appear as "null", e.g. a setup with only FCode "03"
	 * prints 03]null]0]null]0]0]0]null]null]null]0]0]0.
	 */
	@Override
	public String toString() {	
		return FCode +"]"+ dataName +"]"+ byteAddress +"]"+ dataType
				+ "]"+ bitAddress +"]"+ min +"]"+ max +"]"+ unit +"]"+ groupName 
				+"]"+ valueText+"]"+isShow+"]"+startOff+"]"+startOn;
	}
	
}
