/*
 * Each byte is fed in low bit first. Every set low bit shifts the register right and xors in
 * 0xA001. Empty input returns the two bytes of the initial value, 0xFF 0xFF.
 */
package com.mc.wifi;

/**
 * CRC-16/MODBUS (多项式 0xA001 反序，初值 0xFFFF)，低字节在前
 */
public class CRCUtil {

	public static byte[] calcCrc16(byte[] data) {
		int crc = 0xFFFF;
		for (byte b : data) {
			crc ^= b & 0xFF;
			for (int i = 0; i < 8; i++) {
				if ((crc & 1) != 0) {
					crc = (crc >>> 1) ^ 0xA001;
				} else {
					crc >>>= 1;
				}
			}
		}
		return new byte[] { (byte) (crc & 0xFF), (byte) ((crc >> 8) & 0xFF) };
	}
}
