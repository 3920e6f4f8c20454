/*
 * Converts between hex text and byte arrays, two digits per byte. Parsing throws
 * NumberFormatException on a non-hex digit.
 */
package com.mc.wifi;

/**
 * 十六进制文本与字节数组互转，一个字节两个小写字符
 */
public class HEXUtil {

	/**
	 * "0103ffff" -> {0x01, 0x03, 0xff, 0xff}; upper or lower case, spaces ignored.
	 */
	public static byte[] hexStringToBytes(String hex) {
		String s = hex.replaceAll("\\s", "");
		if (s.length() % 2 != 0) {
			throw new IllegalArgumentException("odd hex length: " + hex);
		}
		byte[] bytes = new byte[s.length() / 2];
		for (int i = 0; i < bytes.length; i++) {
			// Values above 0x7F wrap when cast. For example, "ff" parses to 255 and is stored as
			// (byte) -1.
			bytes[i] = (byte) hexStringToInteger(s.substring(i * 2, i * 2 + 2));
		}
		return bytes;
	}

	public static String bytesToHexString(byte[] bytes) {
		StringBuilder sb = new StringBuilder();
		// A null array gives an empty string.
		if (bytes != null) {
			for (byte b : bytes) {
				// Masking after the shift undoes sign extension. For -1, the shift gives -1, the
				// mask gives 15, and the digit is 'f'.
				sb.append(Character.forDigit((b >> 4) & 0x0f, 16));
				sb.append(Character.forDigit(b & 0x0f, 16));
			}
		}
		return sb.toString();
	}

	public static int hexStringToInteger(String hex) {
		return Integer.parseInt(hex, 16);
	}
}
