/*
 * Computes an 8-bit CRC over a byte range using a lookup table, with one table step per byte. The
 * two shorter overloads start from 0 and delegate to the four-argument form. That form's preval
 * lets a checksum continue across separate chunks.
 */
package com.velmevan.easy.joine.lib;

public class CRC8 {
	/**
	 * Has 256 entries, one for each value of the current byte XORed with the running CRC. Each
	 * entry is the next CRC value, stored as a signed Java byte.
	 */
	static byte[] crc8_tab = {
			0, 94, -68, -30, 97, 63, -35, -125, -62, -100, 126, 32, -93, -3, 31, 65,
			-99, -61, 33, 127, -4, -94, 64, 30, 95, 1, -29, -67, 62, 96, -126, -36,
			35, 125, -97, -63, 66, 28, -2, -96, -31, -65, 93, 3, -128, -34, 60, 98,
			-66, -32, 2, 92, -33, -127, 99, 61, 124, 34, -64, -98, 29, 67, -95, -1,
			70, 24, -6, -92, 39, 121, -101, -59, -124, -38, 56, 102, -27, -69, 89, 7,
			-37, -123, 103, 57, -70, -28, 6, 88, 25, 71, -91, -5, 120, 38, -60, -102,
			101, 59, -39, -121, 4, 90, -72, -26, -89, -7, 27, 69, -58, -104, 122, 36,
			-8, -90, 68, 26, -103, -57, 37, 123, 58, 100, -122, -40, 91, 5, -25, -71,
			-116, -46, 48, 110, -19, -77, 81, 15, 78, 16, -14, -84, 47, 113, -109, -51,
			17, 79, -83, -13, 112, 46, -52, -110, -45, -115, 111, 49, -78, -20, 14, 80,
			-81, -15, 19, 77, -50, -112, 114, 44, 109, 51, -47, -113, 12, 82, -80, -18,
			50, 108, -114, -48, 83, 13, -17, -79, -16, -82, 76, 18, -111, -49, 45, 115,
			-54, -108, 118, 40, -85, -11, 23, 73, 8, 86, -76, -22, 105, 55, -43, -117,
			87, 9, -21, -75, 54, 104, -118, -44, -107, -53, 41, 119, -12, -86, 72, 22,
			-23, -73, 85, 11, -120, -42, 52, 106, 43, 117, -105, -55, 74, 20, -10, -88,
			116, 42, -56, -106, 21, 75, -87, -9, -74, -24, 10, 84, -41, -119, 107, 53
	};

	/*
	 * 计算CRC8校验码。
	 */
	public static byte calcCrc8(byte[] b) {
		return calcCrc8(b, 0, b.length, (byte) 0);
	}

	/**
	 * 计算CRC8校验码。
	 */
	public static byte calcCrc8(byte[] b, int off, int len) {
		return calcCrc8(b, off, len, (byte) 0);
	}

	/**
	 * 计算CRC8校验码。
	 */
	public static byte calcCrc8(byte[] b, int off, int len, byte preval) {
		// Passing one call's result as preval to the call for the next chunk gives the same value
		// as a single call over the whole range.
		byte ret = preval;
		for (int i = off; i < off + len; i++) {
			// Masking with 0x00ff turns the signed XOR result into an index from 0 to 255. Without
			// the mask, a negative value such as -1 would index out of bounds.
			ret = crc8_tab[0x00ff & (b[i] ^ ret)];
		}
		return ret;
	}

	public static void main(String[] args) {
		byte[] buff = new byte[] { 1, 2, 3, 4, 5, 6, 7, 8, 9, 10 };
		byte crc8 = calcCrc8(buff);
		// Masking with 0xff prints the byte as unsigned hex rather than a sign-extended ffffffxx
		// value.
		System.out.println("" + Integer.toHexString(crc8 & 0xff));
	}
}
