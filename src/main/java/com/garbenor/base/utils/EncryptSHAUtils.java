package com.garbenor.base.utils;

import java.security.MessageDigest;

/**
 * SHA-256 摘要。
 */
public class EncryptSHAUtils {

	/**
	 * SHA-256 of the UTF-8 text as 64 lower-case hex digits, or null for null text.
	 */
	public static String SHA256(String strText) {
		if (strText == null) {
			return null;
		}
		try {
			MessageDigest md = MessageDigest.getInstance("SHA-256");
			byte[] bytes = md.digest(strText.getBytes("UTF-8"));
			StringBuilder sb = new StringBuilder(bytes.length * 2);
			for (byte b : bytes) {
				String h = Integer.toHexString(b & 0xff);
				if (h.length() == 1) {
					sb.append('0');
				}
				sb.append(h);
			}
			return sb.toString();
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}
}
