/*
 * Describes one configurable setting and its current value. SettingChildListAdapter shows unitName
 * as the row title, then shows currentValueText when it is non-empty, or currentValue followed by
 * unit otherwise.
 */
package com.mc.monitor.bean;

import java.util.List;

public class SetupValueBean {
	private int id;
	/**
	 * Shown as the setting's title in the list, not beside the number as unit is.
	 */
	private String unitName;
	private String unit;
	private int modeType;
	private String cmd;
	/**
	 * Kept as text rather than a number, and displayed unchanged.
	 */
	private String currentValue;
	/**
	 * A non-empty value here replaces currentValue and hides unit in the settings list.
	 */
	private String currentValueText;
	/**
	 * Each entry pairs an int id with a display string.
	 */
	private List<ValueTextBean> valueTextList;
	/**
	 * Each entry holds a name and a value and step as doubles, while rangeMin and rangeMax below
	 * are ints.
	 */
	private List<ValueBean> rangeList;
	private String FCode;// WiFi protocol function code
	/**
	 * Whole-number bounds only, so a fractional limit cannot be stored here.
	 */
	private int rangeMin;
	private int rangeMax;
	private String valueText;
	private String address;
	public int getId() {
		return id;
	}
	public void setId(int id) {
		this.id = id;
	}
	public String getUnitName() {
		return unitName;
	}
	public void setUnitName(String unitName) {
		this.unitName = unitName;
	}
	public String getUnit() {
		return unit;
	}
	public void setUnit(String unit) {
		this.unit = unit;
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
	public String getCurrentValue() {
		return currentValue;
	}
	public void setCurrentValue(String currentValue) {
		this.currentValue = currentValue;
	}
	public String getCurrentValueText() {
		return currentValueText;
	}
	public void setCurrentValueText(String currentValueText) {
		this.currentValueText = currentValueText;
	}
	public List<ValueTextBean> getValueTextList() {
		return valueTextList;
	}
	public void setValueTextList(List<ValueTextBean> valueTextList) {
		this.valueTextList = valueTextList;
	}
	public List<ValueBean> getRangeList() {
		return rangeList;
	}
	public void setRangeList(List<ValueBean> rangeList) {
		this.rangeList = rangeList;
	}
	public String getFCode() {
		return FCode;
	}
	public void setFCode(String FCode) {
		this.FCode = FCode;
	}
	public int getRangeMin() {
		return rangeMin;
	}
	public void setRangeMin(int rangeMin) {
		this.rangeMin = rangeMin;
	}
	public int getRangeMax() {
		return rangeMax;
	}
	public void setRangeMax(int rangeMax) {
		this.rangeMax = rangeMax;
	}
	public String getValueText() {
		return valueText;
	}
	public void setValueText(String valueText) {
		this.valueText = valueText;
	}
	public String getAddress() {
		return address;
	}
	public void setAddress(String address) {
		this.address = address;
	}
}
