/*
 * Builds command frames for a device and parses its replies, working on hex strings that HEXUtil
 * turns into bytes and back. Each command is the device address, a function code (03 in the two
 * read commands, 06 in the time and parameter commands), fixed register fields and a payload;
 * combineTwoBytes then appends the two bytes from CRCUtil.calcCrc16. On the way back, crcCheck
 * checks the last two bytes and getReturnOrder slices the reply at fixed offsets. getDataValue
 * pulls a bit, byte or signed word out of the data, and getShowValue or getValueTextMap turns a
 * number into display text. The class keeps no state beyond its constants.
 */
package com.mc.wifi;

import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class CommunicationUtil {

	/**
	 * 2^16, used to move between a signed value and its 16-bit two's complement form, so -5 maps
	 * to 65531 and back.
	 */
	public static final int MAXINT = 65536;

	final static String F = "F";
	final static String FF = "FF";

	/*
 	* 读全部实时数据命令
 	*/
	public static byte[] readRealTimeDataOrder(String address) {
		// With a two-digit address such as 01 this gives 0103FFFFFFFF, six bytes, and the CRC
		// makes eight.
		String order = address + "03" + FF + FF + FF + FF;
		byte[] ordeHex = HEXUtil.hexStringToBytes(order);
		return CommunicationUtil.combineTwoBytes(ordeHex, CRCUtil.calcCrc16(ordeHex));
	}

	/*
	 * 读设置参数命令
	*/
	public static byte[] readSetDataOrder(String address) {
		// "F" + 1 is string concatenation, so the last field is F1 and not a sum.
		String order = address + "03" + FF + FF + FF + F + 1;
		byte[] ordeHex = HEXUtil.hexStringToBytes(order);
		return CommunicationUtil.combineTwoBytes(ordeHex, CRCUtil.calcCrc16(ordeHex));
	}

	/*
	 * 校时命令
	 */
	public static byte[] setTimeOrder(String address) {
		Calendar c = Calendar.getInstance();//获得一个日历的实例  
		int year = c.get(Calendar.YEAR);//获得年份 
		// Calendar.MONTH counts from 0, which is why one is added when the frame is built.
		int month = c.get(Calendar.MONTH);//获得月份  
		int day = c.get(Calendar.DATE);//获得日期  
		int hour = c.get(Calendar.HOUR_OF_DAY);//获得小时  
		int minute = c.get(Calendar.MINUTE);//获得分钟  
		int sec = c.get(Calendar.SECOND);//获得秒  

		System.out.println("当前时间为：" + year + "年 " + (month + 1) + "月 " + day + "日 " + hour + "时 " + minute + "分 " + sec + "秒");

		// Each time field is written as two decimal digits and then read as hex, so minute 45 goes
		// out as the byte 0x45. Frame: address, 06, FFFFFF, 08, then six bytes for yy MM dd HH mm
		// ss.
		String order = address + "06" + FF + FF + FF + "08" + String.format("%02d", year - 2000) + String.format("%02d", month + 1) + String.format("%02d", day) + String.format("%02d", hour) + String.format("%02d", minute) + String.format("%02d", sec);
		System.out.println("time order=" + order);
		byte[] ordeHex = HEXUtil.hexStringToBytes(order);
		return CommunicationUtil.combineTwoBytes(ordeHex, CRCUtil.calcCrc16(ordeHex));
	}

	/*
	 * 判断时间是否已同步
	 */
	public static boolean checkTime(String timeStr) {
		Calendar c = Calendar.getInstance();//获得一个日历的实例  
		int year = c.get(Calendar.YEAR);//获得年份 
		int month = c.get(Calendar.MONTH);//获得月份  
		int day = c.get(Calendar.DATE);//获得日期  
		int hour = c.get(Calendar.HOUR_OF_DAY);//获得小时  
		int minute = c.get(Calendar.MINUTE);//获得分钟  
		int sec = c.get(Calendar.SECOND);//获得秒  

		// This uses the same yyMMddHHmmss digit layout as setTimeOrder, so timeStr only matches
		// when it agrees to the second.
		String nowTimeStr = String.format("%02d", year - 2000) + String.format("%02d", month + 1) + String.format("%02d", day) + String.format("%02d", hour) + String.format("%02d", minute) + String.format("%02d", sec);
		if (timeStr.equals(nowTimeStr)) {
			return true;
		}
		return false;
	}

	/*
	 * 设置参数
	 */
	public static byte[] setDataOrder(String address, String FCode, String value) {
		// Every F is removed before parsing, so F12 gives 12. The int is little-endian, and
		// swapping its two low bytes sends 12 as 000C, high byte first.
		int fcode = Integer.parseInt(FCode.replace("F", ""));
		byte[] codeByte = intToByte(fcode);
		byte[] fcodeByte = new byte[2];
		System.arraycopy(codeByte, 0, fcodeByte, 1, 1);
		System.arraycopy(codeByte, 1, fcodeByte, 0, 1);

		int valueInt = Integer.parseInt(value);
		if (valueInt < 0) {
			// Negative input is stored as its 16-bit form: -5 becomes 65531, sent as FFFB. Only
			// the low two bytes are sent, so values outside -65536..65535 lose their high bits.
			valueInt = MAXINT + valueInt;
		}
		byte[] valueByte = intToByte(valueInt);
		byte[] setValueByte = new byte[2];
		System.arraycopy(valueByte, 0, setValueByte, 1, 1);
		System.arraycopy(valueByte, 1, setValueByte, 0, 1);
		String order = address + "06" + FF + FF + FF + F + 4 + HEXUtil.bytesToHexString(fcodeByte) + HEXUtil.bytesToHexString(setValueByte);
		byte[] ordeHex = HEXUtil.hexStringToBytes(order);
		return CommunicationUtil.combineTwoBytes(ordeHex, CRCUtil.calcCrc16(ordeHex));
	}

	/**
	 * CRC校验判断
	 *
	 */
	public static boolean crcCheck(byte[] rawByte) {
		boolean flag = false;
		// The input must hold at least two bytes, or the array size is negative. The last two
		// bytes are compared with the CRC of everything before them.
		byte[] rawOrder = new byte[rawByte.length - 2];
		byte[] rawCrc = new byte[2];
		spliteBytes(rawByte, rawOrder, rawCrc, rawByte.length - 2);
		byte[] crcByte = CRCUtil.calcCrc16(rawOrder);
		if (Arrays.equals(rawCrc, crcByte)) {
			flag = true;
		}
		return flag;
	}

	/**
	 * 解析返回的命令
	 *
	 */
	public static ReturnOrderBean getReturnOrder(byte[] order) {
		ReturnOrderBean bean = new ReturnOrderBean();
		// 原始命令转hex字符串
		String orderStr = HEXUtil.bytesToHexString(order);
		// Offsets count hex characters, two per byte: address at byte 0, sid at bytes 3-8, type at
		// byte 9, model at bytes 10-12, and time in six bytes from byte 17. The data also starts
		// at byte 17, so it includes the time bytes. Replies shorter than 23 bytes throw.
		bean.setAddress(orderStr.substring(0, 2));// 地址   01
		bean.setSid(orderStr.substring(6, 18));// sid
		// The two hex digits are parsed as a decimal number, so 12 gives 12 and a digit from A to
		// F throws.
		bean.setType(Integer.parseInt(orderStr.substring(18, 20)));// 类型
		bean.setModel(orderStr.substring(20, 26));// 型号
		bean.setTime(orderStr.substring(34, 46));// 时间
		bean.setData(orderStr.substring(34, orderStr.length() - 4));// 数据
		bean.setCrc(orderStr.substring(orderStr.length() - 4, orderStr.length()));// CRC校验码
		bean.setOriginalOrder(orderStr);
		return bean;
	}

	/**
	 * 获取格式化的sid
	 *
	 * @param sidHex sid的Hex字符串，如"2f566b535f29"
	 */
	public static String getFormatedSid(String sidHex) {
		String sid = "";
		for (int i = 0; i < 12; i += 2) {
			String s = sidHex.substring(i, i + 2);
			// Each of the six bytes becomes its decimal value padded to two digits, so 0a gives 10
			// but c8 gives 200, and the result is not always 12 characters long.
			sid += String.format("%02d", HEXUtil.hexStringToInteger(s));
		}
		System.out.println("sid=" + sid);
		return sid;
	}

	/**
	 * 获取数据
	 *
	 * @param addr 当前数据的起始字节地址
	 * @param type 数据类型
	 * @param bit  为bit时bit的地址
	 * @param data 解析该地址的原始数据
	 */
	public static int getDataValue(int addr, String type, int bit, String data) {
		int value = 0;
		// addr counts from 1, so addr 3 starts at hex character 4.
		int startPos = (addr - 1) * 2;
		String valueStr;
		if (type.equals("bit")) {
			valueStr = data.substring(startPos, startPos + 2);
			byte[] valueByte = HEXUtil.hexStringToBytes(valueStr);

			String valueBitStr = byteToBit(valueByte[0]);
			// The bit string is most significant first, so bit 1 picks the lowest bit and bit 8
			// the highest. Other bit numbers fall outside the string and throw.
			value = Integer.parseInt(valueBitStr.substring(8 - bit, 8 - bit + 1));
		} else if (type.equals("byte")) {
			valueStr = data.substring(startPos, startPos + 2);
			byte[] valueByte = HEXUtil.hexStringToBytes(valueStr);
			byte[] intByte = new byte[4];
			System.arraycopy(valueByte, 0, intByte, 0, 1);
			// One byte in the lowest position gives an unsigned value from 0 to 255.
			value = CommunicationUtil.bytesToInt(intByte);

		} else if (type.equals("word")) {
			valueStr = data.substring(startPos, startPos + 4);
			byte[] valueByte = HEXUtil.hexStringToBytes(valueStr);
			byte[] intByte = new byte[4];
			// The first byte is the high byte: FFFE reads as 65534, which the sign step below
			// turns into -2. A type other than bit, byte or word leaves the value 0.
			System.arraycopy(valueByte, 0, intByte, 1, 1);
			System.arraycopy(valueByte, 1, intByte, 0, 1);
			int temp = CommunicationUtil.bytesToInt(intByte);
			if (temp >= 32768) {// 负数
				value = temp - MAXINT;
			} else {
				value = temp;
			}
		}
		return value;
	}

	/**
	 * 处理文字替换，返回map
	 *
	 */
	public static Map<String, String> getValueTextMap(String valueText) {
		Map<String, String> valueTextMap = new LinkedHashMap<String, String>();
		// Empty text gives null and not an empty map.
		if (valueText.equals("")) {
			valueTextMap = null;
		} else {
			String[] textArray = valueText.split(",");
			for (String text : textArray) {
				// Text such as 0:Off,1:On maps 0 to Off and 1 to On in that order. A repeated key
				// keeps its last text, and an entry without a colon throws.
				valueTextMap.put(text.split(":")[0], text.split(":")[1]);
			}
		}
		return valueTextMap;
	}

	/**
	 * 获取真实数值（文字替换）
	 *
	 */
	public static String getShowValue(int value, String valueText) {
		Map<String, String> valueTextMap = new HashMap<String, String>();
		String showValue;
		if (!valueText.equals("")) {
			String[] textArray = valueText.split(",");
			for (String text : textArray) {
				valueTextMap.put(text.split(":")[0], text.split(":")[1]);
			}
			// An exact key match wins. Otherwise the "ALL" entry is used as a template, and with no
			// "ALL" entry the plain integer is shown.
			String tempValue = valueTextMap.get(value + "");
			if (tempValue == null) {
				tempValue = valueTextMap.get("ALL");
				if (tempValue == null) {
					showValue = value + "";
				} else if (tempValue.contains("x")) {
					String digitStr;
					if (value < 0) {
						// A negative value is written as 0-5 so that the template stays an
						// expression: with ALL:x/10, -5 becomes 0-5/10 and 25 becomes 25/10, and
						// the result goes to TextCalculator.calculate. Every x in the template is
						// replaced.
						digitStr = "0-" + (0 - value);
					} else {
						digitStr = value + "";
					}
					tempValue = tempValue.replace("x", digitStr);
					showValue = TextCalculator.calculate(tempValue);
				} else {
					showValue = tempValue;
				}
			} else {
				showValue = tempValue;
			}
		} else {
			showValue = value + "";
		}
		return showValue;
	}

	/**
	 * int到byte[] 由低位到高位
	 *
	 * @param number 需要转换为byte数组的整行值。
	 * @return byte数组
	 */
	public static byte[] intToByte(int number) {
		// Low byte first: 258 gives 02 01 00 00.
		int temp = number;
		byte[] b = new byte[4];
		for (int i = 0; i < b.length; i++) {
			b[i] = (byte) (temp & 0xff);
			temp = temp >> 8; // 向右移8位
		}
		return b;
	}

	/**
	 * byte[]转int
	 *
	 * @param bytes 需要转换成int的数组
	 * @return int值
	 */
	public static int bytesToInt(byte[] bytes) {
		// This reverses intToByte, reading bytes[0] as the lowest byte, and it needs at least four
		// bytes.
		int addr = bytes[0] & 0xFF;
		addr |= ((bytes[1] << 8) & 0xFF00);
		addr |= ((bytes[2] << 16) & 0xFF0000);
		addr |= ((bytes[3] << 24) & 0xFF000000);
		return addr;
	}

	/**
	 * 合并两个byte数组
	 */
	public static byte[] combineTwoBytes(byte[] bytes1, byte[] bytes2) {
		byte[] bytes3 = new byte[bytes1.length + bytes2.length];
		System.arraycopy(bytes1, 0, bytes3, 0, bytes1.length);
		System.arraycopy(bytes2, 0, bytes3, bytes1.length, bytes2.length);
		return bytes3;
	}

	/**
	 * 拆分byte[]
	 */
	public static void spliteBytes(byte[] bytes1, byte[] bytes2, byte[] bytes3, int length) {
		// Only two bytes are copied after the first length bytes, so bytes3 must hold two bytes
		// and bytes1 must have at least length + 2.
		System.arraycopy(bytes1, 0, bytes2, 0, length);
		System.arraycopy(bytes1, length, bytes3, 0, 2);
	}

	/**
	 * 字节转二进制
	 *
	 * @param b 给定的字节
	 * @return 二进制字符串
	 */
	public static String byteToBit(byte b) {
		// Most significant bit first: the byte 0x85 gives 10000101. Masking with 1 after each
		// shift keeps sign extension from adding to the result.
		return "" + (byte) ((b >> 7) & 0x1) + (byte) ((b >> 6) & 0x1) + (byte) ((b >> 5) & 0x1) + (byte) ((b >> 4) & 0x1) + (byte) ((b >> 3) & 0x1) + (byte) ((b >> 2) & 0x1) + (byte) ((b >> 1) & 0x1) + (byte) ((b >> 0) & 0x1);
	}


	/**
	 * 二进制转字节
	 *
	 * @param byteStr 二进制字符串
	 */
	public static byte BitToByte(String byteStr) {
		int re, len;
		if (null == byteStr) {
			return 0;
		}

		len = byteStr.length();

		// Null, or a length other than 4 or 8, gives 0.
		if (len != 4 && len != 8) {
			return 0;
		}

		if (len == 8) {// 8 bit处理
			if (byteStr.charAt(0) == '0') {// 正数
				re = Integer.parseInt(byteStr, 2);
			} else {// 负数
				// A leading 1 makes the 8-bit value negative, so 11111111 gives 255 - 256 = -1.
				// Four-bit strings always give 0 to 15.
				re = Integer.parseInt(byteStr, 2) - 256;
			}
		} else {// 4 bit处理
			re = Integer.parseInt(byteStr, 2);
		}
		return (byte) re;
	}
}
