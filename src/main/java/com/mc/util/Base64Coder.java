/*
 * Encodes bytes as Base64 text split into lines: input is taken in 57-byte chunks, each becoming
 * one 76-character line ended by '\n', so empty input gives an empty string.
 */
package com.mc.util;

/** Base64 编码（RFC 2045），每行76个字符 */
public class Base64Coder {

	private static final char[] MAP = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/"
			.toCharArray();

	/** 编码并按76个字符分行，每行以换行符结束 */
	public static String encodeLines(byte[] in) {
		StringBuilder sb = new StringBuilder(in.length * 4 / 3 + in.length / 57 + 4);
		// 57 is a multiple of 3, so only the last chunk can need '=' padding.
		for (int start = 0; start < in.length; start += 57) {
			int end = Math.min(start + 57, in.length);
			for (int i = start; i < end; i += 3) {
				int b0 = in[i] & 0xff;
				int b1 = i + 1 < end ? in[i + 1] & 0xff : 0;
				int b2 = i + 2 < end ? in[i + 2] & 0xff : 0;
				sb.append(MAP[b0 >>> 2]).append(MAP[((b0 & 3) << 4) | (b1 >>> 4)]);
				sb.append(i + 1 < end ? MAP[((b1 & 0xf) << 2) | (b2 >>> 6)] : '=');
				sb.append(i + 2 < end ? MAP[b2 & 0x3f] : '=');
			}
			sb.append('\n');
		}
		return sb.toString();
	}
}
