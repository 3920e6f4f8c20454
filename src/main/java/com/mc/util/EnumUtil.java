package com.mc.util;

public class EnumUtil {
	/*系统状态*/
	public enum systemState{
		stop,//关闭
		running//运行
	}
	/*模式状态*/
	public enum modeType{
		modeValue,//工作模式
		singleValue,//单点记录
		rangeValue//区域搜索
	}
	/*监测状态*/
	public enum monitorType{
		hot,//高温
		cold//低温
	}
	/*设备状态*/
	public enum deviceState{
		normal,//正常
		warning,//预警
		offline//脱机
	}
}
