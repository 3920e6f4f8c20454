/*
 * Returns the MD5 digest of a string, encoded with StaticMember.ENCODE, as lowercase hex; any
 * failure is rethrown unchecked.
 */
package com.mc.util;

import java.security.MessageDigest;

/**
 * 加密工具
 */
public class EncryptUtil {

	/** 字符串的MD5值，32位小写十六进制 */
	public static String md5(String str) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(str.getBytes(StaticMember.ENCODE));
			StringBuilder sb = new StringBuilder();
			for (byte b : digest) {
				// "%02x" zero-pads, so byte 0x0a gives "0a" and 16 digest bytes give 32
				// characters.
				sb.append(String.format("%02x", b & 0xff));
			}
			return sb.toString();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
}
