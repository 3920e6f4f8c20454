/*
 * Describes one variable in a device's reply data: where to find it, how to read it and how to
 * show it. byteAddress, dataType and bitAddress match the addr, type and bit arguments of
 * CommunicationUtil.getDataValue, and valueText is in the form that getShowValue and
 * getValueTextMap read. The remaining fields give the range, unit, group and display settings.
 * Only plain getters and setters work on the fields, and the class checks none of the values.
 */
package com.mc.wifi;

/**
 * @category 协议解析数据类
 *
 */
public class DataBean {
	private String DI; // 地址 1 3 5 7 9
	private String FCode;
	private String dataName; // 变量名
	/**
	 * Counts from 1, as getDataValue expects.
	 */
	private int byteAddress; // 字节地址
	/**
	 * getDataValue handles bit, byte and word; any other type reads as 0.
	 */
	private String dataType;// 变量类型
	/**
	 * Only used for bit variables, from 1 (lowest bit) to 8 (highest).
	 */
	private int bitAddress; //bit地址
	private int min; // 变量最小值
	private int max; // 变量最大值
	private String unit;
	private String groupName; // 分组名
	/**
	 * Text such as 0:Off,1:On, with an optional ALL entry whose x is replaced by the value; empty
	 * means the number is shown as it is.
	 */
	private String valueText; // 文字显示备注
	private int listnum; //参数列表显示顺序（0列表不显示，&gt;0显示，数字越小排序越前, 第一位不可以是0）
	private int isShow; // 实时显示变量（0不显示，1显示）
	private int groupId;// 变量分组号

	/**
	 * @return the dI
	 */
	public String getDI() {
		return DI;
	}

	/**
	 * @param dI the dI to set
	 */
	public void setDI(String dI) {
		DI = dI;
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

	@Override
	public String toString() {
		// Fields are joined with ] and DI, FCode, listnum and groupId are left out.
		return dataName + "]" + byteAddress + "]" + dataType + "]" + bitAddress + "]" + min + "]" + max + "]" + unit + "]" + groupName + "]" + valueText + "]" + isShow + "]";
	}
}
