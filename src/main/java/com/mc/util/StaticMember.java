/*
 * Global mutable state shared across the app through static fields: server base addresses, the
 * socket connection, the signed-in user's id, name and avatar, flags for sending and stopping, and
 * the protocol file path.
 */
package com.mc.util;

import android.os.Environment;

import com.mc.wifi.SocketConnect;

import java.util.ArrayList;
import java.util.List;

public class StaticMember {
	/********************** 网络配置 **********************/
	public static final String url = "http://www.server.example:5017/";
	public static final String imageUrl = "http://www.server.example:5017/";
	/** 自动连接时设备发现广播的目标地址 */
	public static String broadcastAddress = "255.255.255.255";
	/** 一键配置组播所用网卡名，null 为系统默认 */
	public static String multicastInterface = null;
	

	public static final String Apkdownload=""; 	
	public static final String htmlUrl = "";
	public static SocketConnect socketConnect;
	/**
	 * Cleared by RefreshReceiver when a "value" alarm broadcast arrives.
	 */
	public static boolean isSending;

	/** 连接超时 **/
	public static final int DELAY_TIME = 5000;
	/**
	 * MessageDataBaseHelper tags and filters stored messages by this id, so it must be set before
	 * messages are recorded or read.
	 */
	public static int userId = 0;
	public static String userFaceUrl = "";
	public static String userName = "";
	public static boolean isSendCode = true;
	
    public static List<Integer> disableList = new ArrayList<Integer>();
    
    public static int msgNumber = 0;
	/** 默认使用的编码 */
	public static final String ENCODE = "utf-8";
	/** 是否停止服务 */
	public static boolean isStop = false;

	/** 协议文件存储路径 */
	public static final String PROTOCOLPATH = Environment
			.getExternalStorageDirectory().getAbsolutePath() + "/NAProtocl/";

	public static String pushTag = "";

	public static int NORMAL_FLAG = 0;
    

	public static boolean hasUpdate = false;
}
